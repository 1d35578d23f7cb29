/*
 * Runs GeoServer configuration reset or reload and workspace lookup under the LockUtils server
 * lock. Reset and reload take the write lock, which waits for every file and data lock holder to
 * finish and blocks new ones, while workspace lookup takes only the read lock.
 */
package com.landetia.gis.geoserver.rest.util;

import org.geoserver.catalog.Catalog;
import org.geoserver.catalog.WorkspaceInfo;
import org.geoserver.config.GeoServer;

public final class ServerUtils {

    private ServerUtils() {
    }

    public static void reset(GeoServer geoServer, boolean isForceReload) throws Exception {
        // With isToThrow true this either succeeds or throws IllegalStateException after the write
        // timeout, so it is taken before the try and its result needs no check. Calling this while
        // holding any file or data lock times out, because the server read lock already held
        // cannot be upgraded.
        LockUtils.tryLockServerWrite(true);
        try {
            if (isForceReload) {
                geoServer.reset();
            } else {
                geoServer.reload();
            }
        } finally {
            LockUtils.unlockServerWrite();
        }
    }

    /**
     * A null workspaceName selects the catalog's default workspace. With isToThrow false, a
     * missing workspace returns null instead of throwing. The throw sits inside the try, so the
     * read lock is still released.
     */
    public static WorkspaceInfo getWorkspaceInfo(Catalog catalog, String workspaceName, boolean isToThrow) throws InterruptedException {
        WorkspaceInfo result = null;

        LockUtils.tryLockServerRead(true);
        try {
            String exText = null;
            if (null == workspaceName) {
                result = catalog.getDefaultWorkspace();
                if (null == result) {
                    exText = "No workspace specified and no default workspace found.";
                }
            } else {
                result = catalog.getWorkspaceByName(workspaceName);
                if (null == result) {
                    exText = "Workspace \"" + workspaceName + "\" specified but not found.";
                }
            }

            if (isToThrow && null != exText) {
                throw new IllegalArgumentException(exText);
            }
        } finally {
            LockUtils.unlockServerRead();
        }

        return result;
    }

}
