/* Stand-in for GeoTools' Transaction (not served here). */
package org.geotools.data;

import java.io.IOException;

public interface Transaction {

    void commit() throws IOException;

    void rollback() throws IOException;

    void close() throws IOException;
}
