/* Stand-in for GeoAPI's SimpleFeatureType (not served here): a named list of attributes, the first
 * geometry of which is the default one. */
package org.opengis.feature.simple;

import java.util.Collections;
import java.util.List;

import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;

public class SimpleFeatureType {

    private final String typeName;
    private final List<AttributeDescriptor> attributeDescriptors;

    public SimpleFeatureType(String typeName, List<AttributeDescriptor> attributeDescriptors) {
        this.typeName = typeName;
        this.attributeDescriptors = Collections.unmodifiableList(attributeDescriptors);
    }

    public String getTypeName() {
        return typeName;
    }

    public List<AttributeDescriptor> getAttributeDescriptors() {
        return attributeDescriptors;
    }

    public AttributeDescriptor getDescriptor(String name) {
        for (AttributeDescriptor item : attributeDescriptors) {
            if (item.getLocalName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    public GeometryDescriptor getGeometryDescriptor() {
        for (AttributeDescriptor item : attributeDescriptors) {
            if (item instanceof GeometryDescriptor) {
                return (GeometryDescriptor) item;
            }
        }
        return null;
    }

    /**
     * This stub's toString gives only the type name, whereas the GeoTools implementations print a
     * longer description that includes the attributes.
     */
    @Override
    public String toString() {
        return typeName;
    }
}
