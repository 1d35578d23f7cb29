package com.landetia.gis.geoserver.rest.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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
        new File(dataDirectory, "workspaces/ws1").mkdirs();
        new File(dataDirectory, "workspaces/ws2").mkdirs();
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        host = GeoServerHost.start(dataDirectory, port);
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** The answer's status and body, as "status body". */
    protected String send(String method, String path, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/geoserver/rest" + path).openConnection();
        connection.setRequestMethod(method);
        if (null != body) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.getOutputStream().write(body);
        }
        int status = connection.getResponseCode();
        try (InputStream input = 400 <= status ? connection.getErrorStream() : connection.getInputStream()) {
            return status + " " + (null == input ? "" : new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    protected String send(String method, String path, String xml) throws IOException {
        return send(method, path, "application/xml", null == xml ? null : xml.getBytes(StandardCharsets.UTF_8));
    }
}
