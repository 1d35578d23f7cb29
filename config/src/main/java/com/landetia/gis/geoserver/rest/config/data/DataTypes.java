package com.landetia.gis.geoserver.rest.config.data;

import com.landetia.gis.geoserver.rest.util.LockUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.geoserver.rest.RestletException;
import org.geoserver.rest.util.RESTUtils;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Status;
import org.vfny.geoserver.global.ConfigurationException;

/**
 * Enumeration of different data types (derived from handleXXXUpload method in RestUtils).
 */
public enum DataTypes {

    FILE("file", new UploadHelper() {

        @Override
		public File getFileFromRequest(Request request,
                                       File directory,
                                       String fileName,
                                       String fileExtension)
            throws IOException, ConfigurationException {

            // The upload is saved as fileName plus the given extension inside directory, e.g.
            // "roads" + "zip" gives roads.zip.
            return RESTUtils.handleBinUpload(fileName + "." + fileExtension, directory, true, request);
        }
    }),

    URL("url", new UploadHelper() {

        @Override
		public File getFileFromRequest(Request request,
                                       File directory,
                                       String fileName,
                                       String fileExtension)
            throws IOException, ConfigurationException {

            // fileExtension is not used by this source.
            return RESTUtils.handleURLUpload(fileName, null, directory, request);
        }
    }),

    EXTERNAL("external", new UploadHelper() {

        @Override
		public File getFileFromRequest(Request request,
                                       File directory,
                                       String fileName,
                                       String fileExtension)
            throws IOException {

            // directory, fileName and fileExtension are all ignored here. The file comes only from
            // the request. The caller still empties directory beforehand.
            return RESTUtils.handleEXTERNALUpload(request);
        }
    });

    public static final String ZIP_FILE_EXTENSION = "zip";

    /**
     * Same lazy pattern as the format map: volatile, and filled once under the class lock.
     */
    private static volatile Map<String, DataTypes> sourcesBySourceName = null;

    private final String sourceName;

    private final UploadHelper uploadHelper;

    private DataTypes(String sourceName, UploadHelper uploadHelper) {

        this.sourceName = sourceName;
        this.uploadHelper = uploadHelper;
    }

    /**
     * Get name of source.
     * @return name of source.
     */
    public String sourceName() {

        return sourceName;
    }

    /**
     * Source-specific upload helper.
     * @return upload helper
     */
    public UploadHelper uploadHelper() {

        return uploadHelper;
    }

    /**
     * Get data file from posted request.
     * @param request posted request
     * @param directory directory for data
     * @param fileName data fileName
     * @param fileExtension data fileExtension
     * @return data file
     * @throws IOException if any exception occurs
     * @throws ConfigurationException if any exception occurs
     */
    public File getFileFromRequest(Request request, File directory, String fileName, String fileExtension)
        throws IOException, ConfigurationException, InterruptedException {

        File result = null;

        // A write lock on the whole directory, held across cleaning, upload and unzip, because the
        // directory is emptied and refilled in between.
        LockUtils.tryLockFileWrite(true, directory.getAbsolutePath());
        try {
            result = getFileFromRequestImpl(request, directory, fileName, fileExtension);
        }
        finally {
            LockUtils.unlockFileWrite(directory.getAbsolutePath());
        }

        return result;
    }

    /**
     * Get data file from posted request.
     * @param request posted request
     * @param directory directory for data
     * @param fileName data fileName
     * @param fileExtension data fileExtension
     * @return data file
     * @throws IOException if any exception occurs
     * @throws ConfigurationException if any exception occurs
     */
    private File getFileFromRequestImpl(Request request, File directory, String fileName, String fileExtension)
        throws IOException, ConfigurationException, InterruptedException {

        // if directory exists, remove old files
        if (directory.exists()) {
            // Deletes everything from earlier uploads, so a directory only ever holds the latest
            // dataset.
            FileUtils.cleanDirectory(directory);
        }

        // determine real extension - if application/zip, set "zip"
        // and set flag for unzipping
        String downloadExtension = fileExtension;
        boolean isToUnzip = false;
        // Only an exact application/zip media type triggers unzipping. For a zip, the download is
        // stored with the .zip extension. The requested extension then picks the primary file
        // among the extracted ones. Example: fileName "roads", fileExtension "shp" gives
        // roads.zip, which is extracted, and the first *.shp is returned.
        if (request.getEntity().getMediaType().equals(MediaType.APPLICATION_ZIP)) {
            downloadExtension = ZIP_FILE_EXTENSION;
            isToUnzip = true;
        }

        // read file
        File result = uploadHelper.getFileFromRequest(request, directory, fileName, downloadExtension);

        // if requested, unzip file
        if (isToUnzip) {
            // The Impl variant is called because the write lock on directory is already held here.
            // The public variant would take another lock on the same path.
            result = getPrimaryFileFromZipFileImpl(result, directory, fileName, fileExtension);
        }

        return result;
    }

    /**
     * Get file from input zip file. Unzip contents into input directory.
     * @param zipFile input zip file
     * @param directory directory for data
     * @param fileName data fileName
     * @param fileExtension data fileExtension
     * @return first found file with fileExtension extension
     * @throws InterruptedException if any exception occurs
     */
    public static File getPrimaryFileFromZipFile(File zipFile, File directory, String fileName, String fileExtension)
        throws InterruptedException {

        File result = null;

        // Entry point for callers that hold no lock on directory. A write lock, as the zip is
        // renamed and unzipped into it.
        LockUtils.tryLockFileWrite(true, directory.getAbsolutePath());
        try {
            result = getPrimaryFileFromZipFileImpl(zipFile, directory, fileName, fileExtension);
        }
        finally {
            LockUtils.unlockFileWrite(directory.getAbsolutePath());
        }

        return result;
    }

    /**
     * Get file from input zip file. Unzip contents into input directory.
     * @param zipFile input zip file
     * @param directory directory for data
     * @param fileName data fileName
     * @param fileExtension data fileExtension
     * @return first found file with fileExtension extension
     */
    private static File getPrimaryFileFromZipFileImpl(File zipFile,
                                                      File directory,
                                                      String fileName,
                                                      String fileExtension) {

        try {
            // rename zip file to have the zip extension
            File newFile = new File(zipFile.getParentFile(), FilenameUtils.getBaseName(zipFile.getAbsolutePath()) + "." + ZIP_FILE_EXTENSION);
            String oldName = zipFile.getName();

            // renameTo reports failure by returning false rather than throwing, so the failure is
            // turned into a 500 here.
            if (!zipFile.renameTo(newFile)) {
                throw new RestletException("Can't rename \"" + oldName + "\" to \"" + newFile.getName() + ".",
                                           Status.SERVER_ERROR_INTERNAL);
            }

            // unzip file
            RESTUtils.unzipFile(newFile, directory);

            // find file(s) with requested extension
            Collection<File> foundFiles = FileUtils.listFiles(directory, new String[]{fileExtension}, true);
            // An archive without the requested extension is treated as a bad client request (400),
            // not a server error.
            if (foundFiles.isEmpty()) {
                throw new RestletException("Can't find \"" + fileExtension + "\" file in upload.",
                                           Status.CLIENT_ERROR_BAD_REQUEST);
            }

            // return first file
            return foundFiles.iterator().next();
        }
        catch (RestletException ex) {
            // Rethrown unchanged so the 400 or 500 chosen above survives. Every other failure,
            // including Errors, becomes a 500.
            throw ex;
        }
        catch (Throwable ex) {
            throw new RestletException("Can't unzip file (" + ex.getMessage() + ").",
                                       Status.SERVER_ERROR_INTERNAL,
                                       ex);
        }
    }

    /**
     * Ensure that data sources are initialized.
     */
    private static void checkObjects() {

        if (null == sourcesBySourceName) {
            synchronized (DataTypes.class) {
                if (null == sourcesBySourceName) {
                    Map<String, DataTypes> tempMap = new HashMap<String, DataTypes>();
                    for (DataTypes item : DataTypes.values()) {
                        tempMap.put(item.sourceName(), item);
                    }
                    sourcesBySourceName = Collections.unmodifiableMap(tempMap);
                }
            }
        }
    }

    /**
     * Get data source from source name.
     * @param sourceName input source name
     * @return data source corresponding to the input source name or NULL
     */
    public static DataTypes fromSourceName(String sourceName) {

        DataTypes result = null;

        if (null != sourceName) {
            checkObjects();
            // Lowercased before lookup, so "URL" matches. A null name returns null.
            result = sourcesBySourceName.get(sourceName.toLowerCase());
        }

        return result;
    }

    /**
     * Helper interface for data uploads.
     */
    public interface UploadHelper {

        /**
         * Get data file from posted request.
         * @param request posted request
         * @param directory directory for data
         * @param fileName data fileName
         * @param fileExtension data fileExtension
         * @return data file
         * @throws IOException if any exception occurs
         * @throws ConfigurationException if any exception occurs
         */
        File getFileFromRequest(Request request, File directory, String fileName, String fileExtension)
            throws IOException, ConfigurationException;
    }
}
