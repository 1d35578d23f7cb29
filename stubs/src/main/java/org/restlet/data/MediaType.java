/* Stand-in for Restlet 1.x's MediaType (not served here): a media type by name, without parameters. */
package org.restlet.data;

import java.util.Locale;

public final class MediaType {

    public static final MediaType APPLICATION_XML = new MediaType("application/xml");
    public static final MediaType APPLICATION_ZIP = new MediaType("application/zip");

    private final String name;

    private MediaType(String name) {
        this.name = name;
    }

    /** The media type of a Content-Type header value; its parameters (charset...) are left out. */
    public static MediaType valueOf(String contentType) {
        return new MediaType(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT));
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MediaType && ((MediaType) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
