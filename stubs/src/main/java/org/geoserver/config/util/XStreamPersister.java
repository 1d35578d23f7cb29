/* Stand-in for GeoServer's XStreamPersister (not served here); only lets the Spring MVC
 * controllers compile, as they get no route. */
package org.geoserver.config.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

public class XStreamPersister {

    private final XStream xStream = new XStream();

    public XStream getXStream() {
        return xStream;
    }

    public void setHideFeatureTypeAttributes() {
    }

    /** Converts no type here: this stand-in has no coordinate reference system classes. */
    public static class CRSConverter extends AbstractSingleValueConverter {

        @Override
        public boolean canConvert(Class type) {
            return false;
        }

        @Override
        public Object fromString(String text) {
            return text;
        }
    }
}
