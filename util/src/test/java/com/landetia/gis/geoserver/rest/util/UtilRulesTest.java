/*
 * Pins down two helpers with worked examples: StringUtils.createSafeFileName, which turns free
 * text into a lower-case file name, and DBUtils.buildAttributeMapping, which pairs a source
 * feature type's attribute names with a target's. Each test builds its inputs inline and checks
 * exact outputs, so any change to either helper's rules shows up as a failed assertion.
 */
package com.landetia.gis.geoserver.rest.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;

import com.vividsolutions.jts.geom.LineString;

public class UtilRulesTest {

    @Test
    public void safeFileNamesKeepLettersAndDigitsInLowerCase() {
        // Outer spaces are dropped, letters are lower-cased, and the inner space and the dot each
        // become one underscore.
        assertEquals("my_data_store", StringUtils.createSafeFileName(" My Data.Store ", false));
        // Two spaces give a single underscore, so runs of other characters collapse into one.
        assertEquals("a_b", StringUtils.createSafeFileName("a  b", false));
        assertEquals("a_b_c", StringUtils.createSafeFileName("a:b/c", false));
        // Text that is empty after trimming is rejected with an exception rather than turned into
        // an empty name.
        assertThrows(IllegalArgumentException.class, () -> StringUtils.createSafeFileName("   ", false));
    }

    @Test
    public void attributesMapExactlyThenCaseInsensitivelyThenByPrefixAndGeometryToTheGeom() {
        // The source names differ from the target's in each way the helper handles, plus other,
        // which has no counterpart.
        SimpleFeatureType source = new SimpleFeatureType("source", Arrays.asList(new GeometryDescriptor("geom", LineString.class, 0),
                new AttributeDescriptor("name", String.class), new AttributeDescriptor("HIGHWAY", String.class),
                new AttributeDescriptor("lanes_count", Long.class), new AttributeDescriptor("other", String.class)));
        SimpleFeatureType target = new SimpleFeatureType("target", Arrays.asList(new GeometryDescriptor("the_geom", LineString.class, 0),
                new AttributeDescriptor("name", String.class), new AttributeDescriptor("highway", String.class),
                new AttributeDescriptor("lanes", Long.class)));

        Map<String, String> mapping = DBUtils.buildAttributeMapping(source, target);

        assertEquals("name", mapping.get("name"));
        assertEquals("highway", mapping.get("HIGHWAY"));
        assertEquals("lanes", mapping.get("lanes_count"));
        assertEquals("the_geom", mapping.get("geom"));
        // Four entries, not five: other matches nothing in the target, so it is left out of the
        // map.
        assertEquals(4, mapping.size());
    }
}
