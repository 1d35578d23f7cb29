/* Stand-in for GeoServer's ConfigurationException (not served here). */
package org.vfny.geoserver.global;

public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }
}
