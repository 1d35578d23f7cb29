/* Stand-in for GeoTools' DataStore (not served here): feature types and their features. */
package org.geotools.data;

import java.io.IOException;

import org.geotools.data.simple.SimpleFeatureSource;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public interface DataStore {

    String[] getTypeNames() throws IOException;

    /** Throws IOException for an unknown type. */
    SimpleFeatureType getSchema(String typeName) throws IOException;

    void createSchema(SimpleFeatureType featureType) throws IOException;

    void updateSchema(String typeName, SimpleFeatureType featureType) throws IOException;

    SimpleFeatureSource getFeatureSource(String typeName) throws IOException;

    FeatureWriter<SimpleFeatureType, SimpleFeature> getFeatureWriterAppend(String typeName, Transaction transaction) throws IOException;

    void dispose();
}
