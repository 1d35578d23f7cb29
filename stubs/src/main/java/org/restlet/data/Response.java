/* Stand-in for Restlet 1.x's Response (not served here): a status, 200 until set, and an entity. */
package org.restlet.data;

import org.restlet.resource.Representation;

public class Response {

    private Status status = Status.SUCCESS_OK;
    private Representation entity;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Representation getEntity() {
        return entity;
    }

    public void setEntity(Representation entity) {
        this.entity = entity;
    }
}
