package com.landetia.gis.geoserver.rest.schema.crs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This Listing defines a list of Crs to be processed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "crsList", propOrder = {
    "crs"
})
public class CrsList {

    // Has no setter; JAXB fills this field directly, and callers add entries through getCrs().
    protected List<Crs> crs;

    /**
     * Gets the list of Crs objects for this CrsList.
     */
    public List<Crs> getCrs() {
        // Never returns null, and the returned list is live, so edits to it change this object.
        if (crs == null) {
            crs = new ArrayList<Crs>();
        }
        return this.crs;
    }

}
