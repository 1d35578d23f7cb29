package com.landetia.gis.geoserver.rest.config.osm;

import com.landetia.gis.geoserver.rest.schema.osm.Extraction;
import com.landetia.gis.geoserver.rest.schema.osm.Extractions;
import com.landetia.gis.geoserver.rest.schema.osm.Fields;
import com.landetia.gis.geoserver.rest.schema.osm.GeoEtl;
import com.landetia.gis.geoserver.rest.schema.osm.ObjectFactory;
import com.landetia.gis.geoserver.rest.util.LockUtils;
import com.landetia.gis.geoserver.rest.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.geoserver.catalog.Catalog;
import org.geotools.util.logging.Logging;

/**
 * Utilities to load and save the geo_etl master-definitions.
 */
public final class GeoEtlUtils {
    /** The data logger for this package-class. */
    private static final Logger LOGGER = Logging.getLogger(GeoEtlUtils.class);

    /** To check the system-property that could define the default geo_etl-master-definition file. */
    public static final String GEO_ETL_PATH_PROPERTY = "gis.geoserver.rest.config.geo_etl_path";
    /** The default master-definition file-name. */
    public static final String MASTER_DEF_XML_FILE_NAME = "master_def.xml";
    /** The part to create the geo_etl-path. */
    public static final String GEO_ETL_DIRECTORY_PART = "geo_etl";

    /** The util to construct the XML-classes. */
    private static ObjectFactory objectFactory = null;
    /** The java-xml-binding-context. */
    private static volatile JAXBContext jaxbContext = null;
    /** The marshaller for the jaxb-context. */
    private static Marshaller jaxbMarshaller = null;
    /** The unmarshaller for the jaxb-context. */
    private static Unmarshaller jaxbUnmarshaller = null;

    /**
     * Resolve the default geo-etl master-definition file from the system-property (if defined).
     */
    static {
        // GEO_ETL_FILE is declared below this block. Java allows assigning it here, and because
        // its declaration has no initializer, the value set here is kept. Giving the declaration
        // an initializer would run after this block and overwrite the property value.
        String tempText = System.getProperty(GEO_ETL_PATH_PROPERTY);
        if (null != tempText) {
            GEO_ETL_FILE = new File(tempText);
        }
        else {
            GEO_ETL_FILE = null;
        }
    }

    /**
     * Override default definition file to different one.
     */
    private static File GEO_ETL_FILE;

    /**
     * Forbid static class local instantiation.
     */
    private GeoEtlUtils() {

    }


    //
    // READ operations for the master-definition object.
    //
    /**
     * Check/create the java-xml-binding-objects.
     * @throws JAXBException if creation fails.
     */
    private static void checkJAXBObjects() throws JAXBException {
        // jaxbContext doubles as the initialized flag. The unlocked check avoids taking the class
        // lock on every load and save once setup is done.
        if (null == jaxbContext) {
            synchronized (GeoEtlUtils.class) {
                if (null == jaxbContext) {
                    // Create the temporary objects.
                    ObjectFactory tempObjectFactory;
                    JAXBContext tempJAXBContext;
                    Marshaller tempJAXBMarshaller;
                    Unmarshaller tempJAXBUnmarshaller;

                    // Initialize the objects.
                    tempObjectFactory = new ObjectFactory();
                    // Everything is built into locals first. If newInstance or creating the
                    // marshaller or unmarshaller throws, no field is set and the next call retries
                    // the whole setup. The context covers every bound class in the package of
                    // GeoEtl, found by its package name.
                    tempJAXBContext = JAXBContext.newInstance(GeoEtl.class.getPackage().getName());
                    tempJAXBMarshaller = tempJAXBContext.createMarshaller();
                    tempJAXBUnmarshaller = tempJAXBContext.createUnmarshaller();

                    // Store class-objects.
                    objectFactory = tempObjectFactory;
                    jaxbContext = tempJAXBContext;
                    jaxbMarshaller = tempJAXBMarshaller;
                    jaxbUnmarshaller = tempJAXBUnmarshaller;
                } //if: not yet initialized.
            } //synchronize: new object-map
        } //if: maybe not yet initialized.
    }

    /**
     * Resolve path to the geo_etl-directory (create if needed).
     * @param catalog the source catalog.
     * @param workspaceName the workspace name.
     * @param datastoreName the target datastore name.
     * @return the geoetl-directory for the geoserver-data.
     * @throws IOException if access fails.
     * @throws IllegalArgumentException if missing input.
     * @throws InterruptedException if a lock failed.
     */
    public static File getGeoEtlDirectory(Catalog catalog, String workspaceName, String datastoreName) throws IOException, InterruptedException {
        // workspaceName may be null here and then maps to the "default" directory. The load and
        // save methods reject a null workspace, so only direct callers reach that directory.
        if ((null == catalog) || (null == datastoreName)) {
            throw new IllegalArgumentException("missing input");
        }

        // Lock for read by all vs single datastore-level.
        LockUtils.tryLockFileRead(true, workspaceName, datastoreName);

        // The lock is taken before the try, so if tryLockFileRead throws, the finally never
        // releases a lock that was not held. The result is geo_etl/<workspace>/<datastore> under
        // the resource loader, created if missing, with both names trimmed and passed through
        // createSafeFileName.
        try {
            // Resolve the workspace-specific scope.
            String workspacePath = (null == workspaceName) ? "default" : workspaceName.trim();

            // Resolve the geo_etl/workspace-directory.
            return catalog.getResourceLoader().findOrCreateDirectory(
                     GEO_ETL_DIRECTORY_PART,
                     StringUtils.createSafeFileName(workspacePath, false),
                     StringUtils.createSafeFileName(datastoreName.trim(), false)
            );
        }
        finally {
            // Unlock the locked datastore.
            LockUtils.unlockFileRead(workspaceName, datastoreName);
        }
    }

    /**
     * Load geo_etl-specification of the given datastore.
     * @param catalog the source catalog.
     * @param workspaceName the workspace name.
     * @param datastoreName the target datastore name.
     * @return the geo_etl-definition.
     * @throws IOException if loading fails.
     * @throws JAXBException if read of definition fails.
     * @throws IllegalArgumentException if missing input.
     * @throws InterruptedException if a lock failed.
     */
    public static GeoEtl loadGeoEtlFile(
        Catalog catalog,
        String workspaceName,
        String datastoreName
        ) throws InterruptedException, IOException, JAXBException {
        // Unlike getGeoEtlDirectory, a null workspace is rejected here instead of mapped to
        // "default".
        if ((null == catalog) ||
            (null == workspaceName) ||
            (null == datastoreName)) {
            throw new IllegalArgumentException("missing input");
        }

        // Lock for read by all vs single datastore-level.
        LockUtils.tryLockFileRead(true, workspaceName, datastoreName);

        // getGeoEtlDirectory takes its own read lock on the same names, nested inside this one.
        try {
            // Resolve the geo_etl/workspace-directory.
            File directory = getGeoEtlDirectory(catalog, workspaceName, datastoreName);

            // Wrap as 'master-definition'-file.
            File file = new File(directory, MASTER_DEF_XML_FILE_NAME);

            // Load the file.
            return loadGeoEtlFileImpl(file);
        }
        finally {
            // Unlock the locked datastore.
            LockUtils.unlockFileRead(workspaceName, datastoreName);
        }
    }
    
    /**
     * Load geo_etl-specification of the given datastore.
     * @param file the master-def.
     * @return the geo_etl-definition.
     * @throws JAXBException if read of definition fails.
     * @throws FileNotFoundException if input file missing.
     * @throws InterruptedException if a lock failed.
     */
    public static GeoEtl loadGeoEtlFile(
        File file
        ) throws JAXBException, FileNotFoundException, InterruptedException {
        // Lock for read by all vs single datastore-level file.
        LockUtils.tryLockFileRead(true, (null == file) ? MASTER_DEF_XML_FILE_NAME : file.getAbsolutePath());

        // A null file is locked under the plain name MASTER_DEF_XML_FILE_NAME, whichever default
        // is then read. Other files are keyed by absolute path, so relative and absolute spellings
        // of one file share a lock.
        try {
            return loadGeoEtlFileImpl(file);
        }
        finally {
            // The key must be built the same way as for the lock above, or the unlock would target
            // a different name.
            LockUtils.unlockFileRead((null == file) ? MASTER_DEF_XML_FILE_NAME : file.getAbsolutePath());
        }
    }

    /**
     * Load geo_etl-specification of the given datastore.
     * NOTE: No locking
     * @param file the master-def.
     * @return the geo_etl-definition.
     * @throws JAXBException if read of definition fails.
     * @throws FileNotFoundException if input file missing.
     */
    private static GeoEtl loadGeoEtlFileImpl(
        File file
        ) throws JAXBException, FileNotFoundException {
        // Ensure JAXB is ready.
        checkJAXBObjects();

        // Input variables.
        InputStream input = null;
        // The reader decodes with the platform default charset, as saveGeoEtlFileImpl encodes.
        // Changing one side requires changing the other.
        InputStreamReader inputReader = null;

        // Source order: the given file, else the file from the system property, else
        // master_def.xml from the classpath. That relative resource name resolves against the
        // package of GeoEtlUtils.
        try {
            // Open input-stream to the file.
            if (null == file) {
                if (null == GEO_ETL_FILE) {
                    // Defaulted name.
                    input = GeoEtlUtils.class.getResourceAsStream(MASTER_DEF_XML_FILE_NAME);
                }
                else {
                    // Externally enforced file-name.
                    input = new FileInputStream(GEO_ETL_FILE);
                }
            }
            else {
                // User enforced file-name.
                input = new FileInputStream(file);
            }

            // Open reader for the input-stream for JAXB-read.
            inputReader = new InputStreamReader(input);

            // Read through an XML-stream-reader without DTD/external entity support.
            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            // Both properties must be set before createXMLStreamReader, since the factory applies
            // its settings to readers it creates afterwards.
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader xmlReader;
            // The root is read as a JAXBElement wrapping GeoEtl, the same wrapper createGeoEtl
            // produces on save, so the value is unwrapped after unmarshalling.
            try {
                xmlReader = inputFactory.createXMLStreamReader(inputReader);
            }
            catch (XMLStreamException ex) {
                // Wrapping keeps JAXBException as the single parse-failure type callers handle.
                throw new JAXBException(ex);
            }

            // Use JAXB to read the XML-stream to java-object. The shared unmarshaller is not
            // thread-safe, so one thread at a time uses it.
            synchronized (jaxbUnmarshaller) {
                @SuppressWarnings("unchecked")
                JAXBElement<GeoEtl> element = (JAXBElement<GeoEtl>) jaxbUnmarshaller.unmarshal(xmlReader);

                // Extract the content.
                return element.getValue();
            }
        }
        finally {
            // Closing the reader also closes input. input is still closed below for the case where
            // the reader was never created, and a second close of a FileInputStream has no effect.
            if (null != inputReader) {
                try {
                    inputReader.close();
                }
                catch (Throwable ex) {
                    // Ignoring release error.
                }
            }
            if (null != input) {
                try {
                    input.close();
                }
                catch (Throwable ex) {
                    // Ignoring release error.
                }
            }
        }
    }    

    /**
     * Save geo_etl-specification of the given datastore.
     * @param catalog the source catalog.
     * @param workspaceName the workspace name.
     * @param datastoreName the target datastore name.
     * @param data the geo_etl-data to save.
     * @throws IOException if loading fails.
     * @throws JAXBException if read of definition fails.
     * @throws IllegalArgumentException if missing input.
     * @throws InterruptedException if a lock failed.
     */
    public static void saveGeoEtlFile(
        Catalog catalog,
        String workspaceName,
        String datastoreName,
        GeoEtl data
        ) throws InterruptedException, IOException, JAXBException {
        if ((null == catalog) ||
            (null == workspaceName) ||
            (null == datastoreName) ||
            (null == data)) {
            throw new IllegalArgumentException("missing input");
        }

        // Lock for file/datastore-level exclusive write.
        LockUtils.tryLockFileWrite(true, workspaceName, datastoreName);

        // getGeoEtlDirectory takes a read lock on the same names while this write lock is held. It
        // creates the directory if missing, so a first save needs no existing folder.
        try {
            // Resolve the geo_etl/workspace-directory.
            File directory = getGeoEtlDirectory(catalog, workspaceName, datastoreName);

            // Wrap as 'master-definition'-file.
            File file = new File(directory, MASTER_DEF_XML_FILE_NAME);

            // Save the defined geo_etl-data to resolved file (under the datastore write lock).
            saveGeoEtlFileImpl(file, data);
        }
        finally {
            // Unlock the locked datastore.
            LockUtils.unlockFileWrite(workspaceName, datastoreName);
        }
    }

    /**
     * Save geo_etl-specification of the given datastore.
     * @param file the master-def.
     * @param data the geo_etl-data to save.
     * @throws JAXBException if read of definition fails.
     * @throws FileNotFoundException if input file missing.
     * @throws InterruptedException if locking fails.
     */
    public static void saveGeoEtlFile(
        File file,
        GeoEtl data
        ) throws JAXBException, FileNotFoundException, InterruptedException {
        if ((null == file) || (null == data)) {
            throw new IllegalArgumentException("missing input");
        }

        // Lock for file-specific exclusive write.
        LockUtils.tryLockFileWrite(true, file.getAbsolutePath());

        try {
            // Save the defined geo_etl-data to given file (using file write lock).
            saveGeoEtlFileImpl(file, data);
        }
        finally {
            LockUtils.unlockFileWrite(file.getAbsolutePath());
        }
    }

    /**
     * Save geo_etl-specification of the given datastore.
     * NOTE: No locking
     * @param file the master-def to write.
     * @param data the geo_etl-data to save.
     * @throws JAXBException if read of definition fails.
     * @throws FileNotFoundException if input file missing.
     */
    private static void saveGeoEtlFileImpl(
        File file,
        GeoEtl data
        ) throws JAXBException, FileNotFoundException {
        if ((null == file) ||
            (null == data)) {
            throw new IllegalArgumentException("missing input");
        }

        // Ensure JAXB is ready.
        checkJAXBObjects();

        // Output variables.
        OutputStream output = null;
        OutputStreamWriter outputWriter = null;

        // Opening the FileOutputStream truncates any existing master-def before marshalling
        // begins.
        try {
            // Open the file-stream and writer for JAXB to write the data.
            output = new FileOutputStream(file);
            outputWriter = new OutputStreamWriter(output);

            // Wrap the data for write.
            JAXBElement<GeoEtl> element = objectFactory.createGeoEtl(data);

            // Write the xml. The shared marshaller is not thread-safe, so one thread at a time
            // uses it.
            synchronized (jaxbMarshaller) {
                jaxbMarshaller.marshal(element, outputWriter);
            }
            // The writer buffers the marshalled XML. This close flushes it into the file, so a
            // failure here fails the save.
            try {
                outputWriter.close();
            }
            catch (IOException ex) {
                throw new JAXBException(ex);
            }
        }
        finally {
            // Close the stream(s).
            if (null != outputWriter) {
                // Closed here for the case where writing failed before the close above; after it, a
                // second close has no effect.
                try {
                    outputWriter.close();
                }
                catch (Throwable ex) {
                    // Ignoring release error.
                }
            }
            // Closed again for the case where the writer was never created; the second close has
            // no effect.
            if (null != output) {
                try {
                    output.close();
                }
                catch (Throwable ex) {
                    // Ignoring release error.
                }
            }
        }
    }


    //
    // Support for internal data-structures.
    //
    /**
     * Create the source-mappings from the given geo_etl-definition.
     * @param input the source geo_etl-definition.
     * @param target the target collection to update.
     * @param isClearFirst true if clear given target first (false if not cleared).
     * @return true if target changed.
     * @throws JAXBException if read of definition fails.
     * @throws FileNotFoundException if input file missing.
     */
    public static boolean createSourceMappings(
        GeoEtl input,
        Map<String, SourceMapping> target,
        boolean isClearFirst
        ) throws JAXBException, FileNotFoundException {
        if ((null == input) || (null == target)) {
            throw new IllegalArgumentException("missing input/target collection");
        }

        // Check the clear first.
        if (isClearFirst) {
            // With isClearFirst false, existing entries are kept and only extended.
            target.clear();
        }

        // Indicator for target changes.
        boolean result = false;

        // Check each extraction for update.
        Extractions extractions = input.getExtractions();
        // With no extractions, target is left as is (apart from the clear) and false is returned.
        if (null != extractions) {
            // Found extraction definitions.
            for (Extraction extractionItem : extractions.getExtraction()) {
                // Resolve the source fields.
                Fields fields = extractionItem.getFields();
                // An extraction is used only when fields, table, outputName, filter and geometry
                // are all present. Any missing one skips it without error.
                if ((null != fields) &&
                    (null != extractionItem.getTable()) &&
                    (null != extractionItem.getOutputName()) &&
                    (null != extractionItem.getFilter()) &&
                    (null != extractionItem.getGeometry())) {
                    // Resolve the source-level-mapping.
                    String fromSourceName = extractionItem.getOutputName().trim().toLowerCase();
                    // Keys are trimmed and lower-cased, but the stored name keeps its case. The
                    // first extraction for a key fixes the filter. For example, "Roads" with
                    // filter A, then "roads " with filter B, gives one mapping named "Roads" with
                    // filter A; the second only adds its fields.
                    SourceMapping sourceMapping = target.get(fromSourceName);
                    if (null == sourceMapping) {
                        result = true;

                        // Create the source-mapping with filter.
                        sourceMapping = new SourceMapping(
                            extractionItem.getOutputName().trim(),
                            extractionItem.getFilter().trim()
                        );
                        target.put(fromSourceName, sourceMapping);
                    } //if: source-level did not exist.

                    // Resolve the feature-mappings of the source.
                    String toStoreName = extractionItem.getTable().trim().toLowerCase();
                    // Tables follow the same rule: the key is trimmed and lower-cased, and the
                    // first geometry given for a table within a source wins.
                    FeatureMapping featureMapping = sourceMapping.getFeatureMappings().get(toStoreName);
                    if (null == featureMapping) {
                        result = true;

                        // Create the feature-mapping with geometry-field.
                        featureMapping = new FeatureMapping(
                            extractionItem.getTable().trim(),
                            extractionItem.getGeometry().trim()
                        );
                        sourceMapping.getFeatureMappings().put(toStoreName, featureMapping);
                    } //if: feature-level does not exist.

                    // Update the target-features.
                    if (featureMapping.getAttributes().addAll(fields.getField())) {
                        // addAll on the HashSet returns true only if at least one field name was
                        // new. Field names are stored as given, neither trimmed nor lower-cased.
                        result = true;
                    } //if: target-features changed.
                } //if: all data available.
            } //for: each extraction
        } //extraction definitions available.

        // Report indicator for target-updates.
        return result;
    }


    //
    // SUPPORT of INTERNAL data-structures.
    //
    /**
     * The source-level-data-store-mappings.
     */
    public static class SourceMapping {
        /** The name of the output-source. */
        private final String fromSourceName;

        /** The filtering-text. */
        private final String filterText;

        /** The feature-level-input-mappings of the source. */
        private Map<String, FeatureMapping> featureMappings;

        /**
         * Default.
         */
        public SourceMapping(String fromSourceName, String filterText) {
            this.fromSourceName = fromSourceName;
            this.filterText = filterText;

            init();
        }

        /**
         * Initialize the internal content.
         */
        private void init() {
            // Keyed by trimmed, lower-cased table name. createSourceMappings fills it through
            // getFeatureMappings.
            featureMappings = new HashMap<>();
        }

        /**
         * @return the fromSourceName
         */
        public String getFromSourceName() {
            return fromSourceName;
        }

        /**
         * @return the filterText
         */
        public String getFilterText() {
            return filterText;
        }

        /**
         * @return the featureMappings
         */
        public Map<String, FeatureMapping> getFeatureMappings() {
            // Returns the internal map itself, so changes made by callers change this mapping.
            return featureMappings;
        }
    }
    
    /**
     * The mappings for a feature-store inside a source.
     */
    public static class FeatureMapping {
        /** The store target name. */
        private final String toStoreName;
        
        /** The geometry attribute. */
        private final String geometryAttribute;

        /** The list of source-attributes. */
        private Set<String> attributes;

        /**
         * Default.
         */
        public FeatureMapping(String toStoreName, String geometryAttribute) {
            this.toStoreName = toStoreName;
            this.geometryAttribute = geometryAttribute;

            init();
        }

        /**
         * Initialize internal content.
         */
        private void init() {
            // A set, so a field name repeated across extractions is stored once.
            attributes = new HashSet<>();
        }

        /**
         * @return the toStoreName
         */
        public String getToStoreName() {
            return toStoreName;
        }

        /**
         * @return the geometryAttribute
         */
        public String getGeometryAttribute() {
            return geometryAttribute;
        }

        /**
         * @return the attributes
         */
        public Set<String> getAttributes() {
            // Returns the internal set itself; createSourceMappings adds to it directly.
            return attributes;
        }
    }
}
