/* Stand-in for Restlet 1.x's Representation (not served here): a body held in memory with its
 * media type. */
package org.restlet.resource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.restlet.data.MediaType;

public class Representation {

    private final byte[] content;
    private final MediaType mediaType;

    public Representation(byte[] content, MediaType mediaType) {
        this.content = content;
        this.mediaType = mediaType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public InputStream getStream() {
        return new ByteArrayInputStream(content);
    }

    public String getText() {
        return new String(content, StandardCharsets.UTF_8);
    }

    public byte[] getContent() {
        return content;
    }
}
