/* Stand-in for GeoTools' SimpleFeatureStore (not served here). */
package org.geotools.data.simple;

import java.io.IOException;

import org.geotools.data.FeatureStore;
import org.opengis.filter.Filter;

public interface SimpleFeatureStore extends SimpleFeatureSource, FeatureStore {

    void removeFeatures(Filter filter) throws IOException;
}
