/* Stand-in for GeoServer's GeoServerDataDirectory (not served here): files of the data directory. */
package org.geoserver.config;

import java.io.File;

public class GeoServerDataDirectory {

    private final GeoServerResourceLoader resourceLoader;

    public GeoServerDataDirectory(GeoServerResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    /** The file under the data directory, or null where it does not exist. */
    public File findFile(String... parts) {
        File result = new File(resourceLoader.getBaseDirectory(), String.join(File.separator, parts));
        return result.exists() ? result : null;
    }
}
