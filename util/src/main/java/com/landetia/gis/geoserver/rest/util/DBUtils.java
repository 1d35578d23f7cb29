/*
 * Opens GeoTools data stores from REST request attributes, falling back to JVM system-property
 * defaults, and bulk-copies a feature collection into such a store. getDBDataStore builds the
 * connection parameter map, and checkDBDataStore uses it only to probe that a store can be opened.
 * importFeatureCollection prepares the target schema and can empty it first. It then maps source
 * attributes onto the stored schema with buildAttributeMapping and appends the features under one
 * transaction that is committed in batches. Store lookups hold the LockUtils data read lock for
 * the workspace and data store name, which also takes the file and server read locks.
 */
package com.landetia.gis.geoserver.rest.util;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geoserver.rest.util.RESTUtils;
import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFinder;
import org.geotools.data.DefaultTransaction;
import org.geotools.data.FeatureStore;
import org.geotools.data.FeatureWriter;
import org.geotools.data.Transaction;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.data.simple.SimpleFeatureStore;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.process.ProcessException;
import org.geotools.util.logging.Logging;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.filter.Filter;
import org.restlet.data.Request;

/**
 * GeoServer utility.
 *
 *
 */
public final class DBUtils {

    private static final Logger LOGGER = Logging.getLogger(DBUtils.class);

    /**
     * Keys of the GeoTools data store parameter map built in getDBDataStore; dbtype selects which
     * data store factory DataStoreFinder picks.
     */
    private static final String TYPE_KEY = "dbtype";
    private static final String HOST_KEY = "host";
    private static final String PORT_KEY = "port";
    private static final String DATABASE_KEY = "database";
    private static final String USER_KEY = "user";
    private static final String PASSWD_KEY = "passwd";

    /**
     * JVM system properties are read once at class load. Each value replaces the matching default
     * below for every request that does not supply its own attribute.
     */
    private static final String TYPE_PROPERTY = "gis.geoserver.rest.config.db_type";
    private static final String HOST_PROPERTY = "gis.geoserver.rest.config.db_host";
    private static final String PORT_PROPERTY = "gis.geoserver.rest.config.db_port";
    private static final String USER_PROPERTY = "gis.geoserver.rest.config.db_user";
    private static final String PASSWD_PROPERTY = "gis.geoserver.rest.config.db_passwd";

    private static final String IMPORT_TRANSACTION_SIZE_PROPERTY = "gis.geoserver.rest.config.transaction.size";

    /**
     * These forward references to defaults declared further down work only because those defaults
     * are compile-time constants, which Java inlines. If one became a non-constant expression, it
     * would read as null or 0 here.
     */
    private static final String TYPE_VALUE = System.getProperty(TYPE_PROPERTY, DBUtils.TYPE_DEFAULT_VALUE);
    private static final String HOST_VALUE = System.getProperty(HOST_PROPERTY, DBUtils.HOST_DEFAULT_VALUE);
    /**
     * A non-integer port property makes Integer.parseInt throw during class initialization, so the
     * class fails to load with ExceptionInInitializerError.
     */
    private static final int PORT_VALUE = Integer.parseInt(System.getProperty(PORT_PROPERTY, Integer.toString(DBUtils.PORT_DEFAULT_VALUE)));
    private static final String USER_VALUE = System.getProperty(USER_PROPERTY, DBUtils.USER_DEFAULT_VALUE);
    private static final String PASSWD_VALUE = System.getProperty(PASSWD_PROPERTY, DBUtils.PASSWD_DEFAULT_VALUE);

    /**
     * Number of features per committed batch in importFeatureCollection. It must not be 0, because
     * the loop takes txCtr modulo this value and a zero divisor throws ArithmeticException.
     */
    private static final long TRANSACTION_SIZE = Long.parseLong(System.getProperty(IMPORT_TRANSACTION_SIZE_PROPERTY, Long.toString(DBUtils.IMPORT_TRANSACTION_SIZE_DEFAULT_VALUE)));

    private static final String TYPE_DEFAULT_VALUE = "postgis";
    private static final String HOST_DEFAULT_VALUE = "localhost";
    private static final int PORT_DEFAULT_VALUE = 5432;
    private static final String USER_DEFAULT_VALUE = "postgres";
    private static final String PASSWD_DEFAULT_VALUE = "";

    private static final long IMPORT_TRANSACTION_SIZE_DEFAULT_VALUE = 1000;

    private DBUtils() {
    }

    /**
     * Probes whether a data store for datastoreName can be opened, disposes it at once, and
     * returns true on success. With isToThrow false, failures inside getDBDataStore, including its
     * lock timeouts, yield false; with isToThrow true they become an IllegalArgumentException. A
     * timeout of the outer lock still propagates as it is, since that lock is taken before the
     * try.
     */
    public static boolean checkDBDataStore(Request request, String workspaceName, String datastoreName, boolean isToThrow)
            throws InterruptedException {
        boolean result = false;
        // With isToThrow true the call either succeeds or throws, so its result needs no check.
        // Taking it before the try keeps the finally from unlocking a lock that was never
        // acquired. getDBDataStore takes the same read lock again, which works because the locks
        // are reentrant.
        LockUtils.tryLockDataRead(true, workspaceName, datastoreName);
        try {
            DataStore dataStore = null;
            try {
                dataStore = getDBDataStore(request, workspaceName, datastoreName);
                if (null == dataStore) {
                    // This throw lands in the catch below, so callers see it rewrapped as "invalid
                    // data store (invalid data store).".
                    if (isToThrow) throw new IllegalArgumentException("invalid data store");
                } else {
                    result = true;
                }
            } catch (Throwable ex) {
                if (isToThrow) throw new IllegalArgumentException("invalid data store (" + ex.getMessage() + ").", ex);
            } finally {
                if (null != dataStore) {
                    try {
                        // The store is only probed and never handed out, so it is disposed here.
                        // Dispose errors are ignored so they cannot replace the result or an
                        // exception already thrown.
                        dataStore.dispose();
                    } catch (Throwable innerEx) {
                    }
                }
            }
        } finally {
            LockUtils.unlockDataRead(workspaceName, datastoreName);
        }

        return result;
    }

    /**
     * Creates a new data store from the request attributes dbtype, dbhost, dbport, dbuser and
     * dbpasswd, each falling back to its system-property value. datastoreName is used as the
     * database name, and workspaceName only as part of the lock name. DataStoreFinder returns null
     * when no factory accepts the parameters. The lock covers only creation and is released before
     * return; the caller owns the returned store and must dispose it.
     */
    public static DataStore getDBDataStore(Request request, String workspaceName, String datastoreName)
            throws IOException, InterruptedException {
        LockUtils.tryLockDataRead(true, workspaceName, datastoreName);
        try {
            String type = RESTUtils.getAttribute(request, TYPE_KEY);
            type = null == type ? TYPE_VALUE : type;

            String host = RESTUtils.getAttribute(request, "dbhost");
            host = null == host ? HOST_VALUE : host;

            String port = RESTUtils.getAttribute(request, "dbport");
            port = null == port ? Integer.toString(PORT_VALUE) : port;

            String user = RESTUtils.getAttribute(request, "dbuser");
            user = null == user ? USER_VALUE : user;

            String passwd = RESTUtils.getAttribute(request, "dbpasswd");
            passwd = null == passwd ? PASSWD_VALUE : passwd;

            Map<String, Serializable> params = new HashMap<>();
            params.put(TYPE_KEY, type);
            params.put(HOST_KEY, host);
            // A non-numeric dbport attribute makes parseInt throw NumberFormatException here.
            params.put(PORT_KEY, Integer.parseInt(port));
            params.put(DATABASE_KEY, datastoreName);
            params.put(USER_KEY, user);
            params.put(PASSWD_KEY, passwd);

            return DataStoreFinder.getDataStore(params);
        } finally {
            LockUtils.unlockDataRead(workspaceName, datastoreName);
        }
    }

    /**
     * Copies featureCollection into dataStore and returns the schema as the store holds it, whose
     * name may differ from the one requested. A non-null featureName renames the incoming type
     * first. Unless isSchemaExistsOk is set, an existing schema of that name aborts the import,
     * and isDeleteFirst removes all existing features before writing. Target attributes without a
     * mapping keep the writer's defaults, and unmatched source attributes are dropped.
     */
    public static SimpleFeatureType importFeatureCollection(SimpleFeatureCollection featureCollection,
                                                            String featureName, DataStore dataStore, boolean isSchemaExistsOk, boolean isDeleteFirst)
            throws IOException, ProcessException {

        if (null == featureCollection || null == dataStore) {
            throw new IllegalArgumentException("missing input");
        }

        SimpleFeatureType currFeatureType = featureCollection.getSchema();
        if (null != featureName) {
            // The builder copies all descriptors and changes only the type name, so attribute
            // names still match the source features read later.
            SimpleFeatureTypeBuilder featureTypeBuilder = new SimpleFeatureTypeBuilder();
            featureTypeBuilder.init(currFeatureType);
            featureTypeBuilder.setName(featureName);
            currFeatureType = featureTypeBuilder.buildFeatureType();
        }
        try {
            // When the store reports a missing type by throwing IOException, control goes to the
            // catch that creates the schema. ProcessException is unchecked, so the rejection in
            // the else branch is not caught there and leaves the method.
            SimpleFeatureType prevFeatureType = dataStore.getSchema(currFeatureType.getTypeName());
            if (isSchemaExistsOk) {
                try {
                    // Creating a schema that already exists usually fails; that failure is
                    // ignored, so the existing schema is reused.
                    dataStore.createSchema(currFeatureType);
                } catch (IOException | UnsupportedOperationException writeEx) {
                    // Do nothing.
                }
            } else
                throw new ProcessException("feature schema \"" + prevFeatureType.getTypeName() + "\" exists");
        } catch (IOException noSchemaEx) {
            dataStore.createSchema(currFeatureType);
        }

        try {
            // Tries to bring an existing schema in line with the incoming type. Stores that cannot
            // alter schemata throw here, and the import continues with whatever schema is stored.
            dataStore.updateSchema(currFeatureType.getTypeName(), currFeatureType);
        } catch (IOException | UnsupportedOperationException updateEx) {
            // Do nothing (at least at this point).
        }

        // Sometimes feature schemata change names, so refresh.
        SimpleFeatureType nextFeatureType = null;
        try {
            nextFeatureType = dataStore.getSchema(currFeatureType.getTypeName());
        } catch (IOException noSchemaEx) {
            // Not found under this name; the upper-case name is tried next.
        }
        // Covers stores that upper-case type names on creation. An IOException from this second
        // lookup is not caught and ends the import.
        if (null == nextFeatureType) nextFeatureType = dataStore.getSchema(currFeatureType.getTypeName().toUpperCase());
        if (null == nextFeatureType)
            throw new ProcessException("feature schema \"" + currFeatureType.getTypeName() + "\" mismatch");

        // Removal runs in the feature store's own transaction, auto-commit by default, not in
        // outputTransaction. The deleted rows therefore stay deleted even if the import below
        // rolls back.
        if (isDeleteFirst) {
            SimpleFeatureSource featureSource = dataStore.getFeatureSource(nextFeatureType.getTypeName());
            if (!(featureSource instanceof FeatureStore))
                throw new IllegalArgumentException("read-only feature source \"" + nextFeatureType.getTypeName() + "\"");
            else
                ((SimpleFeatureStore) featureSource).removeFeatures(Filter.INCLUDE);
        }

        // Keys are source attribute names and values are target names; only these pairs are copied
        // for each feature.
        Map<String, String> fieldMappings = buildAttributeMapping(currFeatureType, nextFeatureType);
        try (SimpleFeatureIterator inputIterator = featureCollection.features()) {
            Transaction outputTransaction = new DefaultTransaction();
            try {
                // The append writer is closed by try-with-resources before the final commit, and
                // on failure before the rollback.
                try (FeatureWriter<SimpleFeatureType, SimpleFeature> outputFeatureWriter = dataStore.getFeatureWriterAppend(nextFeatureType.getTypeName(),
                                                                                                                            outputTransaction)) {
                    long txCtr = 0;
                    while (inputIterator.hasNext()) {
                        ++txCtr;
                        // txCtr is incremented before this test. With a size of 1000, the first
                        // commit comes just before the 1000th feature is written, covering 999
                        // features, and then after every further 1000. A commit keeps the
                        // transaction usable, and a later rollback undoes only writes made since
                        // the last commit.
                        if (0 == txCtr % TRANSACTION_SIZE) {
                                outputTransaction.commit();
                        }

                        SimpleFeature inputFeature = inputIterator.next();
                        // On an append writer, next returns a fresh feature to fill, and write
                        // then adds it.
                        SimpleFeature outputFeature = outputFeatureWriter.next();
                        for (Map.Entry<String, String> item : fieldMappings.entrySet()) {
                            outputFeature.setAttribute(item.getValue(), inputFeature.getAttribute(item.getKey()));
                        }
                        outputFeatureWriter.write();
                    }
                }
                outputTransaction.commit();
            } catch (Throwable ex) {
                try {
                    outputTransaction.rollback();
                } catch (Throwable rollbackEx) {
                    LOGGER.log(Level.WARNING, "Can't roll back transaction on previous error (previous error=" + ex.getMessage() +
                            ", rollback error=" + rollbackEx.getMessage() + ")", rollbackEx);
                }
                throw ex;
            } finally {
                // Closing releases the transaction's resources on both the success and failure
                // paths.
                outputTransaction.close();
            }
        }

        // Returning the re-read type gives callers the stored name, for example the upper-cased
        // one.
        return nextFeatureType;
    }

    /**
     * Maps each source attribute name to a target attribute name in three passes: exact,
     * case-insensitive, then prefix. Matched names are removed after each pass, so only the first
     * pass that finds a name maps it. Several source names may map to the same target. Names left
     * unmatched are logged as a warning and skipped during import.
     */
    public static Map<String, String> buildAttributeMapping(SimpleFeatureType sourceType, SimpleFeatureType targetType) {
        Set<String> sourceNames = new HashSet<>();
        for (AttributeDescriptor sd : sourceType.getAttributeDescriptors()) {
            sourceNames.add(sd.getLocalName());
        }

        Map<String, String> result = new HashMap<>();
        String name = null;

        // Exact matches first.
        for (Iterator<String> iNames = sourceNames.iterator(); iNames.hasNext();) {
            name = iNames.next();
            if (null != targetType.getDescriptor(name)) {
                result.put(name, name);
            }
        }
        sourceNames.removeAll(result.keySet());

        // Case-insensitive matches next.
        for (Iterator<String> iNames = sourceNames.iterator(); iNames.hasNext();) {
            name = iNames.next();
            for (AttributeDescriptor td : targetType.getAttributeDescriptors()) {
                if (td.getLocalName().equalsIgnoreCase(name)) {
                    result.put(name, td.getLocalName());
                    break;
                }
            }

        }
        sourceNames.removeAll(result.keySet());

        // Prefix matches next:
        for (Iterator<String> iNames = sourceNames.iterator(); iNames.hasNext();) {
            name = iNames.next();
            String loName = name.toLowerCase();
            for (AttributeDescriptor td : targetType.getAttributeDescriptors()) {
                String tdName = td.getLocalName().toLowerCase();
                if (loName.startsWith(tdName)) {
                    result.put(name, td.getLocalName());
                    break;
                }
            }
        }
        sourceNames.removeAll(result.keySet());

        // Handle the case of the geometry field.
        if (null != targetType.getGeometryDescriptor() && "the_geom".equals(targetType.getGeometryDescriptor().getLocalName()) &&
                null != sourceType.getGeometryDescriptor() &&
                !"the_geom".equalsIgnoreCase(sourceType.getGeometryDescriptor().getLocalName())) {
            result.put(sourceType.getGeometryDescriptor().getLocalName(), "the_geom");
        }

        if (!sourceNames.isEmpty()) {
            LOGGER.warning("attribute mismatch: " + sourceNames + " for type: " + targetType);
        }

        return result;
    }

}
