/* Stand-in for GeoServer's GeoServerResourceLoader (not served here): folders of the data directory. */
package org.geoserver.config;

import java.io.File;
import java.io.IOException;

public class GeoServerResourceLoader {

    private final File baseDirectory;

    public GeoServerResourceLoader(File baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    public File getBaseDirectory() {
        return baseDirectory;
    }

    /** The folder under the data directory, made where missing. */
    public File findOrCreateDirectory(String... parts) throws IOException {
        File result = new File(baseDirectory, String.join(File.separator, parts));
        if (!result.isDirectory() && !result.mkdirs()) {
            throw new IOException("Can't create directory \"" + result + "\"");
        }
        return result;
    }
}
