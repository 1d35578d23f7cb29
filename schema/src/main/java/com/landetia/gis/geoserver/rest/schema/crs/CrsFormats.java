/*
 * Binds the XML type crsFormats to three constants whose XML text is each constant's name.
 */
package com.landetia.gis.geoserver.rest.schema.crs;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Enum values for formats.
 */
@XmlType(name = "crsFormats")
@XmlEnum
public enum CrsFormats {

    XML, JSON, WKT;

    public String value() {
        return name();
    }

    /**
     * Matching is case-sensitive, and unknown text throws IllegalArgumentException.
     */
    public static CrsFormats fromValue(String v) {
        return CrsFormats.valueOf(v);
    }

}
