/* Stand-in for GeoTools' DataStoreFactorySpi (not served here): opens a store from parameters. */
package org.geotools.data;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

public interface DataStoreFactorySpi {

    DataStore createDataStore(Map<String, Serializable> params) throws IOException;
}
