/* Stand-in for GeoServer's Spring MVC RestException (not served here); only lets the controllers
 * compile, as they get no route. */
package org.geoserver.rest;

import org.springframework.http.HttpStatus;

public class RestException extends RuntimeException {

    public RestException(String message, HttpStatus status) {
        this(message, status, null);
    }

    public RestException(String message, HttpStatus status, Throwable cause) {
        super(message, cause);
    }
}
