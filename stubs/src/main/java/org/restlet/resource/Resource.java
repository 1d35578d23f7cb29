/* Stand-in for Restlet 1.x's Resource (not served here): reads are allowed unless a resource says
 * otherwise, writes only where it says so. */
package org.restlet.resource;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;

public class Resource {

    private final Request request;
    private final Response response;

    public Resource(Context context, Request request, Response response) {
        this.request = request;
        this.response = response;
    }

    public Request getRequest() {
        return request;
    }

    public Response getResponse() {
        return response;
    }

    public boolean allowGet() {
        return true;
    }

    public boolean allowPost() {
        return false;
    }

    public boolean allowPut() {
        return false;
    }

    public boolean allowDelete() {
        return false;
    }

    public void handleGet() {
    }

    public void handlePost() {
    }

    public void handlePut() {
    }

    public void handleDelete() {
    }
}
