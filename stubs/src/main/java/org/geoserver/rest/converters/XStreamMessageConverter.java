/* Stand-in for GeoServer's Spring MVC XStreamMessageConverter (not served here); only lets the
 * controllers compile, as they get no route. */
package org.geoserver.rest.converters;

public class XStreamMessageConverter {
}
