/*
 * Builds a new GeoEtlResource for each request this Finder routes, passing it the catalog given at
 * construction, and reports any failure while building it as an internal server error.
 */
package com.landetia.gis.geoserver.rest.config.osm;

import org.geoserver.catalog.Catalog;
import org.geoserver.rest.RestletException;
import org.restlet.Finder;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Resource;

/**
 * REST Finder for OSM GeoETL import configuration.
 */
public class GeoEtlFinder extends Finder {

    private final Catalog catalog;

    public GeoEtlFinder(Catalog catalog) {
        this.catalog = catalog;
    }

    @Override
    public Resource findTarget(Request request, Response response) {
        // The inner catch wraps every Throwable from the constructor, a RestletException included,
        // so the outer RestletException branch only passes that wrapped exception on unchanged.
        try {
            try {
                return new GeoEtlResource(request, response, catalog);
            }
            catch(Throwable ex) {
                throw new RestletException("Can't import OSM data (" + ex.getMessage () + ").",
                                           Status.SERVER_ERROR_INTERNAL,
                                           ex);
            }
        }
        catch(RestletException ex) {
            throw ex;
        }
        catch(Throwable ex) {
            throw new RestletException("Can't import OSM data (" + ex.getMessage () + ").",
                                       Status.SERVER_ERROR_INTERNAL,
                                       ex);
        }
    }
}
