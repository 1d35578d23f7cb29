/* Stand-in for GeoTools' SimpleFeatureIterator (not served here). */
package org.geotools.data.simple;

import java.util.Iterator;

import org.opengis.feature.simple.SimpleFeature;

public class SimpleFeatureIterator implements AutoCloseable {

    private final Iterator<SimpleFeature> iterator;

    public SimpleFeatureIterator(Iterator<SimpleFeature> iterator) {
        this.iterator = iterator;
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public SimpleFeature next() {
        return iterator.next();
    }

    /**
     * Closing releases nothing, unlike GeoTools iterators, which close readers.
     */
    @Override
    public void close() {
    }
}
