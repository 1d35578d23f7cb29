package com.landetia.gis.geoserver.rest.config.osm;

import com.landetia.gis.geoserver.rest.config.data.DataFormats;
import com.landetia.gis.geoserver.rest.config.osm.GeoEtlUtils.FeatureMapping;
import com.landetia.gis.geoserver.rest.config.osm.GeoEtlUtils.SourceMapping;
import com.landetia.gis.geoserver.rest.util.LockUtils;
import com.landetia.gis.geoserver.rest.util.StringUtils;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiLineString;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.geoserver.catalog.Catalog;
import org.geotools.data.DataStore;
import org.geotools.data.DefaultTransaction;
import org.geotools.data.FeatureStore;
import org.geotools.data.FeatureWriter;
import org.geotools.data.Transaction;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.data.simple.SimpleFeatureStore;
import org.geotools.filter.text.cql2.CQL;
import org.geotools.util.logging.Logging;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;

/**
 * OpenStreetMap (OSM) import utilities.
 *
 */
public final class OSMImportUtils {

	private static final String DEFAULT_IMPORT_TRANSACTION_SIZE_KEY = "gis.geoserver.rest.config.import.transaction.size";
	private static final String DEFAULT_IMPORT_TRANSACTION_SIZE_VALUE = "1000";
	public static final String UPLOADS_DIRECTORY_PART = "uploads";

	/**
	 * Read once at class load. It must be a positive whole number, as it is the divisor for the
	 * commit interval.
	 */
	private static final long TRANSACTION_SIZE = Long.parseLong(System.getProperty(DEFAULT_IMPORT_TRANSACTION_SIZE_KEY, DEFAULT_IMPORT_TRANSACTION_SIZE_VALUE));

	private static final Logger LOGGER = Logging.getLogger(OSMImportUtils.class);

	private OSMImportUtils() {
	}

	/**
	 * Create data stores from directory.
	 *
	 * @param directory source directory (input)
	 * @param dataFormat data format (input)
	 * @param target target to store to (output)
	 * @param isClearFirst true to clear target first (input)
	 * @return true if data store(s) found
	 * @throws IllegalAccessException if illegal access
	 * @throws IOException if I/O exception
	 * @throws InstantiationException if instantiation exception
	 * @throws InterruptedException if thread interrupted
	 */
	public static boolean createDataStoresFromDirectory(File directory, DataFormats dataFormat, Map<String, DataStore> target, boolean isClearFirst) throws IllegalAccessException, IOException, InstantiationException, InterruptedException {

		if (null == directory || null == dataFormat || null == target) {
			throw new IllegalArgumentException("missing input");
		}

		if (isClearFirst) {
			target.clear();
		}

		boolean result = false;

		// Unlock in the finally block uses the same absolute path as the key.
		LockUtils.tryLockFileRead(true, directory.getAbsolutePath());
		try {
			Collection<File> foundFiles = FileUtils.listFiles(directory, new String[]{dataFormat.fileExtension()}, true);
			if (null != foundFiles) {
				for (File item : foundFiles) {
					DataStore dataStore = dataFormat.getDataStoreFromFile(item);
					// The key is the base file name, trimmed and lower-cased, and must match the
					// source mapping keys. Files with the same base name in different
					// subdirectories overwrite each other, and the last one listed wins.
					target.put(FilenameUtils.removeExtension(item.getName()).trim().toLowerCase(), dataStore);
					result = true;

				}
			}
		} finally {
			LockUtils.unlockFileRead(directory.getAbsolutePath());
		}

		// False when no file matched. Without clearing, the target keeps any earlier entries.
		return result;
	}


	/**
	 * Get uploads directory.
	 * 
	 * Creates a new directory if does not exist.
	 *
	 * @param catalog Catalog (input)
	 * @param workspaceName workspace name (input)
	 * @param datastoreName datastore name (input)
	 * @return uploads directory
	 * @throws IOException if I/O exception
	 * @throws InterruptedException if thread interrupted
	 */
	public static File getUploadsDirectory(Catalog catalog, String workspaceName, String datastoreName) throws IOException, InterruptedException {
		if (null == catalog || null == datastoreName) {
			throw new IllegalArgumentException("missing input");
		}
		// Lock and unlock use the raw workspace name, even when it is null, so the two keys match.
		// The directory path uses "default" instead.
		LockUtils.tryLockFileRead(true, workspaceName, datastoreName);
		try {
			// A null workspace maps to a "default" directory.
			final String workspacePath = (null == workspaceName ? "default" : workspaceName.trim());
			return catalog.getResourceLoader().findOrCreateDirectory(OSMImportUtils.UPLOADS_DIRECTORY_PART, StringUtils.createSafeFileName(workspacePath, false),
					StringUtils.createSafeFileName(datastoreName.trim(), false));
		} finally {
			LockUtils.unlockFileRead(workspaceName, datastoreName);
		}
	}

	/**
	 * Import data stores using extract, transform, load (ETL) that is map data source to one or several output stores.
	 * 
	 * It is not specified what should be kept in output data store before import: Feature type may be dropped in output store
	 * or, alternatively, feature may be removed from type.
	 *
	 * @param workspaceName workspace name (input)
	 * @param datastoreName datastore name (input)
	 * @param inputDataStores input data store(s) (input)
	 * @param outputDataStore output data store (input)
	 * @param sourceMappings source mappings (input)
	 * @param isToMerge true to merge new data to the existing Geoserver store uploads
	 * @throws Throwable if I/O exception or illegal argument found.
	 */
	public static void importDataStores(String workspaceName, String datastoreName, Map<String, DataStore> inputDataStores, DataStore outputDataStore,
			Map<String, SourceMapping> sourceMappings, boolean isToMerge) throws Throwable {

		if (null == inputDataStores || null == outputDataStore || null == sourceMappings) {
			throw new IllegalArgumentException("missing input");
		}

		LockUtils.tryLockDataWrite(true, workspaceName, datastoreName);
		try {

			Set<String> foundOutputStores = new HashSet<>();

			for (Map.Entry<String, DataStore> inputEntry : inputDataStores.entrySet()) {
				// Input stores with no mapping for their key are skipped without error.
				SourceMapping sourceMapping = sourceMappings.get(inputEntry.getKey());
				if (null == sourceMapping) {
					continue;
				}
				for (Map.Entry<String, FeatureMapping> featureMappingsEntry : sourceMapping.getFeatureMappings().entrySet()) {
					final FeatureMapping featureMapping = featureMappingsEntry.getValue();
					SimpleFeatureSource featureSource = outputDataStore.getFeatureSource(featureMapping.getToStoreName());
					// This check runs before any clearing, so a read-only target fails before
					// anything is removed.
					if (!(featureSource instanceof FeatureStore)) {
						throw new IllegalArgumentException("read-only feature source \"" + featureMapping.getToStoreName() + "\"");
					}
					SimpleFeatureStore outputFeatureStore = (SimpleFeatureStore) featureSource;
					// The add succeeds only the first time a target store name is seen in this
					// call. A target shared by several sources is therefore cleared once, and
					// later sources do not erase earlier ones.
					if (foundOutputStores.add(featureMapping.getToStoreName()) && !isToMerge) {
						// Clear store before any import transactions. 
						outputFeatureStore.removeFeatures(Filter.INCLUDE);
					}
					DataStore inputDataStore = inputEntry.getValue();

					// Read all OSM feature types from input data store.
					for (String featureTypeItem : inputDataStore.getTypeNames()) {
						SimpleFeatureSource inputFeatureSource = inputDataStore.getFeatureSource(featureTypeItem);
						SimpleFeatureCollection inputFeatureCollection = null;
						// The same filter applies to every feature type of the input store.
						if (null == sourceMapping.getFilterText()) {
							inputFeatureCollection = inputFeatureSource.getFeatures();
						} else {
							inputFeatureCollection = inputFeatureSource.getFeatures(CQL.toFilter(sourceMapping.getFilterText()));
						}
						importFeatureSource(workspaceName, datastoreName, inputFeatureCollection, outputFeatureStore, featureMapping);
					}
				}
			}
		} finally {
			LockUtils.unlockDataWrite(workspaceName, datastoreName);
		}
	}

	/**
	 * Import input feature collection to output store using mapping.
	 *
	 * @param workspaceName workspace name (input)
	 * @param datastoreName datastore name (input)
	 * @param inputFeatureCollection input features (input)
	 * @param outputFeatureStore output data store (input)
	 * @param featureMapping feature mapping (input)
	 * @throws IOException if I/O exception
	 * @throws InterruptedException if thread interrupted
	 */
	private static void importFeatureSource(String workspaceName, String datastoreName, SimpleFeatureCollection inputFeatureCollection, SimpleFeatureStore outputFeatureStore,
			FeatureMapping featureMapping) throws IOException, InterruptedException {

		if (null == inputFeatureCollection || null == outputFeatureStore || null == featureMapping) {
			throw new IllegalArgumentException("missing input");
		}

		// The caller already holds this lock for the same workspace and datastore names.
		LockUtils.tryLockDataWrite(true, workspaceName, datastoreName);
		try {
			try (SimpleFeatureIterator inputIterator = inputFeatureCollection.features()) {
				Transaction outputTransaction = new DefaultTransaction();
				try {
					// The writer works on the output store's data store under its own transaction,
					// not through the feature store's transaction.
					try (FeatureWriter<SimpleFeatureType, SimpleFeature> outputFeatureWriter = ((DataStore) outputFeatureStore.getDataStore()).getFeatureWriterAppend(featureMapping.getToStoreName(),
							outputTransaction)) {
						long txCtr = 0;
						while (inputIterator.hasNext()) {
							++txCtr;
							// The counter is raised before the feature is read, so with a size of
							// 1000 the first commit falls after 999 written features and later
							// ones every 1000. A later rollback undoes only the features since the
							// last commit.
							if (0 == (txCtr % TRANSACTION_SIZE)) {
								outputTransaction.commit();
							}
							SimpleFeature inputFeature = inputIterator.next();
							SimpleFeature outputFeature = outputFeatureWriter.next();
							Geometry inputGeometry = (Geometry) inputFeature.getDefaultGeometry();

							if (inputGeometry instanceof MultiLineString) {
								// Unwrap a multi line string holding a single line.
								MultiLineString inputMLS = (MultiLineString) inputGeometry;
								// Only a single-member multi line string is unwrapped. One with
								// several lines stays multi.
								if (1 == inputMLS.getNumGeometries()) {
									inputGeometry = inputMLS.getGeometryN(0);
								}
							}
							// This call will raise exception if geometry type is some other than defined in schema or is multi-geometry for example.
							outputFeature.setAttribute(featureMapping.getGeometryAttribute(), inputGeometry);
							// Each listed attribute must have the same name in the input and the
							// output schema.
							for (String attributeItem : featureMapping.getAttributes()) {
								outputFeature.setAttribute(attributeItem, inputFeature.getAttribute(attributeItem));
							}

							// This call will raise exception if mapping is incorrect.
							outputFeatureWriter.write();
						}
					}
					// Commits the remainder after the writer is closed. With no input features
					// this commits an empty transaction.
					outputTransaction.commit();
				} catch (Throwable ex) {
					try {
						outputTransaction.rollback();
					} catch (Throwable rollbackEx) {
						LOGGER.log(Level.WARNING, "Can't roll back transaction on previous error (previous error=" + ex.getMessage() + ", rollback error=" + rollbackEx.getMessage() + ")",
								rollbackEx);
					}
					// The caller must learn that the import failed.
					throw ex;
				} finally {
					// Runs after either commit or rollback.
					outputTransaction.close();
				}
			}
		} finally {
			LockUtils.unlockDataWrite(workspaceName, datastoreName);
		}
	}
}
