package com.landetia.gis.geoserver.rest.schema.osm;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Class represents single geo data abstraction object, defining single source, target and list of extractions
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "geoEtl", propOrder = {"source",
									"targetDir",
                                    "bbox",
                                    "extractions",
})
public class GeoEtl {
	// Elements are written in propOrder order, source, targetDir, bbox, extractions, and those
	// names must match these fields.
	@XmlElement(required = true)
    protected Source source;
	@XmlElement(required = true)
    protected String targetDir;
    // bbox is kept as raw text; nothing in this class parses or checks its format.
    @XmlElement(required = true)
    protected String bbox;
    @XmlElement(required = true)
    protected Extractions extractions;
    
    /**
     * Gets the value of the source.
     *
     * @return
     *     possible object is {@link Source }
     */
    public Source getSource() {
        return source;
    }

    /**
     * Sets the value of the source.
     *
     */
    public void setSource(Source value) {
        this.source = value;
    }
    
    /**
     * Gets the value of the targetDir.
     *
     * @return
     *     possible object is {@link String }
     */
    public String getTargetDir() {
        return targetDir;
    }

    /**
     * Sets the value of the targetDir.
     *
     */
    public void setTargetDir(String value) {
        this.targetDir = value;
    }
    
    /**
     * Gets the value of the geo bbox filter.
     *
     * @return
     *     possible object is {@link String }
     */
    public String getBbox() {
        return bbox;
    }
    
    /**
     * Sets the value of the geo bbox filter.
     *
     */
    public void setBbox(String value) {
        this.bbox = value;
    }
    
    /**
     * Gets the value of the extractions.
     *
     * @return
     *     possible object is {@link Extractions }
     */
    public Extractions getExtractions() {
        // Unlike the list holders, this getter does not create a value; it returns null when the
        // element was absent.
        return extractions;
    }
    
    /**
     * Sets the value of the extractions.
     *
     */
    public void setExtractions(Extractions value) {
        this.extractions = value;
    }
    
}
