/*
 * Serves and stores the GeoEtl definition for one workspace and datastore, both taken from request
 * attributes. GET checks the workspace and database datastore, reads the master definition XML
 * from that datastore's GeoEtl directory and writes it out through the JAXB format. PUT parses the
 * request body through the same format and saves it with GeoEtlUtils. Both handlers lazily build
 * one shared object factory and format list through checkObjects. Both report any failure other
 * than a RestletException as an internal server error.
 */
package com.landetia.gis.geoserver.rest.config.osm;

import com.landetia.gis.geoserver.rest.schema.osm.GeoEtl;
import com.landetia.gis.geoserver.rest.schema.osm.ObjectFactory;
import com.landetia.gis.geoserver.rest.util.DBUtils;
import com.landetia.gis.geoserver.rest.util.JAXBFormat;
import com.landetia.gis.geoserver.rest.util.ServerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBElement;

import org.geoserver.catalog.Catalog;
import org.geoserver.catalog.WorkspaceInfo;
import org.geoserver.rest.AbstractResource;
import org.geoserver.rest.RestletException;
import org.geoserver.rest.format.DataFormat;
import org.geotools.util.logging.Logging;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;

public class GeoEtlResource extends AbstractResource {

    public static final String WORKSPACE_ATTRIBUTE = "workspace";
    
    public static final String DATASTORE_ATTRIBUTE = "datastore";
    
    private static final Logger LOGGER = Logging.getLogger(GeoEtlResource.class);
    
    private static final Pattern COMMA_PATTERN = Pattern.compile(",");
    
    /**
     * Stays null until checkObjects runs; once it is non-null, both shared objects are ready.
     */
    private static volatile ObjectFactory objectFactory = null;
    
    /**
     * Not volatile, so it is read safely only after objectFactory has been seen non-null, because
     * checkObjects writes this list first.
     */
    private static List<DataFormat> supportedFormats = null;
    
    private final Catalog catalog;

    public GeoEtlResource(Request request, Response response, Catalog catalog) {
        super(null, request, response);
        
        this.catalog = catalog;
    }

    /**
     * Ensure that object factory and supported formats are initialized.
     */
    private static void checkObjects() {
        // Double-checked locking: the outer test skips the lock once setup is done, and the inner
        // test keeps two threads that both saw null from building the objects twice.
        if (null == objectFactory) {
            synchronized (GeoEtlResource.class) {
                if (null == objectFactory) {
                    ObjectFactory tempObjectFactory = new ObjectFactory();
                    JAXBFormat format = new JAXBFormat(GeoEtl.class);

                    List<DataFormat> tempSupportedFormats = new ArrayList<DataFormat>();
                    tempSupportedFormats.add(format);

                    supportedFormats = Collections.unmodifiableList(tempSupportedFormats);
                    // Set last: its volatile write makes supportedFormats visible to threads that skip the lock.
                    objectFactory = tempObjectFactory;
                }
            }
        }
    }
    
    @Override
    public void handleGet() {
        try {
            String workspaceName = getAttribute (WORKSPACE_ATTRIBUTE);
            WorkspaceInfo workspaceInfo = ServerUtils.getWorkspaceInfo(catalog, workspaceName, true);
            
            String datastoreName = getAttribute (DATASTORE_ATTRIBUTE);
            DBUtils.checkDBDataStore (getRequest(), workspaceInfo.getName(), datastoreName, true);
            
            File dataDirectory = GeoEtlUtils.getGeoEtlDirectory(catalog, workspaceInfo.getName(), datastoreName);
            File dataFile = new File(dataDirectory, GeoEtlUtils.MASTER_DEF_XML_FILE_NAME);
            // A missing file, a directory with that name, or an unreadable file is reported as a
            // 400, since no definition is stored for this workspace and datastore.
            if (!dataFile.exists() || !dataFile.isFile() || !dataFile.canRead()) {
                throw new RestletException("Can't get GEO ETL data (not defined for workspace/datastore).", Status.CLIENT_ERROR_BAD_REQUEST);
            }
            
            GeoEtl data = GeoEtlUtils.loadGeoEtlFile(dataFile);
            
            // prepare and  return response
            checkObjects();
            DataFormat dataFormat = getFormatGet();
            // objectFactory is set by the checkObjects call above; without that call, a first GET
            // would throw NullPointerException here.
            JAXBElement<GeoEtl> output = objectFactory.createGeoEtl(data);
            getResponse().setEntity(dataFormat.toRepresentation(output));
        }
        catch(RestletException ex) {
            // A RestletException keeps its own status, such as the 400 above; any other Throwable
            // becomes a 500 with the cause attached.
            throw ex;
        }
        catch(Throwable ex) {
            throw new RestletException("Can't get GEO ETL data (" + ex.getMessage () + ").",
                                       Status.SERVER_ERROR_INTERNAL,
                                       ex);
        }
    }
    
    @Override
    public void handlePut() {
        try {
            String workspaceName = getAttribute (WORKSPACE_ATTRIBUTE);
            WorkspaceInfo workspaceInfo = ServerUtils.getWorkspaceInfo(catalog, workspaceName, true);
            String datastoreName = getAttribute (DATASTORE_ATTRIBUTE);
            DBUtils.checkDBDataStore (getRequest(), workspaceInfo.getName(), datastoreName, true);

            checkObjects();
            DataFormat dataFormat = getFormatPostOrPut();
            // The casts expect a JAXBElement wrapping a GeoEtl; a body of any other type fails a
            // cast and is reported as a 500 below.
            JAXBElement<?> element = (JAXBElement<?>)dataFormat.toObject(getRequest().getEntity());
            GeoEtl data = (GeoEtl)element.getValue();
            
            // save data
            GeoEtlUtils.saveGeoEtlFile(catalog, workspaceInfo.getName(), datastoreName, data);
        }
        catch(RestletException ex) {
            throw ex;
        }
        catch(Throwable ex) {
            throw new RestletException("Can't post/put GEO ETL data (" + ex.getMessage() + ").",
                                       Status.SERVER_ERROR_INTERNAL,
                                       ex);
        }
    }

    /**
     * Only GET and PUT are enabled for this resource.
     */
    @Override
    public boolean allowGet() {
        return true;
    }

    @Override
    public boolean allowPut() {
        return true;
    }

    @Override
    protected List<DataFormat> createSupportedFormats(Request request, Response response) {
        // This may be reached before either handler has called checkObjects, so it initializes the
        // shared list itself.
        checkObjects();
        return supportedFormats;
    }
}
