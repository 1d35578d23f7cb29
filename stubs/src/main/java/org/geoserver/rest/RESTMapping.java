/* Stand-in for GeoServer's RESTMapping (not served here): a plug-in's routes, each a route template
 * under the REST root and the finder that serves it. */
package org.geoserver.rest;

import java.util.Map;

public class RESTMapping {

    private Map<String, Object> routes;

    public Map<String, Object> getRoutes() {
        return routes;
    }

    public void setRoutes(Map<String, Object> routes) {
        this.routes = routes;
    }
}
