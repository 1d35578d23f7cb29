/* Stand-in for GeoServer's RestletException (not served here): an error answered with its status. */
package org.geoserver.rest;

import org.restlet.data.Status;

public class RestletException extends RuntimeException {

    private final Status status;

    public RestletException(String message, Status status) {
        this(message, status, null);
    }

    public RestletException(String message, Status status, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
