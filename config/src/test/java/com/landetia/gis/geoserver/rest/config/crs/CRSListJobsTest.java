/*
 * Checks the CRS list REST resource end to end. Each test prepares
 * user_projections/epsg.properties and wms.xml in the data directory, sends a crsList document or
 * a query, and reads the files back. Entries land in epsg.properties keyed by the bare code. The
 * SRS list of the wms.xml at the root, or in a workspace folder that has one, gets each code with
 * an EPSG: prefix. writeEpsg and epsg write and load the properties file, and srs collects the
 * listed codes.
 */
package com.landetia.gis.geoserver.rest.config.crs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.landetia.gis.geoserver.rest.config.HostTestSupport;

public class CRSListJobsTest extends HostTestSupport {

    /**
     * One entry states type and format, the other states neither and has an EPSG: prefix on its
     * name. The tests expect both to be stored under the bare codes 4326 and 3857.
     */
    private static final String TWO_ENTRIES = "<crs name=\"4326\" type=\"EPSG\" format=\"WKT\">GEOGCS[a]</crs>"
            + "<crs name=\"EPSG:3857\">PROJCS[b]</crs>";

    private void writeEpsg(String text) throws Exception {
        Files.write(new File(dataDirectory, "user_projections/epsg.properties").toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private Properties epsg() throws Exception {
        Properties result = new Properties();
        try (FileReader reader = new FileReader(new File(dataDirectory, "user_projections/epsg.properties"))) {
            result.load(reader);
        }
        return result;
    }

    /** The SRS list of the wms.xml in the folder, as a user reads it. */
    private Set<String> srs(String folder) throws Exception {
        Set<String> result = new TreeSet<>();
        // A regex, not an XML parser: every <string> text in the file counts, and the TreeSet
        // drops duplicates. folder is "" for the root, or a path ending in a slash.
        Matcher matcher = Pattern.compile("<string>([^<]*)</string>").matcher(Files.readString(new File(dataDirectory, folder + "wms.xml").toPath()));
        while (matcher.find()) {
            result.add(matcher.group(1));
        }
        return result;
    }

    private static String crsList(String entries) {
        return "<crsList xmlns=\"http://www.schemas.example/schema/crs_list.xsd\">" + entries + "</crsList>";
    }

    /**
     * Code 2000 is already in both files before the POST, which lets the tests tell adding (2000
     * stays) from replacing (2000 goes).
     */
    private void postTwoEntriesOverOne() throws Exception {
        writeEpsg("2000=PROJCS[c]\n");
        Files.writeString(new File(dataDirectory, "wms.xml").toPath(), "<wms><srs><string>EPSG:2000</string></srs></wms>");
        // Success is status 200 with an empty body.
        assertEquals("200 ", send("POST", "/crs_list.xml", crsList(TWO_ENTRIES)));
    }

    @Test
    public void postAddsEntriesToEpsgPropertiesAndTheWmsSrsList() throws Exception {
        postTwoEntriesOverOne();

        assertEquals(Set.of("2000", "4326", "3857"), epsg().stringPropertyNames());
        assertEquals("GEOGCS[a]", epsg().getProperty("4326"));
        assertEquals(Set.of("EPSG:2000", "EPSG:4326", "EPSG:3857"), srs(""));
    }

    @Test
    public void putReplacesEntriesAndGetReturnsThem() throws Exception {
        postTwoEntriesOverOne();

        assertEquals("200 ", send("PUT", "/crs_list.xml", crsList("<crs name=\"31467\">PROJCS[d]</crs>")));

        assertEquals(Set.of("31467"), epsg().stringPropertyNames());
        assertEquals(Set.of("EPSG:31467"), srs(""));
        String answer = send("GET", "/crs_list.xml", null);
        assertTrue(answer, answer.contains("<crs name=\"31467\" type=\"EPSG\" format=\"WKT\">PROJCS[d]</crs></crsList>"));
        // PUT replaced the whole list, so 4326 from the earlier POST no longer appears in the
        // answer either.
        assertFalse(answer, answer.contains("4326"));
    }

    @Test
    public void deleteRemovesTheNamedCodesFromBoth() throws Exception {
        postTwoEntriesOverOne();

        // Names in the query are comma-separated and may carry the EPSG: prefix.
        assertEquals("200 ", send("DELETE", "/crs_list.xml?names=4326,EPSG:3857", null));

        assertEquals(Set.of("2000"), epsg().stringPropertyNames());
        assertEquals(Set.of("EPSG:2000"), srs(""));
    }

    @Test
    public void entriesOfAnotherTypeOrFormatOrBlankAreDropped() throws Exception {
        // Three entries are dropped without failing the request: 2001 has format XML, the next has
        // a blank name, and 2002 has a blank value.
        assertEquals("200 ", send("POST", "/crs_list.xml", crsList(TWO_ENTRIES
                + "<crs name=\"2001\" format=\"XML\">PROJCS[e]</crs><crs name=\" \">PROJCS[f]</crs><crs name=\"2002\"> </crs>")));

        assertEquals(Set.of("4326", "3857"), epsg().stringPropertyNames());
        assertEquals(Set.of("EPSG:4326", "EPSG:3857"), srs(""));
    }

    @Test
    public void aWorkspaceWithItsOwnWmsSettingsGetsTheChangeThere() throws Exception {
        // Only ws2 has its own wms.xml. ws1 has none, so its change goes to the root wms.xml and
        // no file appears in the ws1 folder.
        Files.writeString(new File(dataDirectory, "workspaces/ws2/wms.xml").toPath(), "<wms><srs><string>EPSG:2000</string></srs></wms>");

        assertEquals("200 ", send("POST", "/workspaces/ws2/crs_list.xml", crsList(TWO_ENTRIES)));
        assertEquals("200 ", send("POST", "/workspaces/ws1/crs_list.xml", crsList("<crs name=\"31467\">PROJCS[d]</crs>")));

        assertEquals(Set.of("EPSG:2000", "EPSG:4326", "EPSG:3857"), srs("workspaces/ws2/"));
        assertEquals(Set.of("EPSG:31467"), srs(""));
        assertFalse(new File(dataDirectory, "workspaces/ws1/wms.xml").exists());
    }

    @Test
    public void aBodyThatIsNotACrsListOrAnUnknownWorkspaceChangesNothing() throws Exception {
        writeEpsg("2000=PROJCS[c]\n");

        String answer = send("PUT", "/crs_list.xml", "<geoEtl><targetDir>x</targetDir></geoEtl>");
        // A body of another document type and an unknown workspace both answer 500, not 404, and
        // neither one changes epsg.properties or creates wms.xml.
        assertTrue(answer, answer.startsWith("500 Can't read object"));
        answer = send("PUT", "/workspaces/nope/crs_list.xml", crsList(TWO_ENTRIES));
        assertEquals("500 Can't post/put CRS list (Workspace \"nope\" specified but not found.).", answer);

        assertEquals(Set.of("2000"), epsg().stringPropertyNames());
        assertFalse(new File(dataDirectory, "wms.xml").exists());
    }

    @Test
    public void aMissingEpsgPropertiesListsNothingAndIsWrittenAnew() throws Exception {
        // The host creates an empty epsg.properties on start, so the file must be deleted to test
        // the missing case.
        new File(dataDirectory, "user_projections/epsg.properties").delete();

        assertEquals("200 <?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<crsList xmlns=\"http://www.schemas.example/schema/crs_list.xsd\"/>", send("GET", "/crs_list.xml", null));
        assertEquals("200 ", send("PUT", "/crs_list.xml", crsList(TWO_ENTRIES)));

        assertEquals(Set.of("4326", "3857"), epsg().stringPropertyNames());
    }

    @Test
    public void getListsEveryEntryOfEpsgProperties() throws Exception {
        writeEpsg("4326=GEOGCS[\"WGS 84\"]\n900913=PROJCS[\"Google\"]\n");

        // A workspace route lists the same epsg.properties, since the file is not kept per
        // workspace.
        for (String path : new String[] {"/crs_list.xml", "/workspaces/ws2/crs_list.xml"}) {
            String answer = send("GET", path, null);
            assertTrue(answer, answer.startsWith("200 "));
            assertTrue(answer, answer.contains("<crs name=\"4326\" type=\"EPSG\" format=\"WKT\">GEOGCS[\"WGS 84\"]</crs>"));
            assertTrue(answer, answer.contains("<crs name=\"900913\" type=\"EPSG\" format=\"WKT\">PROJCS[\"Google\"]</crs>"));
        }
    }
}
