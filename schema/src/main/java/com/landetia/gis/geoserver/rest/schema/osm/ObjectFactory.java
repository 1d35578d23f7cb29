package com.landetia.gis.geoserver.rest.schema.osm;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the
 * com.landetia.gis.geoserver.rest.schema.osm package.
 *
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces.
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _GeoEtl_QNAME = new QName("", "geoEtl");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.landetia.gis.geoserver.rest.schema.osm
     *
     */
    public ObjectFactory() {
    }

    /**
     * Creates a Source object.
     *
     */
    public Source createSource() {
        return new Source();
    }

    /**
     * Creates a GeoEtl object.
     *
     */
    public GeoEtl createGeoEtl() {
        return new GeoEtl();
    }
    
    /**
     * Creates a Fields object.
     *
     */
    public Fields createFields() {
        return new Fields();
    }
    
    /**
     * Creates a Extractions object.
     *
     */
    public Extractions createExtractions() {
        return new Extractions();
    }
    
    /**
     * Creates a Extraction object.
     *
     */
    public Extraction createExtraction() {
        return new Extraction();
    }
    
    /**
     * Creates a GeoEtl object wrapped in a JAXBElement object.
     *
     */
    @XmlElementDecl(namespace = "", name = "geoEtl")
    public JAXBElement<GeoEtl> createGeoEtl(GeoEtl value) {
        // GeoEtl has no @XmlRootElement, so this wrapper supplies the root element name for
        // marshalling; the null scope declares it globally.
        return new JAXBElement<GeoEtl>(_GeoEtl_QNAME, GeoEtl.class, null, value);
    }

}
