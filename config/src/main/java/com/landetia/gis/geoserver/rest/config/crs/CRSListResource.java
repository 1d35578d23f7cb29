/*
 * Serves the user projection list over REST. GET reads epsg.properties from the data directory
 * into a name-to-WKT map and returns it as a JAXB CrsList. POST and PUT parse a CrsList body into
 * such a map, and DELETE builds a map of blank values from a comma-separated name list. Each write
 * then runs under the server write lock in a fixed order: update the properties file, update the
 * workspace's WMS SRS list, then reset GeoServer. The object factory and the single supported
 * format are built once, lazily, and shared by all instances.
 */
package com.landetia.gis.geoserver.rest.config.crs;

import com.landetia.gis.geoserver.rest.schema.crs.Crs;
import com.landetia.gis.geoserver.rest.schema.crs.CrsFormats;
import com.landetia.gis.geoserver.rest.schema.crs.CrsList;
import com.landetia.gis.geoserver.rest.schema.crs.CrsTypes;
import com.landetia.gis.geoserver.rest.schema.crs.ObjectFactory;
import com.landetia.gis.geoserver.rest.util.JAXBFormat;
import com.landetia.gis.geoserver.rest.util.LockUtils;
import com.landetia.gis.geoserver.rest.util.ServerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.geoserver.catalog.WorkspaceInfo;
import org.geoserver.config.GeoServer;
import org.geoserver.rest.AbstractResource;
import org.geoserver.rest.RestletException;
import org.geoserver.rest.format.DataFormat;
import org.geotools.util.logging.Logging;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;

public class CRSListResource extends AbstractResource {

    private static final Logger LOGGER = Logging.getLogger(CRSListResource.class);
    private static final String NAME_ATTRIBUTE = "names";
    private static final String WORKSPACE_ATTRIBUTE = "workspace";
    private static final Pattern COMMA_PATTERN = Pattern.compile(",");

    private final GeoServer geoServer;
    private final boolean isForceReload;
    /**
     * Shared by all instances and null until checkObjects runs; its non-null value is the sign
     * that supportedFormats is ready too.
     */
    private static volatile ObjectFactory objectFactory = null;    
    /**
     * Holds one JAXB format bound to CrsList, so every request and response body is read or
     * written as a CrsList.
     */
    private static List<DataFormat> supportedFormats = null;

    /**
     *
     * Constructor.
     *
     * @param request
     * @param response
     * @param geoServer
     * @param isForceReload
     *
     * @throws JAXBException
     */
    public CRSListResource(Request request,
            Response response,
            GeoServer geoServer,
            boolean isForceReload) throws JAXBException {
        super(null, request, response);
        this.geoServer = geoServer;
        this.isForceReload = isForceReload;
    }

    /*
     *
     * Initializes the object factory.
     *
     */
    private static void checkObjects() {
        // Once the factory is set, callers skip the lock entirely; the second check inside the
        // lock stops two threads that both saw null from building it twice.
        if (null == objectFactory) {
            synchronized (CRSListResource.class) {
                if (null == objectFactory) {
                    ObjectFactory tempObjectFactory = new ObjectFactory();
                    JAXBFormat format = new JAXBFormat(CrsList.class);
                    List<DataFormat> tempSupportedFormats = new ArrayList<>();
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
            checkObjects();
            DataFormat dataFormat = getFormatGet();
            Map<String, String> data = new HashMap<>();
            // The map starts empty and is filled straight from epsg.properties, so a data
            // directory without that file yields an empty CrsList.
            CRSListUtils.loadCRSPropertiesFile(this.geoServer.getCatalog(), data, false);
            CrsList crsList = objectFactory.createCrsList();
            // Every entry is tagged as EPSG and WKT; for example, a file line "3003=PROJCS[...]"
            // becomes a Crs named "3003" with that WKT as its value.
            CRSListResource.exportCRSList(data, crsList, CrsTypes.EPSG, CrsFormats.WKT);
            JAXBElement<CrsList> output = objectFactory.createCrsList(crsList);
            this.getResponse().setEntity(dataFormat.toRepresentation(output));
        } catch (RestletException exx) {
            throw exx;
        } catch (Throwable exx) {
            throw new RestletException("Can't get CRS list (" + exx.getMessage() + ").", Status.SERVER_ERROR_INTERNAL, exx);
        }
    }

    @Override
    public void handleDelete() {
        try {
            String workspaceName = this.getAttribute(CRSListResource.WORKSPACE_ATTRIBUTE);
            // The workspace is resolved before anything is written, so if this lookup throws,
            // neither the file nor the WMS list has changed.
            WorkspaceInfo workspaceInfo = ServerUtils.getWorkspaceInfo(this.geoServer.getCatalog(), workspaceName, true);
            checkObjects();
            String input = this.getAttribute(CRSListResource.NAME_ATTRIBUTE);
            if (null != input && !input.isEmpty()) {
                Map<String, String> data = new HashMap<>();
                // Each comma-separated name maps to an empty value, which saveCRSPropertiesFile
                // treats as a removal. For example, "EPSG:3003, 900913" gives keys "EPSG:3003" and
                // "900913": the file loses 3003 and 900913, and the WMS list loses EPSG:3003 and
                // EPSG:900913.
                for (String item : CRSListResource.COMMA_PATTERN.split(input)) {
                    data.put(item.trim(), "");
                }
                LockUtils.tryLockServerWrite(true);
                try {
                    // Merge mode is required here, since only merging loads the existing entries
                    // from which the blank-valued keys are removed.
                    CRSListUtils.saveCRSPropertiesFile(this.geoServer.getCatalog(), data, true);
                    CRSListUtils.clearLimitedWMSSRS(this.geoServer, workspaceInfo, data.keySet());
                    ServerUtils.reset(this.geoServer, this.isForceReload);
                } finally {
                    LockUtils.unlockServerWrite();
                }
            }
        } catch (RestletException exx) {
            throw exx;
        } catch (Throwable exx) {
            throw new RestletException("Can't delete CRS list (" + exx.getMessage() + ").", Status.SERVER_ERROR_INTERNAL, exx);
        }
    }

    @Override
    public void handlePost() {
        // POST merges the posted entries into the existing file and WMS list; PUT replaces both
        // with just the posted entries.
        this.handlePostOrPut(true);
    }

    @Override
    public void handlePut() {
        this.handlePostOrPut(false);
    }

    private void handlePostOrPut(boolean isToMerge) {
        try {
            String workspaceName = this.getAttribute(CRSListResource.WORKSPACE_ATTRIBUTE);
            WorkspaceInfo workspaceInfo = ServerUtils.getWorkspaceInfo(this.geoServer.getCatalog(), workspaceName, true);
            checkObjects();
            DataFormat dataFormat = this.getFormatPostOrPut();
            // The body is parsed by the JAXB format; a root element that is not a CrsList fails at
            // the cast below and is reported as a 500.
            JAXBElement<?> element = (JAXBElement<?>) dataFormat.toObject(this.getRequest().getEntity());
            CrsList input = (CrsList) element.getValue();
            Map<String, String> data = new HashMap<>();
            // Entries with no type or format are accepted as EPSG/WKT, while entries with any
            // other type or format are dropped.
            CRSListResource.importCRSList(input, data, false, CrsTypes.EPSG, CrsFormats.WKT, true);
            LockUtils.tryLockServerWrite(true);
            try {
                CRSListUtils.saveCRSPropertiesFile(this.geoServer.getCatalog(), data, isToMerge);
                // The stored names are the keys, and setLimitedWMSSRS adds the "EPSG:" prefix
                // where it is missing.
                CRSListUtils.setLimitedWMSSRS(this.geoServer, workspaceInfo, data.keySet(), isToMerge);
                ServerUtils.reset(this.geoServer, this.isForceReload);
            } finally {
                LockUtils.unlockServerWrite();
            }
        } catch (RestletException exx) {
            throw exx;
        } catch (Throwable exx) {
            throw new RestletException("Can't post/put CRS list (" + exx.getMessage() + ").", Status.SERVER_ERROR_INTERNAL, exx);
        }
    }

    /**
     * GET, DELETE, POST and PUT are all enabled for this resource.
     */
    @Override
    public boolean allowGet() {
        return true;
    }

    @Override
    public boolean allowDelete() {
        return true;
    }

    @Override
    public boolean allowPost() {
        return true;
    }

    @Override
    public boolean allowPut() {
        return true;
    }

    @Override
    protected List<DataFormat> createSupportedFormats(Request request, Response response) {
        // Ensures the format list is built whichever entry point asks for it first.
        checkObjects();
        return supportedFormats;
    }

    /*
     *
     * Transfers data from a CrsList to a Map.
     *
     * @param input input
     * @param output output
     * @param isClearFirst true means clear the output first
     * @param crsType type of crs
     * @param crsFormat format of crs
     * @param isNullOk true means accept entries with a missing type or format
     *
     * @return true means there was something to import
     *
     */
    public static boolean importCRSList(CrsList input, Map<String, String> output, boolean isClearFirst, CrsTypes crsType, CrsFormats crsFormat, boolean isNullOk) {
        // Returns true whenever the CrsList has at least one entry, even if every entry is then
        // filtered out.
        if (null == input || null == output) {
            throw new IllegalArgumentException("missing input or output");
        }
        if (isClearFirst) {
            output.clear();
        }
        boolean result = false;
        List<Crs> curr = input.getCrs();
        if (!curr.isEmpty()) {
            result = true;
            for (Crs item : curr) {
                // An entry passes when its type equals crsType, or when its type is null and
                // isNullOk is true; the format check below follows the same rule.
                if ((null == item.getType() && isNullOk) || (null != item.getType() && item.getType() == crsType)) {
                    if ((null == item.getFormat() && isNullOk) || (null != item.getFormat() && item.getFormat() == crsFormat)) {
                        // Names and values are trimmed, and an entry left with a blank name or
                        // value is skipped; a later entry with the same name overwrites an earlier
                        // one.
                        String name = (null == item.getName()) ? ("") : (item.getName().trim());
                        String value = (null == item.getValue()) ? ("") : (item.getValue().trim());
                        if (!name.isEmpty() && !value.isEmpty()) {
                            output.put(name, value);
                        }
                    }
                }
            }
        }
        return result;
    }

    /*
     *
     * Transfers data from a Map to a CrsList.
     *
     * @param input input
     * @param output output
     * @param crsType type of crs
     * @param crsFormat format of crs
     *
     * @return true means there was something to export
     *
     */
    public static boolean exportCRSList(Map<String, String> input, CrsList output, CrsTypes crsType, CrsFormats crsFormat) {
        if (null == input || null == output) {
            throw new IllegalArgumentException("missing input or output");
        }
        boolean result = false;
        if (!input.isEmpty()) {
            result = true;
            // Entries already in output are collected first, then input entries override those
            // with the same name. For example, existing {3003→A} plus input {3003→B, 4326→C} gives
            // {3003→B, 4326→C}. Output order follows HashMap iteration, not input order.
            List<Crs> curr = output.getCrs();
            Map<String, String> next = new HashMap<>();
            for (Crs item : curr) {
                String name = (null == item.getName()) ? ("") : (item.getName().trim());
                String value = (null == item.getValue()) ? ("") : (item.getValue().trim());
                if (!name.isEmpty() && !value.isEmpty()) {
                    next.put(name, value);
                }
            }
            next.putAll(input);
            curr.clear();
            for (Map.Entry<String, String> item : next.entrySet()) {
                // Input entries get the same trim and blank filtering that the existing entries
                // received.
                String name = item.getKey().trim();
                String value = item.getValue().trim();
                if (!name.isEmpty() && !value.isEmpty()) {
                    // objectFactory must already be set by checkObjects, which every handler in
                    // this class calls first.
                    Crs crs = objectFactory.createCrs();
                    crs.setName(name);
                    crs.setType(crsType);
                    crs.setFormat(crsFormat);
                    crs.setValue(value);
                    curr.add(crs);
                }
            }
        }
        return result;
    }

}
