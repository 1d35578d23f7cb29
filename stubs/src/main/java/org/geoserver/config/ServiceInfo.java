/* Stand-in for GeoServer's ServiceInfo (not served here): a service's settings, global where it has
 * no workspace. */
package org.geoserver.config;

import org.geoserver.catalog.WorkspaceInfo;

public interface ServiceInfo {

    WorkspaceInfo getWorkspace();

    void setWorkspace(WorkspaceInfo workspace);
}
