/*
 * Reads and writes application/xml bodies for the GeoServer REST layer through JAXB. On the first
 * read or write, the JAXB context is built from the package of the given class, together with one
 * marshaller and one unmarshaller that all later calls share, each guarded by its own monitor.
 * Reading parses through a StAX reader with external entities and DTDs turned off before
 * unmarshalling.
 */
package com.landetia.gis.geoserver.rest.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.geoserver.rest.format.StreamDataFormat;
import org.geotools.util.logging.Logging;
import org.restlet.data.MediaType;

/**
 * XML format using JAXB for elements.
 * 
 * 
 */
public class JAXBFormat extends StreamDataFormat {

    private static final Logger LOGGER = Logging.getLogger(JAXBFormat.class);

    /**
     * Only the package of this class is used. JAXB builds the context from that package name, so
     * the package must hold an ObjectFactory or a jaxb.index listing the bound classes.
     */
    private final Class<?> jaxbClazz;

    /**
     * Volatile and null until checkJAXBObjects runs; it also serves as the flag that the two
     * fields below are ready.
     */
    private volatile JAXBContext jaxbContext = null;
    private Marshaller jaxbMarshaller = null;
    private Unmarshaller jaxbUnmarshaller = null;

    public JAXBFormat(Class<?> jaxbClazz) {
        super(MediaType.APPLICATION_XML);
        this.jaxbClazz = jaxbClazz;
    }

    /**
     * Double-checked lazy setup. A JAXBException leaves all three fields null, so the next call
     * tries again.
     */
    private void checkJAXBObjects() throws JAXBException {
        if (null == jaxbContext) {
            synchronized (this) {
                if (null == jaxbContext) {
                    JAXBContext tempJAXBContext = JAXBContext.newInstance(jaxbClazz.getPackage().getName());
                    Marshaller tempJAXBMarshaller = tempJAXBContext.createMarshaller();
                    Unmarshaller tempJAXBUnmarshaller = tempJAXBContext.createUnmarshaller();

                    jaxbMarshaller = tempJAXBMarshaller;
                    jaxbUnmarshaller = tempJAXBUnmarshaller;
                    // Set last: its volatile write makes both fields above visible to threads that
                    // skip the lock.
                    jaxbContext = tempJAXBContext;
                }
            }
        }
    }

    @Override
    protected Object read(InputStream in) throws IOException {
        Object result = null;

        try {
            checkJAXBObjects();
            // Parse without DTDs or external entities.
            XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            // The shared unmarshaller is not thread-safe, so one thread at a time uses it.
            synchronized (jaxbUnmarshaller) {
                // The result may be a JAXBElement wrapper rather than the bound object when the
                // root type lacks XmlRootElement.
                result = jaxbUnmarshaller.unmarshal(xmlInputFactory.createXMLStreamReader(in));
            }
        } catch (JAXBException | XMLStreamException ex) {
            // Both failure types surface as IOException, the only checked exception the overridden
            // methods declare.
            throw new IOException("Can't read object (" + ex.getMessage() + ").", ex);
        }
        return result;
    }

    @Override
    protected void write(Object o, OutputStream out) throws IOException {
        try {
            checkJAXBObjects();
            // The shared marshaller is not thread-safe, so one thread at a time uses it.
            synchronized (jaxbMarshaller) {
                jaxbMarshaller.marshal(o, out);
            }
        } catch (JAXBException ex) {
            throw new IOException("Can't write object (" + ex.getMessage() + ").", ex);
        }
    }

    /**
     * These getters return null until the first read or write, and they hand out the same
     * instances that read and write synchronize on.
     */
    public JAXBContext getJAXBContext() {
        return jaxbContext;
    }

    public Marshaller getJAXBMarshaller() {
        return jaxbMarshaller;
    }

    public Unmarshaller getJAXBUnmarshaller() {
        return jaxbUnmarshaller;
    }

}
