/* Stand-in for GeoTools' FeatureStore (not served here): a feature source that can be written. */
package org.geotools.data;

public interface FeatureStore {
}
