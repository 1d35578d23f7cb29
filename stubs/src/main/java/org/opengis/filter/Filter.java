/* Stand-in for GeoAPI's Filter (not served here): a test of a feature. */
package org.opengis.filter;

public interface Filter {

    Filter INCLUDE = object -> true;

    boolean evaluate(Object object);
}
