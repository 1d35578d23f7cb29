/* Stand-in for GeoTools' read-only file stores (not served here): the features that a shapefile or
 * property reader loaded, held in memory by type name. */
package org.geotools.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;

/**
 * Keeps each type's features in memory, as GeoTools' MemoryDataStore does, but addFeatures
 * replaces a type's collection where GeoTools appends to it, and createSchema and
 * getFeatureWriterAppend throw UnsupportedOperationException where GeoTools' store supports them.
 */
public class MemoryDataStore implements DataStore {

    private final Map<String, SimpleFeatureCollection> collections = new LinkedHashMap<>();

    public void addFeatures(SimpleFeatureType type, List<SimpleFeature> features) {
        collections.put(type.getTypeName(), new SimpleFeatureCollection(type, features));
    }

    @Override
    public String[] getTypeNames() {
        return collections.keySet().toArray(new String[0]);
    }

    @Override
    public SimpleFeatureType getSchema(String typeName) throws IOException {
        return collection(typeName).getSchema();
    }

    @Override
    public void createSchema(SimpleFeatureType featureType) {
        throw new UnsupportedOperationException("read-only store");
    }

    @Override
    public void updateSchema(String typeName, SimpleFeatureType featureType) {
        throw new UnsupportedOperationException("read-only store");
    }

    @Override
    public SimpleFeatureSource getFeatureSource(String typeName) throws IOException {
        SimpleFeatureCollection collection = collection(typeName);
        DataStore store = this;
        return new SimpleFeatureSource() {

            @Override
            public DataStore getDataStore() {
                return store;
            }

            @Override
            public SimpleFeatureCollection getFeatures() {
                return collection;
            }

            @Override
            public SimpleFeatureCollection getFeatures(Filter filter) {
                List<SimpleFeature> result = new ArrayList<>();
                for (var iterator = collection.features(); iterator.hasNext();) {
                    SimpleFeature item = iterator.next();
                    if (filter.evaluate(item)) {
                        result.add(item);
                    }
                }
                return new SimpleFeatureCollection(collection.getSchema(), result);
            }
        };
    }

    @Override
    public FeatureWriter<SimpleFeatureType, SimpleFeature> getFeatureWriterAppend(String typeName, Transaction transaction) {
        throw new UnsupportedOperationException("read-only store");
    }

    @Override
    public void dispose() {
        collections.clear();
    }

    private SimpleFeatureCollection collection(String typeName) throws IOException {
        SimpleFeatureCollection result = collections.get(typeName);
        if (null == result) {
            throw new IOException("Unknown type \"" + typeName + "\"");
        }
        return result;
    }
}
