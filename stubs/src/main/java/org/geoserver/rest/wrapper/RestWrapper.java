/* Stand-in for GeoServer's Spring MVC RestWrapper (not served here); only lets the controllers
 * compile, as they get no route. */
package org.geoserver.rest.wrapper;

public class RestWrapper<T> {

    public RestWrapper(T object, Class<T> objectClass) {
    }
}
