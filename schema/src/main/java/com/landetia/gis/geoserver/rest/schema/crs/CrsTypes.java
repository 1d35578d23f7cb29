/*
 * Binds the XML type crsTypes to one constant, EPSG, whose XML text is its name.
 */
package com.landetia.gis.geoserver.rest.schema.crs;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Enum values for types.
 */
@XmlType(name = "crsTypes")
@XmlEnum
public enum CrsTypes {

    EPSG;

    public String value() {
        return name();
    }

    /**
     * Unmatched text throws IllegalArgumentException.
     */
    public static CrsTypes fromValue(String v) {
        return CrsTypes.valueOf(v);
    }

}
