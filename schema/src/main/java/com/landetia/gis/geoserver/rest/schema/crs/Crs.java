package com.landetia.gis.geoserver.rest.schema.crs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Class represents single Crs entry: name, type and format as attributes, the definition as the
 * element's text, e.g. &lt;crs name="900913" type="EPSG" format="WKT"&gt;PROJCS[...]&lt;/crs&gt;.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "crs", propOrder = {
    "value"
})
public class Crs {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "type")
    protected CrsTypes type;
    @XmlAttribute(name = "format")
    protected CrsFormats format;

    /**
     * Gets the value of the value.
     *
     * @return
     *     possible object is {@link String }
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value.
     *
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the name.
     *
     * @return
     *     possible object is {@link String }
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name.
     *
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the type.
     *
     * @return
     *     possible object is {@link CrsTypes }
     */
    public CrsTypes getType() {
        return type;
    }

    /**
     * Sets the value of the type.
     *
     */
    public void setType(CrsTypes value) {
        this.type = value;
    }

    /**
     * Gets the value of the format.
     *
     * @return
     *     possible object is {@link CrsFormats }
     */
    public CrsFormats getFormat() {
        return format;
    }

    /**
     * Sets the value of the format.
     *
     */
    public void setFormat(CrsFormats value) {
        this.format = value;
    }

}
