/*
 * Checks that file extensions and source names map to DataFormats and DataTypes constants
 * regardless of case, and that an unknown one gives null rather than an exception.
 */
package com.landetia.gis.geoserver.rest.config.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DataLookupsTest {

    @Test
    public void formatsAndSourcesAreFoundByNameInAnyCase() {
        assertEquals(DataFormats.SHAPEFILE, DataFormats.fromFileExtension("SHP"));
        assertEquals(DataFormats.PROPERTIES, DataFormats.fromFileExtension("properties"));
        assertNull(DataFormats.fromFileExtension("gml"));
        assertEquals(DataTypes.URL, DataTypes.fromSourceName("URL"));
        assertEquals(DataTypes.EXTERNAL, DataTypes.fromSourceName("external"));
        assertNull(DataTypes.fromSourceName("ftp"));
    }
}
