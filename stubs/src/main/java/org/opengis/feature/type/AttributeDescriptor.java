/* Stand-in for GeoAPI's AttributeDescriptor (not served here): an attribute's name and Java type. */
package org.opengis.feature.type;

public class AttributeDescriptor {

    private final String localName;
    private final Class<?> binding;

    public AttributeDescriptor(String localName, Class<?> binding) {
        this.localName = localName;
        this.binding = binding;
    }

    public String getLocalName() {
        return localName;
    }

    public Class<?> getBinding() {
        return binding;
    }
}
