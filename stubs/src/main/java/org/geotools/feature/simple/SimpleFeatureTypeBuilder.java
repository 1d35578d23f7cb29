/* Stand-in for GeoTools' SimpleFeatureTypeBuilder (not served here): a feature type built from
 * another one under a new name. */
package org.geotools.feature.simple;

import java.util.ArrayList;
import java.util.List;

import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;

public class SimpleFeatureTypeBuilder {

    private String name;
    private final List<AttributeDescriptor> attributeDescriptors = new ArrayList<>();

    public void init(SimpleFeatureType type) {
        name = type.getTypeName();
        attributeDescriptors.clear();
        attributeDescriptors.addAll(type.getAttributeDescriptors());
    }

    public void setName(String name) {
        this.name = name;
    }

    public SimpleFeatureType buildFeatureType() {
        return new SimpleFeatureType(name, new ArrayList<>(attributeDescriptors));
    }
}
