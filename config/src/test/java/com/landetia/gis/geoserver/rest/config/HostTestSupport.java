/*
 * Gives integration tests a running host with the plug-in, served over HTTP on a free local port
 * and backed by a fresh temporary data directory, plus JDBC helpers for a PostgreSQL server on
 * localhost. The TemporaryFolder rule runs around the @Before and @After methods: startHost builds
 * the data directory inside it and starts the host, and stopHost stops the host before the rule
 * removes the folder. Subclasses call send for REST calls, while the static connect, rows and
 * createDatabase helpers prepare and inspect databases, also from tests that start no host.
 */
package com.landetia.gis.geoserver.rest.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.geoserver.GeoServerHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Starts the host stand-in with the plug-in on a free port over a temporary data directory. */
public abstract class HostTestSupport {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    protected File dataDirectory;
    private GeoServerHost host;
    private int port;

    @Before
    public void startHost() throws IOException {
        dataDirectory = temporaryFolder.newFolder("data");
        // Workspace folders ws1 and ws2, which the subclasses address by name in their routes.
        new File(dataDirectory, "workspaces/ws1").mkdirs();
        new File(dataDirectory, "workspaces/ws2").mkdirs();
        // Port 0 makes the system pick a free port. The socket only finds the number, and the try
        // block closes it so that the host can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        host = GeoServerHost.start(dataDirectory, port);
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** A connection to the database, with the credentials the plug-in's settings give. */
    public static Connection connect(String database) throws SQLException {
        // Host, port and user are fixed. The password comes from the system property and defaults
        // to empty when the property is not set.
        return DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + database, "postgres",
                System.getProperty("gis.geoserver.rest.config.db_passwd", ""));
    }

    /** The rows that the query reads, each as its columns joined by "|". */
    public static List<String> rows(String database, String query) throws SQLException {
        List<String> result = new ArrayList<>();
        try (Connection connection = connect(database); Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery(query)) {
            while (rows.next()) {
                List<String> columns = new ArrayList<>();
                // JDBC columns are 1-based.
                for (int ctr = 1; ctr <= rows.getMetaData().getColumnCount(); ++ctr) {
                    columns.add(rows.getString(ctr));
                }
                // A SQL NULL comes back from getString as null, which String.join writes as the
                // text "null". For example, "Beta|null|LINESTRING(1 0,3 3)".
                result.add(String.join("|", columns));
            }
        }
        return result;
    }

    /** A new PostGIS database, dropped first where a former run left it. */
    public static void createDatabase(String database, String... statements) throws SQLException {
        // Dropping and creating go through the postgres database, because PostgreSQL can't drop
        // the database a session is connected to.
        try (Connection connection = connect("postgres"); Statement statement = connection.createStatement()) {
            statement.execute("DROP DATABASE IF EXISTS " + database);
            statement.execute("CREATE DATABASE " + database);
        }
        try (Connection connection = connect(database); Statement statement = connection.createStatement()) {
            // PostGIS is installed before the caller's statements run, so those statements may use
            // geometry columns and functions such as ST_GeomFromText.
            statement.execute("CREATE EXTENSION postgis");
            for (String item : statements) {
                statement.execute(item);
            }
        }
    }

    /** The answer's status and body, as "status body". */
    protected String send(String method, String path, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/geoserver/rest" + path).openConnection();
        connection.setRequestMethod(method);
        // With a null body nothing is written and contentType is ignored, as for GET and DELETE.
        if (null != body) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.getOutputStream().write(body);
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream on status 400 and above, so those bodies
        // come from the error stream. That stream is null when there is no body, which gives a
        // bare "status ", as in "200 ".
        try (InputStream input = 400 <= status ? connection.getErrorStream() : connection.getInputStream()) {
            return status + " " + (null == input ? "" : new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    protected String send(String method, String path, String xml) throws IOException {
        // A null text sends no body. Any other text goes as UTF-8 application/xml.
        return send(method, path, "application/xml", null == xml ? null : xml.getBytes(StandardCharsets.UTF_8));
    }
}
