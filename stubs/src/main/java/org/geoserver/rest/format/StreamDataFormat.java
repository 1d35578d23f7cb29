/* Stand-in for GeoServer's Restlet StreamDataFormat (not served here): a DataFormat over streams. */
package org.geoserver.rest.format;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.geoserver.rest.RestletException;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.resource.Representation;

/**
 * Writes the whole body into a byte array before answering, unlike GeoServer's StreamDataFormat,
 * which writes it to the response as it goes.
 */
public abstract class StreamDataFormat extends DataFormat {

    protected StreamDataFormat(MediaType mediaType) {
        super(mediaType);
    }

    protected abstract Object read(InputStream in) throws IOException;

    protected abstract void write(Object object, OutputStream out) throws IOException;

    @Override
    public Representation toRepresentation(Object object) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            write(object, out);
        } catch (IOException ex) {
            throw new RestletException(ex.getMessage(), Status.SERVER_ERROR_INTERNAL, ex);
        }
        return new Representation(out.toByteArray(), getMediaType());
    }

    @Override
    public Object toObject(Representation representation) {
        try {
            return read(representation.getStream());
        } catch (IOException ex) {
            throw new RestletException(ex.getMessage(), Status.SERVER_ERROR_INTERNAL, ex);
        }
    }
}
