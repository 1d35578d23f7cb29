/* Stand-in for GeoServer's WMSInfo (not served here): the WMS settings, of which the SRS list. */
package org.geoserver.wms;

import java.util.List;

import org.geoserver.config.ServiceInfo;

public interface WMSInfo extends ServiceInfo {

    List<String> getSRS();
}
