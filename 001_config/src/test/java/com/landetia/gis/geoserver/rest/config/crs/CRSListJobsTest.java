package com.landetia.gis.geoserver.rest.config.crs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.landetia.gis.geoserver.rest.config.HostTestSupport;

public class CRSListJobsTest extends HostTestSupport {

    private void writeEpsg(String text) throws Exception {
        Files.write(new File(dataDirectory, "user_projections/epsg.properties").toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void getListsEveryEntryOfEpsgProperties() throws Exception {
        writeEpsg("4326=GEOGCS[\"WGS 84\"]\n900913=PROJCS[\"Google\"]\n");

        for (String path : new String[] {"/crs_list.xml", "/workspaces/ws2/crs_list.xml"}) {
            String answer = send("GET", path, null);
            assertTrue(answer, answer.startsWith("200 "));
            assertTrue(answer, answer.contains("<crs name=\"4326\" type=\"EPSG\" format=\"WKT\">GEOGCS[\"WGS 84\"]</crs>"));
            assertTrue(answer, answer.contains("<crs name=\"900913\" type=\"EPSG\" format=\"WKT\">PROJCS[\"Google\"]</crs>"));
        }
    }
}
