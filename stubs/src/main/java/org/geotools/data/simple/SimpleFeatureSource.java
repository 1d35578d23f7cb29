/* Stand-in for GeoTools' SimpleFeatureSource (not served here): the features of one type. */
package org.geotools.data.simple;

import java.io.IOException;

import org.geotools.data.DataStore;
import org.opengis.filter.Filter;

public interface SimpleFeatureSource {

    DataStore getDataStore();

    SimpleFeatureCollection getFeatures() throws IOException;

    SimpleFeatureCollection getFeatures(Filter filter) throws IOException;
}
