/* Stand-in for GeoServer's WorkspaceInfo (not served here): a workspace is known by its name. */
package org.geoserver.catalog;

public class WorkspaceInfo {

    private final String name;

    public WorkspaceInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
