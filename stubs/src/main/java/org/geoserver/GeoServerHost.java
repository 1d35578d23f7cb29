/* Stand-in for the GeoServer host program (not served here): loads the beans "catalog" and
 * "geoServer" over a data directory, then every plug-in's applicationContext.xml, and serves the
 * routes of their RESTMapping beans under /geoserver/rest on 127.0.0.1.
 * Start: GeoServerHost <data directory> <port>. */
package org.geoserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.geoserver.catalog.Catalog;
import org.geoserver.config.GeoServer;
import org.geoserver.config.GeoServerResourceLoader;
import org.geoserver.rest.RESTMapping;
import org.geoserver.rest.RestletException;
import org.restlet.Finder;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class GeoServerHost {

    private static final Logger LOGGER = Logger.getLogger(GeoServerHost.class.getName());
    private static final String REST_ROOT = "/geoserver/rest";
    private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\{(\\w+)\\}");

    /** A route template as a pattern, the names of its variables in order, and its finder. */
    private record Route(Pattern pattern, List<String> variables, Finder finder) {
    }

    private final List<Route> routes = new ArrayList<>();
    private final GenericApplicationContext hostContext = new GenericApplicationContext();
    private final ClassPathXmlApplicationContext pluginContext;
    private final HttpServer server;

    private GeoServerHost(File dataDirectory, int port) throws IOException {
        GeoServerResourceLoader resourceLoader = new GeoServerResourceLoader(dataDirectory);
        // A new data directory has an empty epsg.properties.
        File crsFile = new File(resourceLoader.findOrCreateDirectory("user_projections"), "epsg.properties");
        crsFile.createNewFile();
        Catalog catalog = new Catalog(resourceLoader);
        hostContext.registerBean("catalog", Catalog.class, () -> catalog);
        hostContext.registerBean("geoServer", GeoServer.class, () -> new GeoServer(catalog));
        hostContext.refresh();
        pluginContext = new ClassPathXmlApplicationContext(new String[] {"classpath*:applicationContext.xml"}, hostContext);
        for (RESTMapping mapping : pluginContext.getBeansOfType(RESTMapping.class).values()) {
            for (Map.Entry<String, Object> route : mapping.getRoutes().entrySet()) {
                addRoute(route.getKey(), (Finder) route.getValue());
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(REST_ROOT, this::handle);
        server.start();
    }

    public static GeoServerHost start(File dataDirectory, int port) throws IOException {
        return new GeoServerHost(dataDirectory, port);
    }

    public static void main(String[] args) throws IOException {
        if (2 != args.length) {
            System.err.println("usage: GeoServerHost <data directory> <port>");
            System.exit(2);
        }
        start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving http://127.0.0.1:" + args[1] + REST_ROOT + " over " + args[0]);
    }

    public void stop() {
        server.stop(0);
        pluginContext.close();
        hostContext.close();
    }

    /** {name} matches one path segment, or the part before the extension in {name}.{format}. */
    private void addRoute(String template, Finder finder) {
        StringBuilder regex = new StringBuilder();
        List<String> variables = new ArrayList<>();
        Matcher matcher = VARIABLE_PATTERN.matcher(template);
        int end = 0;
        while (matcher.find()) {
            regex.append(Pattern.quote(template.substring(end, matcher.start()))).append("([^/]+?)");
            variables.add(matcher.group(1));
            end = matcher.end();
        }
        regex.append(Pattern.quote(template.substring(end)));
        routes.add(new Route(Pattern.compile(regex.toString()), variables, finder));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        byte[] body;
        String contentType = "text/plain";
        try {
            Request request = new Request();
            Finder finder = findRoute(exchange.getRequestURI().getRawPath().substring(REST_ROOT.length()), request);
            if (null == finder) {
                throw new RestletException("No route", Status.CLIENT_ERROR_NOT_FOUND);
            }
            String query = exchange.getRequestURI().getRawQuery();
            if (null != query) {
                for (String item : query.split("&")) {
                    String[] pair = item.split("=", 2);
                    // Query parameters are put into the request attributes here, after the route
                    // variables, so a query name can replace a variable of the same name. Restlet
                    // leaves the query out of the attributes and gives it through the resource
                    // reference, as getResourceRef().getQueryAsForm().
                    request.getAttributes().put(decode(pair[0]), 2 == pair.length ? decode(pair[1]) : "");
                }
            }
            // A body without a Content-Type is taken as application/octet-stream, as HTTP has it.
            String requestType = exchange.getRequestHeaders().getFirst("Content-Type");
            request.setEntity(new Representation(exchange.getRequestBody().readAllBytes(),
                    MediaType.valueOf(null == requestType ? "application/octet-stream" : requestType)));
            Response response = new Response();
            Resource resource = finder.findTarget(request, response);
            dispatch(exchange.getRequestMethod(), resource);
            code = response.getStatus().getCode();
            Representation entity = response.getEntity();
            body = null == entity ? new byte[0] : entity.getContent();
            if (null != entity && null != entity.getMediaType()) {
                contentType = entity.getMediaType().getName();
            }
        } catch (RestletException ex) {
            code = ex.getStatus().getCode();
            body = String.valueOf(ex.getMessage()).getBytes(StandardCharsets.UTF_8);
        } catch (Throwable ex) {
            LOGGER.log(Level.WARNING, "Request failed", ex);
            code = Status.SERVER_ERROR_INTERNAL.getCode();
            body = String.valueOf(ex.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, 0 == body.length ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Finder findRoute(String path, Request request) {
        for (Route route : routes) {
            Matcher matcher = route.pattern().matcher(path);
            if (matcher.matches()) {
                for (int ctr = 0; ctr < route.variables().size(); ++ctr) {
                    request.getAttributes().put(route.variables().get(ctr), decode(matcher.group(ctr + 1)));
                }
                return route.finder();
            }
        }
        return null;
    }

    private static void dispatch(String method, Resource resource) {
        boolean isAllowed;
        switch (method) {
        case "GET":
            isAllowed = resource.allowGet();
            if (isAllowed) resource.handleGet();
            break;
        case "POST":
            isAllowed = resource.allowPost();
            if (isAllowed) resource.handlePost();
            break;
        case "PUT":
            isAllowed = resource.allowPut();
            if (isAllowed) resource.handlePut();
            break;
        case "DELETE":
            isAllowed = resource.allowDelete();
            if (isAllowed) resource.handleDelete();
            break;
        default:
            isAllowed = false;
        }
        if (!isAllowed) {
            throw new RestletException("Method " + method + " not allowed", Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
