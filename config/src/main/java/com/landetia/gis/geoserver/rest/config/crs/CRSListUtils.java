package com.landetia.gis.geoserver.rest.config.crs;

import com.landetia.gis.geoserver.rest.util.LockUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geoserver.catalog.Catalog;
import org.geoserver.catalog.WorkspaceInfo;
import org.geoserver.config.GeoServer;
import org.geoserver.config.GeoServerDataDirectory;
import org.geoserver.config.ServiceInfo;
import org.geoserver.wms.WMSInfo;
import org.geotools.util.logging.Logging;

/**
 * Reads and writes user_projections/epsg.properties and keeps the WMS SRS list in step with it.
 * The public methods take the server lock; the Impl methods run under the lock their wrappers
 * hold.
 */
public final class CRSListUtils {

    private static final Logger LOGGER = Logging.getLogger(CRSListUtils.class);
    private static final String EPSG_PREFIX = "EPSG:";

    /*
     *
     * Constructor.
     *
     */
    private CRSListUtils() {
    }

    /*
     *
     * Sets the srs list of the limited services, such as WMS.
     *
     * @param geoServer GeoServer
     * @param workspaceInfo WorkspaceInfo
     * @param input srs list
     * @throws InterruptedException
     *
     */
    public static void setLimitedWMSSRS(GeoServer geoServer, WorkspaceInfo workspaceInfo, Set<String> input, boolean isToMerge) throws InterruptedException {
        LockUtils.tryLockServerWrite(true);
        try {
            CRSListUtils.setLimitedWMSSRSImpl(geoServer, workspaceInfo, input, isToMerge);
        } finally {
            LockUtils.unlockServerWrite();
        }
    }

    /*
     *
     * Sets the srs list of the limited services, such as WMS.
     *
     * @param geoServer GeoServer
     * @param input srs list
     *
     */
    private static void setLimitedWMSSRSImpl(GeoServer geoServer, WorkspaceInfo workspaceInfo, Set<String> input, boolean isToMerge) throws InterruptedException {
        if (null == geoServer || null == input) {
            throw new IllegalArgumentException("missing geoserver or input");
        }
        // When the workspace has no WMS service of its own, the global WMS service is the one
        // changed.
        WMSInfo serviceInfo = CRSListUtils.findServiceInfo(geoServer, workspaceInfo, WMSInfo.class, true);
        Set<String> data = null;
        if (isToMerge) {
            // Merge keeps the current SRS codes; replace starts from an empty set, so only the
            // input remains.
            data = new HashSet<>(serviceInfo.getSRS());
        } else {
            data = new HashSet<>();
        }
        for (String item : input) {
            String name = item;
            // File keys are bare codes while WMS codes carry the prefix, so "4326" becomes
            // "EPSG:4326" and "EPSG:4326" stays as is.
            if (!name.startsWith(CRSListUtils.EPSG_PREFIX)) {
                name = CRSListUtils.EPSG_PREFIX + name;
            }
            data.add(name);
        }
        // The new SRS list replaces the stored service's own list, so its other settings stay,
        // then the service is persisted with save.
        serviceInfo.getSRS().clear();
        serviceInfo.getSRS().addAll(data);
        geoServer.save(serviceInfo);
    }

    /*
     *
     * Clears the srs list of the limited services, such as WMS.
     *
     * @param geoServer GeoServer
     * @param workspaceInfo WorkspaceInfo
     * @param input srs list
     * @throws InterruptedException
     *
     */
    public static void clearLimitedWMSSRS(GeoServer geoServer, WorkspaceInfo workspaceInfo, Set<String> input) throws InterruptedException {
        LockUtils.tryLockServerWrite(true);
        try {
            CRSListUtils.clearLimitedWMSSRSImpl(geoServer, workspaceInfo, input);
        } finally {
            LockUtils.unlockServerWrite();
        }
    }

    /*
     *
     * Clears the srs list of the limited services, such as WMS.
     *
     * @param geoServer GeoServer
     * @param input srs list
     *
     */
    private static void clearLimitedWMSSRSImpl(GeoServer geoServer, WorkspaceInfo workspaceInfo, Set<String> input) throws InterruptedException {
        if (null == geoServer || null == input) {
            throw new IllegalArgumentException("missing geoserver or input");
        }
        WMSInfo serviceInfo = CRSListUtils.findServiceInfo(geoServer, workspaceInfo, WMSInfo.class, true);
        // Codes not in the list are ignored; only exact matches after prefixing are removed.
        Set<String> data = new HashSet<>(serviceInfo.getSRS());
        for (String item : input) {
            String name = item;
            if (!name.startsWith(CRSListUtils.EPSG_PREFIX)) {
                name = CRSListUtils.EPSG_PREFIX + name;
            }
            data.remove(name);
        }
        serviceInfo.getSRS().clear();
        serviceInfo.getSRS().addAll(data);
        geoServer.save(serviceInfo);
    }

    /*
     *
     * Finds out the service identified by workspaceInfo and clazz.
     *
     * @param geoServer GeoServer
     * @param workspaceInfo WorkspaceInfo
     * @param clazz class
     * @param isToThrow true means throw if not found
     *
     */
    public static <T extends ServiceInfo> T findServiceInfo(GeoServer geoServer, WorkspaceInfo workspaceInfo, Class<T> clazz, boolean isToThrow) {
        if (null == geoServer || null == workspaceInfo) {
            throw new IllegalArgumentException("missing geoserver");
        }
        // The workspace's own service is tried first, then the global one. Null is returned only
        // when isToThrow is false, and workspaceInfo must not be null.
        T result = geoServer.getService(workspaceInfo, clazz);
        if (null == result) {
            result = geoServer.getService(clazz);
            if (null == result && isToThrow) {
                throw new IllegalArgumentException("missing \"" + clazz.getSimpleName() + "\" service in workspace \"" + workspaceInfo.getName() + "\"");
            }
        }
        return result;
    }

    /*
     *
     * Saves a Map to epsg.properties.
     *
     * @param catalog Catalog
     * @param input input
     * @param isToMerge true means merge To the existing content of the file
     * @throws InterruptedException
     * @throws IOException
     *
     */
    public static void saveCRSPropertiesFile(Catalog catalog, Map<String, String> input, boolean isToMerge) throws InterruptedException, IOException {
        if (null == catalog || null == input) {
            throw new IllegalArgumentException("missing geoserver or input");
        }
        LockUtils.tryLockServerWrite(true);
        try {
            CRSListUtils.saveCRSPropertiesFileImpl(catalog, input, isToMerge);
        } finally {
            LockUtils.unlockServerWrite();
        }
    }

    /*
     *
     * Saves a Map to epsg.properties.
     *
     * @param catalog Catalog
     * @param input input
     * @param isToMerge true means merge To the existing content of the file
     * @throws IOException
     *
     */
    private static void saveCRSPropertiesFileImpl(Catalog catalog, Map<String, String> input, boolean isToMerge) throws IOException {
        if (null == catalog || null == input) {
            throw new IllegalArgumentException("missing geoserver or input");
        }
        // Merge starts from the current file contents. Otherwise the file is rewritten from the
        // input alone.
        Map<String, String> output = new HashMap<>();
        if (isToMerge) {
            CRSListUtils.loadCRSPropertiesFileImpl(catalog, output, false);
        }
        for (Map.Entry<String, String> item : input.entrySet()) {
            String key = item.getKey();
            // Keys are stored without the prefix, so "EPSG:4326" is saved as "4326".
            if (key.startsWith(CRSListUtils.EPSG_PREFIX)) {
                key = key.substring(CRSListUtils.EPSG_PREFIX.length());
            }
            // A blank value means delete the key; DELETE relies on this by passing empty values.
            if (item.getValue().trim().isEmpty()) {
                output.remove(key);
            } else {
                output.put(key, item.getValue());
            }
        }
        Properties data = new Properties();
        data.putAll(output);
        GeoServerDataDirectory dataDirectory = new GeoServerDataDirectory(catalog.getResourceLoader());
        File crsFile = dataDirectory.findFile("user_projections", "epsg.properties");
        if (null == crsFile) {
            crsFile = new File(catalog.getResourceLoader().findOrCreateDirectory("user_projections"), "epsg.properties");
        }
        // The data is written to a temp file in the same directory first. If store fails, the temp
        // file is removed and the exception leaves the old epsg.properties unchanged.
        File tempFile = File.createTempFile("epsg.properties", ".tmp", crsFile.getParentFile());
        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;
        boolean isStored = false;
        try {
            fileWriter = new FileWriter(tempFile);
            bufferedWriter = new BufferedWriter(fileWriter);
            data.store(bufferedWriter, "Written by " + CRSListUtils.class.getName() + ".");
            isStored = true;
        } finally {
            if (null != bufferedWriter) {
                try {
                    bufferedWriter.close();
                } catch (Throwable exx) {
                    CRSListUtils.LOGGER.log(Level.FINE, "Can't close buffered writer", exx);
                }
            }
            if (null != fileWriter) {
                try {
                    fileWriter.close();
                } catch (Throwable exx) {
                    CRSListUtils.LOGGER.log(Level.FINE, "Can't close file writer", exx);
                }
            }
            if (!isStored) {
                tempFile.delete();
            }
        }
        // The old file is removed so the temp file can be renamed into its place.
        if (crsFile.exists()) {
            crsFile.delete();
        }
        if (!tempFile.renameTo(crsFile)) {
            throw new IOException("Can't rename \"" + tempFile + "\" to \"" + crsFile + "\".");
        }
    }

    /*
     *
     * Loads epsg.properties into a Map
     *
     * @param catalog Catalog
     * @param target target
     * @param isClearFirst true means clear the target first
     *
     * @return true means there was something to load
     *
     * @throws InterruptedException
     * @throws IOException
     *
     */
    public static boolean loadCRSPropertiesFile(Catalog catalog, Map<String, String> target, boolean isClearFirst) throws InterruptedException, IOException {
        if (null == catalog || null == target) {
            throw new IllegalArgumentException("missing geoserver or target");
        }
        boolean result = false;
        // Uses the read lock. saveCRSPropertiesFileImpl calls loadCRSPropertiesFileImpl directly
        // because it already holds the write lock.
        LockUtils.tryLockServerRead(true);
        try {
            result = CRSListUtils.loadCRSPropertiesFileImpl(catalog, target, isClearFirst);
        } finally {
            LockUtils.unlockServerRead();
        }
        return result;
    }

    /*
     *
     * Loads epsg.properties into a Map
     *
     * @param catalog Catalog
     * @param target target
     * @param isClearFirst true means clear the target first
     *
     * @return true means there was something to load
     *
     * @throws IOException
     *
     */
    private static boolean loadCRSPropertiesFileImpl(Catalog catalog, Map<String, String> target, boolean isClearFirst) throws IOException {
        if (null == catalog || null == target) {
            throw new IllegalArgumentException("missing geoserver or target");
        }
        if (isClearFirst) {
            target.clear();
        }
        boolean result = false;
        Properties data = new Properties();
        GeoServerDataDirectory dataDirectory = new GeoServerDataDirectory(catalog.getResourceLoader());
        File crsFile = dataDirectory.findFile("user_projections", "epsg.properties");
        // A data directory without the file has nothing to load.
        if (null == crsFile) {
            return result;
        }
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileReader = new FileReader(crsFile);
            bufferedReader = new BufferedReader(fileReader);
            data.load(bufferedReader);
        } finally {
            if (null != bufferedReader) {
                try {
                    bufferedReader.close();
                } catch (Throwable exx) {
                    CRSListUtils.LOGGER.log(Level.FINE, "Can't close buffered reader", exx);
                }
            }
            if (null != fileReader) {
                try {
                    fileReader.close();
                } catch (Throwable exx) {
                    CRSListUtils.LOGGER.log(Level.FINE, "Can't close file reader", exx);
                }
            }
        }
        // An empty file returns false. Loaded keys overwrite target entries of the same name, and
        // keys stay without the "EPSG:" prefix.
        if (!data.isEmpty()) {
            result = true;
            for (Map.Entry item : data.entrySet()) {
                target.put(item.getKey().toString(), item.getValue().toString());
            }
        }
        return result;
    }

}
