/*
 * Checks GeoEtlUtils.createSourceMappings on a GeoEtl built in memory. extraction and geoEtl fill
 * the schema objects, and fields stays unset when none are given.
 */
package com.landetia.gis.geoserver.rest.config.osm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

import com.landetia.gis.geoserver.rest.schema.osm.Extraction;
import com.landetia.gis.geoserver.rest.schema.osm.Extractions;
import com.landetia.gis.geoserver.rest.schema.osm.Fields;
import com.landetia.gis.geoserver.rest.schema.osm.GeoEtl;

public class GeoEtlRulesTest {

    static Extraction extraction(String outputName, String table, String filter, String geometry, String... fields) {
        Extraction result = new Extraction();
        result.setOutputName(outputName);
        result.setTable(table);
        result.setFilter(filter);
        result.setGeometry(geometry);
        if (0 < fields.length) {
            result.setFields(new Fields());
            result.getFields().getField().addAll(Arrays.asList(fields));
        }
        return result;
    }

    static GeoEtl geoEtl(Extraction... extractions) {
        GeoEtl result = new GeoEtl();
        result.setTargetDir("/tmp/out");
        result.setBbox("0,0,10,10");
        result.setExtractions(new Extractions());
        result.getExtractions().getExtraction().addAll(Arrays.asList(extractions));
        return result;
    }

    @Test
    public void sourceMappingsSkipIncompleteExtractionsAndKeepTheFirstFilterAndGeometry() throws Exception {
        GeoEtl input = geoEtl(
                extraction("Roads", "Roads_Table", "highway = 'primary'", "geom", "name"),
                extraction(" roads ", "roads_table", "highway = 'secondary'", "other_geom", "highway", "name"),
                extraction("roads", "bridges", "bridge = 'yes'", "geom", "name"),
                extraction("rivers", "rivers", null, "geom", "name"),
                extraction("lakes", "lakes", "INCLUDE", "geom"));
        Map<String, GeoEtlUtils.SourceMapping> target = new HashMap<>();

        // Traced from the assertions: the two "roads" names merge despite case and spaces into one
        // mapping keyed roads, which keeps the first output name and filter. The third extraction
        // adds table bridges. rivers has no filter and lakes has no fields, so neither one
        // appears.
        assertTrue(GeoEtlUtils.createSourceMappings(input, target, false));

        assertEquals(1, target.size());
        GeoEtlUtils.SourceMapping roads = target.get("roads");
        assertEquals("Roads", roads.getFromSourceName());
        assertEquals("highway = 'primary'", roads.getFilterText());
        // Table keys are lower-cased (Roads_Table becomes roads_table) while getToStoreName keeps
        // the original. The second roads_table entry only adds highway to the attributes, and the
        // geometry stays geom.
        assertEquals(new HashSet<>(Arrays.asList("roads_table", "bridges")), roads.getFeatureMappings().keySet());
        GeoEtlUtils.FeatureMapping table = roads.getFeatureMappings().get("roads_table");
        assertEquals("Roads_Table", table.getToStoreName());
        assertEquals("geom", table.getGeometryAttribute());
        assertEquals(new HashSet<>(Arrays.asList("name", "highway")), table.getAttributes());
        // A second call into the same, already filled map returns false.
        assertFalse(GeoEtlUtils.createSourceMappings(input, target, false));
    }
}
