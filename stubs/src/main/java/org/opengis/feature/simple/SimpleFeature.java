/* Stand-in for GeoAPI's SimpleFeature (not served here): the values of a feature type's attributes. */
package org.opengis.feature.simple;

import java.util.LinkedHashMap;
import java.util.Map;

import org.opengis.feature.type.GeometryDescriptor;

public class SimpleFeature {

    private final SimpleFeatureType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public SimpleFeature(SimpleFeatureType type) {
        this.type = type;
    }

    public SimpleFeatureType getType() {
        return type;
    }

    /** The attribute's value, null for an unset or unknown attribute. */
    public Object getAttribute(String name) {
        return values.get(name);
    }

    public void setAttribute(String name, Object value) {
        if (null == type.getDescriptor(name)) {
            throw new IllegalArgumentException("Unknown attribute \"" + name + "\" of type \"" + type.getTypeName() + "\"");
        }
        values.put(name, value);
    }

    public Object getDefaultGeometry() {
        GeometryDescriptor descriptor = type.getGeometryDescriptor();
        return null == descriptor ? null : values.get(descriptor.getLocalName());
    }
}
