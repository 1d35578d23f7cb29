/* Stand-in for GeoTools' SimpleFeatureCollection (not served here): features held in memory. */
package org.geotools.data.simple;

import java.util.List;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * A fixed in-memory list; GeoTools collections may query their source again.
 */
public class SimpleFeatureCollection {

    private final SimpleFeatureType schema;
    private final List<SimpleFeature> features;

    public SimpleFeatureCollection(SimpleFeatureType schema, List<SimpleFeature> features) {
        this.schema = schema;
        this.features = features;
    }

    public SimpleFeatureType getSchema() {
        return schema;
    }

    public SimpleFeatureIterator features() {
        return new SimpleFeatureIterator(features.iterator());
    }
}
