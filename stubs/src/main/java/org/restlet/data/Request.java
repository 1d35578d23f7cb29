/* Stand-in for Restlet 1.x's Request (not served here): the route's variables and the query's
 * parameters as attributes, and the body as entity. */
package org.restlet.data;

import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.Representation;

public class Request {

    private final Map<String, Object> attributes = new HashMap<>();
    private Representation entity;

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Representation getEntity() {
        return entity;
    }

    public void setEntity(Representation entity) {
        this.entity = entity;
    }
}
