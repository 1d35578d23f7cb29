/* Stand-in for GeoTools' Logging (not served here): java.util.logging loggers. */
package org.geotools.util.logging;

import java.util.logging.Logger;

public final class Logging {

    private Logging() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return Logger.getLogger(clazz.getName());
    }
}
