/*
 * Checks the OSM import resource end to end. Each test creates a database whose roads table holds
 * one row, Old, and stores GeoEtlJobsTest.GEO_ETL as the definition for ws1 and that database. It
 * then sends data as an upload, a URL or a local path, on a route ending in <source>.<format>. The
 * definition extracts primary roads with name and highway into roads, so rows shows what the
 * import left there, sorted by name.
 */
package com.landetia.gis.geoserver.rest.config.osm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import com.landetia.gis.geoserver.rest.config.HostTestSupport;

public class OSMImportJobsTest extends HostTestSupport {

    /**
     * The geometry column takes only line strings in SRID 4326, and the last test relies on that
     * to make a write fail.
     */
    private static final String ROADS_TABLE = "CREATE TABLE roads (id serial PRIMARY KEY, name text, highway text, geom geometry(LineString, 4326))";

    /** A zip of the test's roads shapefile, or of the named parts of it. */
    private static byte[] zipRoads(String... extensions) throws Exception {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(result)) {
            for (String extension : extensions) {
                // Each extension becomes an entry roads.<extension>, copied from the test resource
                // of that name under /roads.
                zip.putNextEntry(new ZipEntry("roads." + extension));
                try (InputStream input = OSMImportJobsTest.class.getResourceAsStream("/roads/roads." + extension)) {
                    input.transferTo(zip);
                }
            }
        }
        return result.toByteArray();
    }

    private void defineRoads(String database) throws Exception {
        createDatabase(database, ROADS_TABLE, "INSERT INTO roads (name, highway, geom) VALUES ('Old', 'primary', ST_GeomFromText('LINESTRING(9 9,8 8)', 4326))");
        assertEquals("200 ", send("PUT", "/workspaces/ws1/datastores/" + database + "/geo_etl.xml", GeoEtlJobsTest.GEO_ETL));
    }

    private static List<String> rows(String database) throws Exception {
        return rows(database, "SELECT name, highway, ST_AsText(geom) FROM roads ORDER BY name");
    }

    @Test
    public void postOfAZippedShapefileAddsThePrimaryRoadsAsLines() throws Exception {
        defineRoads("osm_import_file");

        // 202 means accepted. POST keeps the existing Old row and adds only the primary roads from
        // the shapefile.
        assertEquals("202 ", send("POST", "/workspaces/ws1/datastores/osm_import_file/osm_import/file.shp", "application/zip",
                zipRoads("shp", "shx", "dbf")));

        assertEquals(List.of("High Road|primary|LINESTRING(5 5,6 6)", "Main Street|primary|LINESTRING(0 0,1 1)",
                "Old|primary|LINESTRING(9 9,8 8)"), rows("osm_import_file"));
    }

    @Test
    public void putOfAPropertiesFileByUrlReplacesTheRoads() throws Exception {
        defineRoads("osm_import_url");
        File properties = temporaryFolder.newFile("roads.properties");
        Files.writeString(properties.toPath(), "_=name:String,highway:String,geom:LineString\n"
                + "r1=Alpha|primary|LINESTRING(0 0,3 3)\nr2=Beta|secondary|LINESTRING(1 0,3 3)\n");

        // The url source sends the file's URL as the body. PUT replaces the table's rows, so Old
        // is gone, and Beta is left out as a secondary road.
        assertEquals("202 ", send("PUT", "/workspaces/ws1/datastores/osm_import_url/osm_import/url.properties", "text/plain",
                properties.toURI().toString().getBytes(StandardCharsets.UTF_8)));

        assertEquals(List.of("Alpha|primary|LINESTRING(0 0,3 3)"), rows("osm_import_url"));
    }

    @Test
    public void putOfAZipPathOnThisMachineImportsItsShapefile() throws Exception {
        defineRoads("osm_import_external");
        File zip = temporaryFolder.newFile("roads.zip");
        Files.write(zip.toPath(), zipRoads("shp", "shx", "dbf"));

        // The external source sends the path of a zip on the host's machine, not the zip itself.
        assertEquals("202 ", send("PUT", "/workspaces/ws1/datastores/osm_import_external/osm_import/external.shp", "application/zip",
                zip.getAbsolutePath().getBytes(StandardCharsets.UTF_8)));

        assertEquals(List.of("High Road|primary|LINESTRING(5 5,6 6)", "Main Street|primary|LINESTRING(0 0,1 1)"), rows("osm_import_external"));
    }

    @Test
    public void unknownSourcesOrFormatsZipsWithoutTheFormatMissingDefinitionsAndFailedWritesImportNothing() throws Exception {
        defineRoads("osm_import_errors");
        String route = "/workspaces/ws1/datastores/osm_import_errors/osm_import/";

        // The unknown source ftp and the unknown format gml get the same 400. A zip without a .shp
        // part gets its own 400.
        assertEquals("400 Can't import OSM data (missing format/datastore).", send("POST", route + "ftp.shp", "application/zip", zipRoads("shp")));
        assertEquals("400 Can't import OSM data (missing format/datastore).", send("POST", route + "file.gml", "application/zip", zipRoads("shp")));
        assertEquals("400 Can't find \"shp\" file in upload.", send("POST", route + "file.shp", "application/zip", zipRoads("dbf")));
        // ws2 has no stored definition, so the import fails with a 500 that names master_def.xml.
        String answer = send("POST", "/workspaces/ws2/datastores/osm_import_errors/osm_import/file.shp", "application/zip", zipRoads("shp", "shx", "dbf"));
        assertTrue(answer, answer.startsWith("500 Can't put/post OSM data (") && answer.contains("master_def.xml"));
        File polygons = new File(temporaryFolder.newFolder("polygons"), "roads.properties");
        // Polygons can't enter the line column, and the database's error text is passed back in
        // the 500 answer.
        Files.writeString(polygons.toPath(), "_=name:String,highway:String,geom:Polygon\nr1=Square|primary|POLYGON((0 0,1 0,1 1,0 0))\n");
        answer = send("POST", route + "url.properties", "text/plain", polygons.toURI().toString().getBytes(StandardCharsets.UTF_8));
        assertEquals("500 Can't put/post OSM data (ERROR: Geometry type (Polygon) does not match column type (LineString)).", answer);

        // After every refused request, only the original row remains.
        assertEquals(List.of("Old|primary|LINESTRING(9 9,8 8)"), rows("osm_import_errors"));
    }
}
