/* Stand-in for GeoTools' CQLException (not served here): a text that CQL.toFilter can't parse. */
package org.geotools.filter.text.cql2;

public class CQLException extends Exception {

    public CQLException(String message) {
        super(message);
    }
}
