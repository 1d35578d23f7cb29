/* Stand-in for GeoTools' DataStoreFinder (not served here): opens a PostGIS store for
 * dbtype=postgis, and no store for another dbtype. */
package org.geotools.data;

import java.io.IOException;
import java.util.Map;

public final class DataStoreFinder {

    private DataStoreFinder() {
    }

    public static DataStore getDataStore(Map<String, ?> params) throws IOException {
        if (!"postgis".equals(params.get("dbtype"))) {
            return null;
        }
        return new PostgisDataStore(String.valueOf(params.get("host")), Integer.parseInt(String.valueOf(params.get("port"))),
                String.valueOf(params.get("database")), String.valueOf(params.get("user")), String.valueOf(params.get("passwd")));
    }
}
