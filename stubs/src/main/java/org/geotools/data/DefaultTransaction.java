/* Stand-in for GeoTools' DefaultTransaction (not served here): commits, rolls back and closes the
 * database connection that a store's writer opened for it. */
package org.geotools.data;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

public class DefaultTransaction implements Transaction {

    private Connection connection;

    Connection getConnection() {
        return connection;
    }

    void setConnection(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void commit() throws IOException {
        try {
            if (null != connection) {
                connection.commit();
            }
        } catch (SQLException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    @Override
    public void rollback() throws IOException {
        try {
            if (null != connection) {
                connection.rollback();
            }
        } catch (SQLException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            if (null != connection) {
                connection.close();
                connection = null;
            }
        } catch (SQLException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }
}
