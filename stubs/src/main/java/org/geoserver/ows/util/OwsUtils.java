/* Stand-in for GeoServer's OwsUtils (not served here): copies the properties that an interface
 * declares from one object to another. */
package org.geoserver.ows.util;

import java.lang.reflect.Method;

public final class OwsUtils {

    private OwsUtils() {
    }

    public static <T> void copy(T source, T target, Class<T> clazz) {
        try {
            for (Method getter : clazz.getDeclaredMethods()) {
                if (getter.getName().startsWith("get") && 0 == getter.getParameterCount()) {
                    Method setter = target.getClass().getMethod("set" + getter.getName().substring(3), getter.getReturnType());
                    setter.invoke(target, getter.invoke(source));
                }
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Can't copy " + clazz.getSimpleName() + " (" + ex.getMessage() + ").", ex);
        }
    }
}
