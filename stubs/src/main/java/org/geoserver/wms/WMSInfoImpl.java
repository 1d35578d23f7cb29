/* Stand-in for GeoServer's WMSInfoImpl (not served here). */
package org.geoserver.wms;

import java.util.ArrayList;
import java.util.List;

import org.geoserver.catalog.WorkspaceInfo;

public class WMSInfoImpl implements WMSInfo {

    private List<String> srs = new ArrayList<>();
    // Where the settings are kept; not part of them.
    private transient WorkspaceInfo workspace;

    @Override
    public List<String> getSRS() {
        // XStream leaves the field null where wms.xml has no SRS list.
        if (null == srs) {
            srs = new ArrayList<>();
        }
        return srs;
    }

    @Override
    public WorkspaceInfo getWorkspace() {
        return workspace;
    }

    @Override
    public void setWorkspace(WorkspaceInfo workspace) {
        this.workspace = workspace;
    }
}
