/*
 * Checks DBUtils.importFeatureCollection against a real PostGIS database, with no host running.
 * Before each test, openStores recreates the database, writes a two-road property file, opens it
 * as the input store, and opens the output store through DBUtils for workspace ws1. disposeStores
 * releases both stores. Each test imports the roads into table roads_copy and reads them back with
 * rows.
 */
package com.landetia.gis.geoserver.rest.config.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.geotools.data.DataStore;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.process.ProcessException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.restlet.data.Request;

import com.landetia.gis.geoserver.rest.config.HostTestSupport;
import com.landetia.gis.geoserver.rest.util.DBUtils;

public class ImportFeatureCollectionTest {

    private static final String DATABASE = "import_feature_collection";

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private DataStore input;
    private DataStore output;
    private SimpleFeatureCollection roads;

    @Before
    public void openStores() throws Exception {
        HostTestSupport.createDatabase(DATABASE);
        File file = temporaryFolder.newFile("roads.properties");
        // The _ line declares name:type pairs, and each feature is id=values separated by |.
        // Beta's empty lanes value is expected back as null.
        Files.writeString(file.toPath(), "_=name:String,lanes:Integer,geom:LineString\n"
                + "r1=Alpha|2|LINESTRING(0 0,3 3)\nr2=Beta||LINESTRING(1 0,3 3)\n");
        input = DataFormats.PROPERTIES.getDataStoreFromFile(file);
        roads = input.getFeatureSource("roads").getFeatures();
        output = DBUtils.getDBDataStore(new Request(), "ws1", DATABASE);
    }

    @After
    public void disposeStores() {
        input.dispose();
        output.dispose();
    }

    private static List<String> rows() throws Exception {
        return HostTestSupport.rows(DATABASE, "SELECT name, lanes, ST_AsText(geom) FROM roads_copy ORDER BY name");
    }

    @Test
    public void importsTheCollectionIntoANewTableUnderAnotherName() throws Exception {
        // The returned schema carries the new name, not the source type name roads.
        assertEquals("roads_copy", DBUtils.importFeatureCollection(roads, "roads_copy", output, false, false).getTypeName());

        assertEquals(List.of("Alpha|2|LINESTRING(0 0,3 3)", "Beta|null|LINESTRING(1 0,3 3)"), rows());
    }

    @Test
    public void anExistingTypeIsRefusedOrAddedToOrReplaced() throws Exception {
        DBUtils.importFeatureCollection(roads, "roads_copy", output, false, false);

        // The two flags as the test expects them: both false refuses an existing type with
        // ProcessException. The first true appends, so 2 + 2 gives 4 rows. Both true replace the
        // rows.
        assertThrows(ProcessException.class, () -> DBUtils.importFeatureCollection(roads, "roads_copy", output, false, false));
        DBUtils.importFeatureCollection(roads, "roads_copy", output, true, false);
        assertEquals(4, rows().size());
        DBUtils.importFeatureCollection(roads, "roads_copy", output, true, true);
        assertEquals(List.of("Alpha|2|LINESTRING(0 0,3 3)", "Beta|null|LINESTRING(1 0,3 3)"), rows());
    }

    @Test
    public void aFailedWriteIsRolledBackAndReported() throws Exception {
        try (Connection connection = HostTestSupport.connect(DATABASE); Statement statement = connection.createStatement()) {
            // A pre-made table whose geometry column takes only polygons, so writing the line
            // features must fail.
            statement.execute("CREATE TABLE roads_copy (name text, lanes integer, geom geometry(Polygon, 4326))");
        }

        // The failure surfaces as IOException and no row is left in the table.
        assertThrows(IOException.class, () -> DBUtils.importFeatureCollection(roads, "roads_copy", output, true, false));
        assertEquals(List.of(), rows());
    }
}
