/* Stand-in for GeoAPI's GeometryDescriptor (not served here): a geometry attribute with its SRID. */
package org.opengis.feature.type;

public class GeometryDescriptor extends AttributeDescriptor {

    private final int srid;

    public GeometryDescriptor(String localName, Class<?> binding, int srid) {
        super(localName, binding);
        this.srid = srid;
    }

    public int getSrid() {
        return srid;
    }
}
