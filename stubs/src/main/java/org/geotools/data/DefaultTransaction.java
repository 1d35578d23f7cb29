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

    private interface ConnectionAction {
        void run(Connection connection) throws SQLException;
    }

    /** Runs the action on the connection, where a writer opened one. */
    private void act(ConnectionAction action) throws IOException {
        try {
            if (null != connection) {
                action.run(connection);
            }
        } catch (SQLException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    @Override
    public void commit() throws IOException {
        act(Connection::commit);
    }

    @Override
    public void rollback() throws IOException {
        act(Connection::rollback);
    }

    @Override
    public void close() throws IOException {
        act(Connection::close);
        connection = null;
    }
}
