/* Stand-in for GeoServer's Restlet RESTUtils (not served here): request attributes and uploads (a
 * body, a URL or a path on this machine), and unzipping. */
package org.geoserver.rest.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.restlet.data.Request;
import org.vfny.geoserver.global.ConfigurationException;

public final class RESTUtils {

    private RESTUtils() {
    }

    public static String getAttribute(Request request, String name) {
        Object value = request.getAttributes().get(name);
        return null == value ? null : value.toString();
    }

    /** Writes the body into the named file of the directory, emptied first where asked. */
    public static File handleBinUpload(String fileName, File directory, boolean isToCleanDirectory, Request request)
            throws IOException {
        if (isToCleanDirectory) {
            FileUtils.cleanDirectory(directory);
        }
        File result = new File(directory, fileName);
        Files.copy(request.getEntity().getStream(), result.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return result;
    }

    /** The body is a URL: its content is saved in the directory under the URL's file name. */
    public static File handleURLUpload(String storeName, String format, File directory, Request request)
            throws IOException, ConfigurationException {
        URL url = new URL(request.getEntity().getText().trim());
        String fileName = FilenameUtils.getName(url.getPath());
        if (fileName.isEmpty()) {
            throw new ConfigurationException("URL \"" + url + "\" names no file");
        }
        File result = new File(directory, fileName);
        try (InputStream input = url.openStream()) {
            Files.copy(input, result.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return result;
    }

    /** The body is the path of a file on this machine. */
    public static File handleEXTERNALUpload(Request request) throws IOException {
        File result = new File(request.getEntity().getText().trim());
        if (!result.isFile()) {
            throw new IOException("no file \"" + result + "\"");
        }
        return result;
    }

    public static void unzipFile(File zipFile, File directory) throws IOException {
        Path root = directory.toPath();
        try (ZipInputStream input = new ZipInputStream(Files.newInputStream(zipFile.toPath()))) {
            for (ZipEntry entry = input.getNextEntry(); null != entry; entry = input.getNextEntry()) {
                Path target = root.resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
