package com.landetia.gis.geoserver.rest.schema.osm;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Class represents single extraction object, defining source, target and filter parameters.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "extraction", propOrder = {"table",
									"outputName",
                                    "filter",
                                    "geometry",
                                    "fields",
})
public class Extraction {
	// The propOrder above fixes element order and must name these fields exactly; a renamed field
	// that is not updated there makes JAXB context creation fail.
	@XmlElement(required = true)
    protected String table;
	@XmlElement(required = true)
    protected String outputName;
    @XmlElement(required = true)
    protected String filter;
    @XmlElement(required = true)
    protected String geometry;
    // required=true only shapes the generated schema; unless a schema is set on the unmarshaller,
    // a missing element just leaves the field null.
    @XmlElement(required = true)
    protected Fields fields;

    /**
     * Gets the value of the table.
     *
     * @return
     *     possible object is {@link String }
     */
    public String getTable() {
        return table;
    }

    /**
     * Sets the value of the table.
     *
     */
    public void setTable(String value) {
        this.table = value;
    }

    /**
     * Gets the value of the outputName.
     *
     * @return
     *     possible object is {@link String }
     */
    public String getOutputName() {
        return outputName;
    }

    /**
     * Sets the value of the outputName.
     *
     */
    public void setOutputName(String value) {
        this.outputName = value;
    }
    
    /**
     * Gets the value of the filter.
     *
     * @return
     *     possible object is {@link String }
     */
    public String getFilter() {
        return filter;
    }

    /**
     * Sets the value of the filter.
     *
     */
    public void setFilter(String value) {
        this.filter = value;
    }

    /**
     * Gets the value of the geom.
     *
     * @return
     *     possible object is {@link String }
     */
    public String getGeometry() {
		return geometry;
	}
    
    /**
     * Sets the value of the geom.
     *
     */
	public void setGeometry(String geometry) {
		this.geometry = geometry;
	}

    /**
     * Gets the value of the fields.
     *
     * @return
     *     possible object is {@link Fields }
     */
    public Fields getFields() {
        // May be null when the fields element was absent, although Fields.getField() itself never
        // returns null.
        return fields;
    }
    
    /**
     * Sets the value of the fields.
     *
     */
    public void setFields(Fields value) {
        this.fields = value;
    }
}
