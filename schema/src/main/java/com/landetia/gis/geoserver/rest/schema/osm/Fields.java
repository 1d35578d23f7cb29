package com.landetia.gis.geoserver.rest.schema.osm;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This Listing defines a list of Fields to be processed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fields", propOrder = {
    "field"
})
public class Fields {

    // Filled directly by JAXB; stays null when no field element is present, until getField() runs.
    protected List<String> field;

    /**
     * Gets the list of Field (String) objects for this Fields.
     */
    public List<String> getField() {
        // Never returns null, and edits to the returned list change this object.
        if (field == null) {
        	field = new ArrayList<String>();
        }
        return this.field;
    }
}
