/* Stand-in for GeoServer's Catalog (not served here): each folder under workspaces/ of the data
 * directory is a workspace, the first by name is the default one. */
package org.geoserver.catalog;

import java.io.File;
import java.util.Arrays;

import org.geoserver.config.GeoServerResourceLoader;

public class Catalog {

    private final GeoServerResourceLoader resourceLoader;

    public Catalog(GeoServerResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    public GeoServerResourceLoader getResourceLoader() {
        return resourceLoader;
    }

    public WorkspaceInfo getWorkspaceByName(String name) {
        File directory = new File(resourceLoader.getBaseDirectory(), "workspaces/" + name);
        return directory.isDirectory() ? new WorkspaceInfo(name) : null;
    }

    public WorkspaceInfo getDefaultWorkspace() {
        String[] names = new File(resourceLoader.getBaseDirectory(), "workspaces").list((dir, name) -> new File(dir, name).isDirectory());
        if (null == names || 0 == names.length) {
            return null;
        }
        Arrays.sort(names);
        return new WorkspaceInfo(names[0]);
    }
}
