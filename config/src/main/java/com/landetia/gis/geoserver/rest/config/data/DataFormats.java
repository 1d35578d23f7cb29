package com.landetia.gis.geoserver.rest.config.data;

import com.landetia.gis.geoserver.rest.util.LockUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFactorySpi;
import org.geotools.data.property.PropertyDataStoreFactory;
import org.geotools.data.shapefile.ShapefileDataStoreFactory;

/**
 * Enum for different supported data formats.
 */
public enum DataFormats {

    SHAPEFILE("shp", ShapefileDataStoreFactory.class),
    PROPERTIES("properties", PropertyDataStoreFactory.class);

    public static final String URL_PARAM_KEY = "url";

    public static final String DIRECTORY_PARAM_KEY = "directory";

    /**
     * Built on first lookup, not at class load. It is volatile so a thread that skips the lock
     * below still sees a fully filled map.
     */
    private static volatile Map<String, DataFormats> formatsByFileExtension = null;

    private final String fileExtension;

    private final Class<? extends DataStoreFactorySpi> storeFactoryClass;

    private DataFormats(String fileExtension,
                        Class<? extends DataStoreFactorySpi> storeFactoryClass) {

        this.fileExtension = fileExtension;
        this.storeFactoryClass = storeFactoryClass;
    }

    /**
     * Get supported file extension.
     * @return string containing supported file extension (without dot)
     */
    public String fileExtension() {

        return fileExtension;
    }

    /**
     * Get factory class associated with this data format.
     * @return factory class associated with this data format
     */
    public Class<? extends DataStoreFactorySpi> storeFactoryClass() {

        return storeFactoryClass;
    }

    /**
     * Get data store from file.
     * @param inputFile input file
     * @return open, valid data store
     * @throws IOException if any exception occurs
     */
    public DataStore getDataStoreFromFile(File inputFile)
        throws IOException, IllegalAccessException, InstantiationException, InterruptedException {

        DataStore result = null;

        // The lock is keyed by the absolute path, and the finally block always releases it, even
        // when the factory or the store creation throws.
        LockUtils.tryLockFileRead(true, inputFile.getAbsolutePath());
        try {
            // prepare map of parameters
            Map<String, Serializable> params = new HashMap<String, Serializable>();
            // Both the url and directory keys go into one map, so the same code serves every
            // format's factory class.
            params.put(URL_PARAM_KEY, inputFile.toURI().toURL());
            // Precondition: inputFile needs a parent path. For a bare relative name
            // getParentFile() returns null and this line throws.
            params.put(DIRECTORY_PARAM_KEY, inputFile.getParentFile().getAbsolutePath());

            // parameters ok, can create factory
            DataStoreFactorySpi storeFactory = storeFactoryClass.newInstance();

            // get data store (do not check params validity, do not create db file)
            result = storeFactory.createDataStore(params);
        }
        finally {
            LockUtils.unlockFileRead(inputFile.getAbsolutePath());
        }

        return result;
    }

    /**
     * Ensure that data format is initialized.
     */
    private static void checkObjects() {

        if (null == formatsByFileExtension) {
            synchronized (DataFormats.class) {
                // Second check under the lock, so only one thread builds the map when several see
                // null at once.
                if (null == formatsByFileExtension) {
                    Map<String, DataFormats> tempMap = new HashMap<String, DataFormats>();
                    for (DataFormats item : DataFormats.values()) {
                        tempMap.put(item.fileExtension(), item);
                    }
                    // Assigned only after every entry is added. The map is read-only from then on.
                    formatsByFileExtension = Collections.unmodifiableMap(tempMap);
                }
            }
        }
    }

    /**
     * Get data format corresponding to the file extension.
     * @param fileExtension input file extension
     * @return data format corresponding to the input file extension or NULL
     */
    public static DataFormats fromFileExtension(String fileExtension) {

        DataFormats result = null;

        // A null extension returns null without building the map. An unknown extension also
        // returns null.
        if (null != fileExtension) {
            checkObjects();
            // The input is lowercased, so "SHP" finds SHAPEFILE. This only works while every
            // declared extension is lowercase.
            result = formatsByFileExtension.get(fileExtension.toLowerCase());
        }

        return result;
    }
}
