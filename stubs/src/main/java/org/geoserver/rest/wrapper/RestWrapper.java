/* Stand-in for GeoServer's Spring MVC RestWrapper (not served here): an answer object and its class. */
package org.geoserver.rest.wrapper;

public class RestWrapper<T> {

    private final T object;
    private final Class<T> objectClass;

    public RestWrapper(T object, Class<T> objectClass) {
        this.object = object;
        this.objectClass = objectClass;
    }

    public T getObject() {
        return object;
    }

    public Class<T> getObjectClass() {
        return objectClass;
    }
}
