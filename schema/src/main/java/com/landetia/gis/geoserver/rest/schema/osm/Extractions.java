package com.landetia.gis.geoserver.rest.schema.osm;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This Listing defines a list of Extractions to be processed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "extractions", propOrder = {
    "extraction"
})
public class Extractions {

    // Filled directly by JAXB; if no extraction element is present it stays null until
    // getExtraction() is called.
    protected List<Extraction> extraction;

    /**
     * Gets the list of Extraction objects for this Extractions.
     */
    public List<Extraction> getExtraction() {
        // Returns the live list, which is the only way to add Extraction entries.
        if (extraction == null) {
        	extraction = new ArrayList<Extraction>();
        }
        return this.extraction;
    }
}
