/* Stand-in for GeoServer's Restlet AbstractResource (not served here): the request's attributes and
 * the choice of a data format among the ones the resource supports. */
package org.geoserver.rest;

import java.util.List;

import org.geoserver.rest.format.DataFormat;
import org.geoserver.rest.util.RESTUtils;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Resource;

public abstract class AbstractResource extends Resource {

    private List<DataFormat> supportedFormats;

    protected AbstractResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    protected abstract List<DataFormat> createSupportedFormats(Request request, Response response);

    public String getAttribute(String name) {
        return RESTUtils.getAttribute(getRequest(), name);
    }

    /** The format named by the route's {format} extension, else the first one supported. */
    protected DataFormat getFormatGet() {
        String extension = getAttribute("format");
        return findFormat(null == extension ? null : "/" + extension.toLowerCase());
    }

    /** The format of the body's media type, else the first one supported. */
    protected DataFormat getFormatPostOrPut() {
        return findFormat(getRequest().getEntity().getMediaType().getName());
    }

    private DataFormat findFormat(String nameEnd) {
        if (null == supportedFormats) {
            supportedFormats = createSupportedFormats(getRequest(), getResponse());
        }
        for (DataFormat item : supportedFormats) {
            if (null != nameEnd && item.getMediaType().getName().endsWith(nameEnd)) {
                return item;
            }
        }
        return supportedFormats.get(0);
    }
}
