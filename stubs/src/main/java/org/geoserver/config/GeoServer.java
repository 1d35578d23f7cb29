/* Stand-in for GeoServer's GeoServer (not served here): the WMS settings kept in wms.xml of the data
 * directory (global) or of workspaces/<workspace>/ (the workspace's own). */
package org.geoserver.config;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.geoserver.catalog.Catalog;
import org.geoserver.catalog.WorkspaceInfo;
import org.geoserver.wms.WMSInfo;
import org.geoserver.wms.WMSInfoImpl;

import com.thoughtworks.xstream.XStream;

public class GeoServer {

    private static final String WMS_FILE_NAME = "wms.xml";

    private final Catalog catalog;
    private final XStream xStream = new XStream();

    public GeoServer(Catalog catalog) {
        this.catalog = catalog;
        xStream.alias("wms", WMSInfoImpl.class);
        xStream.allowTypes(new Class[] {WMSInfoImpl.class});
    }

    public Catalog getCatalog() {
        return catalog;
    }

    /** The workspace's own service, or null where it has none. */
    public <T extends ServiceInfo> T getService(WorkspaceInfo workspace, Class<T> clazz) {
        File file = serviceFile(workspace);
        return WMSInfo.class == clazz && file.isFile() ? clazz.cast(read(file, workspace)) : null;
    }

    /** The global service, a new one where none is kept yet. */
    public <T extends ServiceInfo> T getService(Class<T> clazz) {
        if (WMSInfo.class != clazz) {
            return null;
        }
        File file = serviceFile(null);
        return clazz.cast(file.isFile() ? read(file, null) : new WMSInfoImpl());
    }

    /** Writes the service back where it came from. */
    public void save(ServiceInfo service) {
        try (Writer writer = Files.newBufferedWriter(serviceFile(service.getWorkspace()).toPath(), StandardCharsets.UTF_8)) {
            xStream.toXML(service, writer);
        } catch (IOException ex) {
            throw new IllegalStateException("Can't save service (" + ex.getMessage() + ").", ex);
        }
    }

    /** The stand-in caches nothing, so there is nothing to re-read. */
    public void reset() {
    }

    public void reload() throws Exception {
    }

    private File serviceFile(WorkspaceInfo workspace) {
        File directory = catalog.getResourceLoader().getBaseDirectory();
        if (null != workspace) {
            directory = new File(directory, "workspaces/" + workspace.getName());
        }
        return new File(directory, WMS_FILE_NAME);
    }

    private ServiceInfo read(File file, WorkspaceInfo workspace) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            ServiceInfo result = (ServiceInfo) xStream.fromXML(reader);
            result.setWorkspace(workspace);
            return result;
        } catch (IOException ex) {
            throw new IllegalStateException("Can't read service (" + ex.getMessage() + ").", ex);
        }
    }
}
