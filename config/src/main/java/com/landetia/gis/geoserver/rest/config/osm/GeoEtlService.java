/*
 * Reads and writes the GeoEtl definition stored as a master XML file in the per-workspace,
 * per-datastore directory given by GeoEtlUtils. Each call first resolves the workspace through
 * ServerUtils, then loads or saves through GeoEtlUtils. RestExceptions pass through, a missing or
 * unreadable file on read becomes a 400, and any other failure becomes a 500.
 */
package com.landetia.gis.geoserver.rest.config.osm;

import com.landetia.gis.geoserver.rest.schema.osm.GeoEtl;
import com.landetia.gis.geoserver.rest.schema.osm.ObjectFactory;
import com.landetia.gis.geoserver.rest.util.ServerUtils;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.geoserver.catalog.Catalog;
import org.geoserver.catalog.WorkspaceInfo;
import org.geoserver.rest.RestException;
import org.geotools.util.logging.Logging;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Service to manage OSM ETL data
 */
@Service
public class GeoEtlService {
	public final static String WORKSPACE_ATTRIBUTE = "workspace";

	public final static String DATASTORE_ATTRIBUTE = "datastore";

	private static Map<String, String> supportedFormats = null;

	private final static Logger LOGGER = Logging.getLogger(GeoEtlService.class);

	private final static Pattern COMMA_PATTERN = Pattern.compile(",");

	private static volatile ObjectFactory objectFactory = null;

	private final Catalog catalog;

	public GeoEtlService(Catalog catalog) {
		this.catalog = catalog;
	}

	/**
	 * Creates the shared ObjectFactory at most once, using the volatile field with a second null
	 * test inside the class lock.
	 */
	private static void checkObjects() {
		if (null == objectFactory) {
			synchronized (GeoEtlService.class) {
				if (null == objectFactory) {
					objectFactory = new ObjectFactory();
				}
			}
		}
	}

	public GeoEtl getGeoEtl(String workspace, String datastore) {
		try {
			// get workspace
			ServerUtils.getWorkspaceInfo(catalog, workspace, true);
			// The workspace lookup above runs for its checks only. Its result is not kept, and the
			// raw workspace value is used to build the path.
			File dataDirectory = GeoEtlUtils.getGeoEtlDirectory(catalog, workspace, datastore);
			File dataFile = new File(dataDirectory, GeoEtlUtils.MASTER_DEF_XML_FILE_NAME);
			// The file must exist, be a regular file and be readable; otherwise the caller gets a
			// 400 rather than a parse failure.
			if ((!dataFile.exists()) || (!dataFile.isFile()) || (!dataFile.canRead()))
				throw new RestException("Can't get GEO ETL data (not defined for workspace/datastore).",
						HttpStatus.BAD_REQUEST);
			GeoEtl data = GeoEtlUtils.loadGeoEtlFile(dataFile);
			checkObjects();
			return data;
		} catch (RestException ex) {
			throw ex;
		} catch (Throwable ex) {
			throw new RestException("Can't get GEO ETL data (" + ex.getMessage() + ").",
					HttpStatus.INTERNAL_SERVER_ERROR, ex);
		}
	}

	public void putGeoEtl(String workspace, String datastore, GeoEtl data) {
		try {
			// get workspace
			WorkspaceInfo workspaceInfo = ServerUtils.getWorkspaceInfo(catalog, workspace, true);
			checkObjects();
			// Saves under the resolved workspace's name instead of the raw path value.
			GeoEtlUtils.saveGeoEtlFile(catalog, workspaceInfo.getName(), datastore, data);
		} catch (RestException ex) {
			throw ex;
		} catch (Throwable ex) {
			throw new RestException("Can't post/put GEO ETL data (" + ex.getMessage() + ").",
					HttpStatus.INTERNAL_SERVER_ERROR, ex);
		}
	}

}
