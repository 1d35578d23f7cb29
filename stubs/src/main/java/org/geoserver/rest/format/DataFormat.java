/* Stand-in for GeoServer's Restlet DataFormat (not served here): turns objects into bodies and back. */
package org.geoserver.rest.format;

import org.restlet.data.MediaType;
import org.restlet.resource.Representation;

public abstract class DataFormat {

    private final MediaType mediaType;

    protected DataFormat(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public abstract Representation toRepresentation(Object object);

    public abstract Object toObject(Representation representation);
}
