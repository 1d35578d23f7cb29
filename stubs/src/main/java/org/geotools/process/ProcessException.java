/* Stand-in for GeoTools' ProcessException (not served here). */
package org.geotools.process;

public class ProcessException extends RuntimeException {

    public ProcessException(String message) {
        super(message);
    }
}
