package com.landetia.gis.geoserver.rest.config.osm;

import com.landetia.gis.geoserver.rest.config.data.DataFormats;
import com.landetia.gis.geoserver.rest.config.data.DataTypes;
import com.landetia.gis.geoserver.rest.schema.osm.GeoEtl;
import com.landetia.gis.geoserver.rest.util.DBUtils;
import com.landetia.gis.geoserver.rest.util.ServerUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.geoserver.catalog.Catalog;
import org.geoserver.catalog.WorkspaceInfo;
import org.geoserver.rest.RestletException;
import org.geoserver.rest.util.RESTUtils;
import org.geotools.data.DataStore;
import org.geotools.util.logging.Logging;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Resource;

/**
 * Resource to upload OSM-data to datastore.
 */
public class OSMImportResource extends Resource {
    /** The data logger for this package-class. */
    private static final Logger LOGGER = Logging.getLogger(OSMImportResource.class);


    /** The workspace name. */
    public static final String WORKSPACE_ATTRIBUTE = "workspace";

    /** The datastore name. */
    public static final String DATASTORE_ATTRIBUTE = "datastore";

    /** The catalog providing data sources. */
    private final Catalog catalog;

    /** The data-type of the source. */
    private final DataTypes dataType;

    /** The data-format of the source. */
    private final DataFormats dataFormat;

    /**
     * Create resource for data import to Geoserver.
     * @param request the request.
     * @param response the response.
     * @param dataType the data-type.
     * @param dataFormat the data-format.
     * @param catalog the catalog to provide data sources.
     */
    public OSMImportResource(
        Request request,
        Response response,
        DataTypes dataType,
        DataFormats dataFormat,
        Catalog catalog
    ) {
        super(null, request, response);
        this.dataType = dataType;
        this.dataFormat = dataFormat;

        // Specify the data-access.
        this.catalog = catalog;
    }

    /**
     * GET is refused; only POST and PUT are handled.
     */
    @Override
    public boolean allowGet() {
        // Downloading not supported.
        return false;
    }

    @Override
    public boolean allowPost() {
        // Uploading supported.
        return true;
    }

    @Override
    public boolean allowPut() {
        // Uploading supported.
        return true;
    }


    //
    // POST/PUT management to add to data-store.
    //
    @Override
    public void handlePost() {
        // POST merges into existing data; PUT calls with isToMerge false.
        handlePutOrPost(true);
    }

    @Override
    public void handlePut() {
        handlePutOrPost(false);
    }

    /**
     * Handle content put/post of an file(s) and import it to the datastore.
     * @param isToMerge true if data is merged to existing.
     * @return true if put/post passed.
     */
    public boolean handlePutOrPost(boolean isToMerge) {
        // Process the received query.
        boolean result = false;
        // Both start null so the finally disposes only the stores actually obtained.
        Map<String, DataStore> inputDataStores = null;
        DataStore outputDataStore = null;

        try {
            // Get the target workspace.
            String workspaceName = RESTUtils.getAttribute(getRequest(), WORKSPACE_ATTRIBUTE);
            // Later steps use workspaceInfo.getName() instead of the raw request attribute.
            WorkspaceInfo workspaceInfo = ServerUtils.getWorkspaceInfo(catalog, workspaceName, true);

            // Get the target data-store.
            String datastoreName = RESTUtils.getAttribute(getRequest(), DATASTORE_ATTRIBUTE);
            // The output store and the master-def are obtained before the upload is written into
            // the uploads directory. If either fails, nothing has been stored yet.
            outputDataStore = DBUtils.getDBDataStore(getRequest(), workspaceInfo.getName(), datastoreName);

            // Fetch the geo-etl-definition.
            GeoEtl geoEtl = GeoEtlUtils.loadGeoEtlFile(catalog, workspaceInfo.getName(), datastoreName);

            // Create the geo-etl-driver.
            Map<String, GeoEtlUtils.SourceMapping> sourceMappings = new HashMap<>();
            // Built into a fresh map without clearing, so the returned change flag is not needed.
            GeoEtlUtils.createSourceMappings(geoEtl, sourceMappings, false);

            // Resolve the uploads-directory
            File uploadsDirectory = OSMImportUtils.getUploadsDirectory(
                catalog,
                workspaceInfo.getName(),
                datastoreName
            );
            
            // Get the uploaded file(s).
            dataType.getFileFromRequest(
                getRequest(),
                uploadsDirectory,
                datastoreName,
                dataFormat.fileExtension()
            );

            // Create the input data-stores from the directory content.
            inputDataStores = new HashMap<>();
            OSMImportUtils.createDataStoresFromDirectory(
                uploadsDirectory,
                dataFormat,
                inputDataStores,
                false
            );

            // Import the data.
            OSMImportUtils.importDataStores(
                workspaceInfo.getName(),
                datastoreName, 
                inputDataStores, 
                outputDataStore,
                sourceMappings,
                isToMerge
            );

            // Succeeded to put to datastore.
            getResponse().setStatus(Status.SUCCESS_ACCEPTED);
            // Every failure path throws, so this method only ever returns true.
            result = true;
        }
        catch (RestletException ex) {
            // Pass through the specific Rest-error.
            throw ex;
        }
        catch (Throwable ex) {
            // Other failures become 500 with the cause's message. RestletExceptions above keep
            // their own status.
            throw new RestletException("Can't put/post OSM data (" + ex.getMessage() + ").", Status.SERVER_ERROR_INTERNAL, ex);
        }
        finally {
            // Data stores.
            if (null != inputDataStores) {
                // Each dispose is guarded on its own, so one failing store does not stop the
                // others or the output store from being released.
                for (DataStore item : inputDataStores.values()) {
                    try {
                        item.dispose();
                    }
                    catch (Throwable ex) {
                        // Ignoring release-failure.
                    }
                }
            }
            // This method obtained the output store, so it disposes it on every path.
            if (null != outputDataStore) {
                try {
                    outputDataStore.dispose();
                }
                catch (Throwable ex) {
                    // Ignoring release-failure.
                }
            }
        }
        // Report the status.
        return result;
    }
}
