/*
 * Checks the GEO ETL definition resource over HTTP. A PUT stores a geoEtl document for a workspace
 * and datastore as geo_etl/<workspace>/<datastore>/master_def.xml in the data directory, and a GET
 * returns that stored file. GEO_ETL is a complete definition with two extractions, and
 * OSMImportJobsTest reuses it.
 */
package com.landetia.gis.geoserver.rest.config.osm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.landetia.gis.geoserver.rest.config.HostTestSupport;

public class GeoEtlJobsTest extends HostTestSupport {

    static final String GEO_ETL = "<geoEtl><source><server>localhost</server><port>5432</port><db>osm</db><user>u</user>"
            + "<passwd>p</passwd></source><targetDir>/tmp/out</targetDir><bbox>0,0,10,10</bbox><extractions>"
            + "<extraction><table>roads</table><outputName>roads</outputName><filter>highway = 'primary'</filter>"
            + "<geometry>geom</geometry><fields><field>name</field><field>highway</field></fields></extraction>"
            + "<extraction><table>rivers</table><outputName>rivers</outputName><filter>INCLUDE</filter>"
            + "<geometry>geom</geometry><fields><field>name</field></fields></extraction></extractions></geoEtl>";

    @Test
    public void putStoresTheDefinitionAndGetReadsItBack() throws Exception {
        // The database must exist first, because a PUT for a datastore without one is refused as
        // an invalid data store.
        createDatabase("geo_etl_store");

        assertEquals("200 ", send("PUT", "/workspaces/ws1/datastores/geo_etl_store/geo_etl.xml", GEO_ETL));

        String stored = Files.readString(new File(dataDirectory, "geo_etl/ws1/geo_etl_store/master_def.xml").toPath());
        // The stored file ends with the sent XML but may begin with more, so the GET answers are
        // compared with the file, not with GEO_ETL.
        assertTrue(stored, stored.endsWith(GEO_ETL));
        assertEquals("200 " + stored, send("GET", "/workspaces/ws1/datastores/geo_etl_store/geo_etl.xml", null));
        // The route without a workspace reads the default workspace's definition.
        assertEquals("200 " + stored, send("GET", "/datastores/geo_etl_store/geo_etl.xml", null));
    }

    @Test
    public void missingDefinitionsDatabasesAndBadBodiesAreRefused() throws Exception {
        createDatabase("geo_etl_errors");

        // A missing definition is a client error (400). A missing database or a body of another
        // type is 500, and the failed PUT writes no file.
        assertEquals("400 Can't get GEO ETL data (not defined for workspace/datastore).",
                send("GET", "/workspaces/ws2/datastores/geo_etl_errors/geo_etl.xml", null));
        String answer = send("PUT", "/datastores/geo_etl_none/geo_etl.xml", GEO_ETL);
        assertTrue(answer, answer.startsWith("500 Can't post/put GEO ETL data (invalid data store"));
        answer = send("PUT", "/workspaces/ws2/datastores/geo_etl_errors/geo_etl.xml", "<crsList/>");
        assertTrue(answer, answer.startsWith("500 Can't read object"));
        assertFalse(new File(dataDirectory, "geo_etl/ws2/geo_etl_errors/master_def.xml").exists());
    }
}
