/*
 * Creates a new CRSListResource for each incoming request and hands it the GeoServer and reload
 * flag given at construction. Any failure while creating it becomes a RestletException with an
 * internal server error status.
 */
package com.landetia.gis.geoserver.rest.config.crs;

import org.geoserver.config.GeoServer;
import org.geoserver.rest.RestletException;
import org.restlet.Finder;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Resource;

public class CRSListFinder extends Finder {

    private final GeoServer geoServer;
    private final boolean isForceReload;

    /**
     *
     * Constructor
     *
     * @param geoServer GeoServer
     * @param isForceReload true means always reload
     */
    protected CRSListFinder(GeoServer geoServer, boolean isForceReload) {
        this.geoServer = geoServer;
        this.isForceReload = isForceReload;
    }

    @Override
    public Resource findTarget(Request request, Response response) {
        try {
            return new CRSListResource(request, response, this.geoServer, this.isForceReload);
        } catch (RestletException exx) {
            throw exx;
        } catch (Throwable exx) {
            throw new RestletException("Can't manage CRS list (" + exx.getMessage() + ").", Status.SERVER_ERROR_INTERNAL, exx);
        }
    }

}
