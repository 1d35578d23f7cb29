/*
 * Checks CRSListResource.importCRSList directly on an in-memory CrsList, with no host; crs builds
 * one entry from its four fields.
 */
package com.landetia.gis.geoserver.rest.config.crs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import com.landetia.gis.geoserver.rest.schema.crs.Crs;
import com.landetia.gis.geoserver.rest.schema.crs.CrsFormats;
import com.landetia.gis.geoserver.rest.schema.crs.CrsList;
import com.landetia.gis.geoserver.rest.schema.crs.CrsTypes;

public class CRSListRulesTest {

    static Crs crs(String name, CrsTypes type, CrsFormats format, String value) {
        Crs result = new Crs();
        result.setName(name);
        result.setType(type);
        result.setFormat(format);
        result.setValue(value);
        return result;
    }

    @Test
    public void importKeepsEpsgWktAndUntypedEntriesWithNameAndValue() {
        CrsList input = new CrsList();
        input.getCrs().add(crs(" 4326 ", CrsTypes.EPSG, CrsFormats.WKT, " GEOGCS[a] "));
        input.getCrs().add(crs("3857", null, null, "PROJCS[b]"));
        input.getCrs().add(crs("2000", CrsTypes.EPSG, CrsFormats.XML, "<x/>"));
        input.getCrs().add(crs(" ", CrsTypes.EPSG, CrsFormats.WKT, "PROJCS[c]"));
        input.getCrs().add(crs("2001", CrsTypes.EPSG, CrsFormats.WKT, " "));
        Map<String, String> output = new HashMap<>();

        // With EPSG and WKT asked for, names and values are trimmed (" 4326 " becomes 4326), and
        // the entry with no type or format is kept. The XML-format entry, the blank name and the
        // blank value (2001) are dropped, and the call returns true.
        assertTrue(CRSListResource.importCRSList(input, output, false, CrsTypes.EPSG, CrsFormats.WKT, true));
        assertEquals(new TreeMap<>(Map.of("4326", "GEOGCS[a]", "3857", "PROJCS[b]")), new TreeMap<>(output));
    }
}
