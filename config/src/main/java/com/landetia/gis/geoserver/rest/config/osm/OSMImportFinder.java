package com.landetia.gis.geoserver.rest.config.osm;

import com.landetia.gis.geoserver.rest.config.data.DataFormats;
import com.landetia.gis.geoserver.rest.config.data.DataTypes;

import org.geoserver.catalog.Catalog;
import org.geoserver.rest.RestletException;
import org.geoserver.rest.util.RESTUtils;
import org.restlet.Finder;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Resource;

/**
 * Finder to upload OSM-data to datastore.
 */
public class OSMImportFinder extends Finder {
    /** The source type attribute */
    public static final String SOURCE_ATTRIBUTE = "source";

    /** The format type attribute */
    public static final String FORMAT_ATTRIBUTE = "format";


    /** The catalog providing data sources. */
    private final Catalog catalog;

    /**
     * Create finder for data import by source & format.
     * @param catalog the catalog to provide data sources.
     */
    public OSMImportFinder(Catalog catalog) {
        this.catalog = catalog;
    }

    @Override
    public Resource findTarget(Request request, Response response) {
        // RestletExceptions are rethrown unchanged so the 400 below keeps its status. Anything
        // else becomes a 500 carrying the original message.
        try {
            // Resolve the source-type & format.
            DataTypes dataType = DataTypes.fromSourceName(RESTUtils.getAttribute(request, SOURCE_ATTRIBUTE));
            DataFormats dataFormat = DataFormats.fromFileExtension(RESTUtils.getAttribute(request, FORMAT_ATTRIBUTE));

            // A null type or format from either lookup is reported as a client error (400), not a
            // server error.
            if ((null == dataType) || (null == dataFormat)) {
                throw new RestletException("Can't import OSM data (missing format/datastore).", Status.CLIENT_ERROR_BAD_REQUEST);
            }
            
            // Create the resource.
            try {
                // Any failure while constructing the resource is reported as 500.
                return new OSMImportResource(request, response, dataType, dataFormat, catalog);
            }
            catch (Throwable ex) {
                throw new RestletException("Can't import OSM data (" + ex.getMessage() + ").", Status.SERVER_ERROR_INTERNAL, ex);
            }
        }
        catch (RestletException ex) {
            // Pass through the Rest-Exception.
            throw ex;
        }
        catch (Throwable ex) {
            // General errors.
            throw new RestletException("Can't import OSM data (" + ex.getMessage() + ").", Status.SERVER_ERROR_INTERNAL, ex);
        }
    }
}
