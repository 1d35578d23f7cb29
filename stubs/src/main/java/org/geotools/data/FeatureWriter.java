/* Stand-in for GeoTools' FeatureWriter (not served here): next() gives a feature to fill, write()
 * stores it. */
package org.geotools.data;

import java.io.Closeable;
import java.io.IOException;

public interface FeatureWriter<T, F> extends Closeable {

    F next() throws IOException;

    void write() throws IOException;
}
