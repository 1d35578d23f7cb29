package com.landetia.gis.geoserver.rest.schema.crs;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the
 * com.landetia.gis.geoserver.rest.schema.crs package.
 *
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * This namespace must match the one in package-info, or the root element and its children end
     * up in different namespaces.
     */
    private final static QName _CrsList_QNAME = new QName("http://www.schemas.example/schema/crs_list.xsd", "crsList");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.landetia.gis.geoserver.rest.schema.crs
     *
     */
    public ObjectFactory() {
    }

    /**
     * Creates a Crs object.
     *
     */
    public Crs createCrs() {
        return new Crs();
    }

    /**
     * Creates a CrsList object.
     *
     */
    public CrsList createCrsList() {
        return new CrsList();
    }

    /**
     * Creates a CrsList object wrapped in a JAXBElement object.
     *
     */
    @XmlElementDecl(namespace = "http://www.schemas.example/schema/crs_list.xsd", name = "crsList")
    public JAXBElement<CrsList> createCrsList(CrsList value) {
        // CrsList has no @XmlRootElement, so marshalling it needs this wrapper to name the root
        // element; the null scope makes it a global element.
        return new JAXBElement<CrsList>(_CrsList_QNAME, CrsList.class, null, value);
    }

}
