package com.landetia.gis.geoserver.rest.config.crs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.JAXBElement;

import org.junit.BeforeClass;
import org.junit.Test;
import org.restlet.data.Request;
import org.restlet.data.Response;

import com.landetia.gis.geoserver.rest.schema.crs.Crs;
import com.landetia.gis.geoserver.rest.schema.crs.CrsFormats;
import com.landetia.gis.geoserver.rest.schema.crs.CrsList;
import com.landetia.gis.geoserver.rest.schema.crs.CrsTypes;
import com.landetia.gis.geoserver.rest.schema.crs.ObjectFactory;
import com.landetia.gis.geoserver.rest.util.JAXBFormat;

public class CRSListRulesTest {

    @BeforeClass
    public static void setUpObjectFactory() throws Exception {
        // exportCRSList needs the factory that the resource sets up with its formats.
        new CRSListResource(new Request(), new Response(), null, false).createSupportedFormats(null, null);
    }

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

        assertTrue(CRSListResource.importCRSList(input, output, false, CrsTypes.EPSG, CrsFormats.WKT, true));
        assertEquals(new TreeMap<>(Map.of("4326", "GEOGCS[a]", "3857", "PROJCS[b]")), new TreeMap<>(output));

        output.clear();
        CRSListResource.importCRSList(input, output, false, CrsTypes.EPSG, CrsFormats.WKT, false);
        assertEquals(Map.of("4326", "GEOGCS[a]"), output);
        assertFalse(CRSListResource.importCRSList(new CrsList(), output, true, CrsTypes.EPSG, CrsFormats.WKT, true));
        assertTrue(output.isEmpty());
    }

    @Test
    public void exportMergesIntoTheListWithTheInputWinning() {
        CrsList output = new CrsList();
        output.getCrs().add(crs("A", CrsTypes.EPSG, CrsFormats.XML, "x"));
        output.getCrs().add(crs("C", null, null, "w"));

        assertTrue(CRSListResource.exportCRSList(Map.of("A", "y", "B", "z"), output, CrsTypes.EPSG, CrsFormats.WKT));
        Map<String, String> names = new TreeMap<>();
        for (Crs item : output.getCrs()) {
            assertEquals(CrsTypes.EPSG, item.getType());
            assertEquals(CrsFormats.WKT, item.getFormat());
            names.put(item.getName(), item.getValue());
        }
        assertEquals(Map.of("A", "y", "B", "z", "C", "w"), names);
        assertFalse(CRSListResource.exportCRSList(new HashMap<>(), output, CrsTypes.EPSG, CrsFormats.WKT));
        assertEquals(3, output.getCrs().size());
    }

    @Test
    public void crsListReadsBackThroughJaxbFormat() {
        CrsList list = new CrsList();
        list.getCrs().add(crs("900913", CrsTypes.EPSG, CrsFormats.WKT, "PROJCS[g]"));
        JAXBFormat format = new JAXBFormat(CrsList.class);

        String text = format.toRepresentation(new ObjectFactory().createCrsList(list)).getText();
        assertTrue(text, text.contains("<crs name=\"900913\" type=\"EPSG\" format=\"WKT\">PROJCS[g]</crs>"));
        Crs read = ((CrsList) ((JAXBElement<?>) format.toObject(format.toRepresentation(new ObjectFactory().createCrsList(list)))).getValue()).getCrs().get(0);
        assertEquals("900913", read.getName());
        assertEquals(CrsTypes.EPSG, read.getType());
        assertEquals(CrsFormats.WKT, read.getFormat());
        assertEquals("PROJCS[g]", read.getValue());
    }
}
