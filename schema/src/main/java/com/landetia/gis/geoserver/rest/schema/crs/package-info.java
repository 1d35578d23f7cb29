/**
 * Places this package's XML types in the crs_list namespace, with namespace-qualified local
 * elements.
 */
@XmlSchema(namespace = "http://www.schemas.example/schema/crs_list.xsd", elementFormDefault = XmlNsForm.QUALIFIED)
package com.landetia.gis.geoserver.rest.schema.crs;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
