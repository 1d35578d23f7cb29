/* Stand-in for GeoTools' PostGIS store (not served here): the tables of the public schema of a
 * PostgreSQL database with PostGIS, over JDBC. */
package org.geotools.data;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.data.simple.SimpleFeatureStore;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.filter.Filter;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTWriter;

/**
 * Serves only the base tables of the public schema, over one JDBC connection opened when the store
 * is made, where GeoTools' PostGIS store draws connections from a pool and takes the schema as a
 * parameter; features can be created, appended and all deleted, but never read back.
 */
class PostgisDataStore implements DataStore {

    private static final Map<String, Class<?>> COLUMN_TYPES = Map.of("integer", Integer.class, "smallint", Integer.class,
            "bigint", Long.class, "double precision", Double.class, "real", Double.class, "numeric", BigDecimal.class,
            "boolean", Boolean.class, "date", java.sql.Date.class, "timestamp without time zone", Timestamp.class);
    private static final Map<Class<?>, String> SQL_TYPES = Map.of(Integer.class, "integer", Long.class, "bigint",
            Double.class, "double precision", Float.class, "double precision", BigDecimal.class, "numeric",
            Boolean.class, "boolean", Date.class, "timestamp", java.sql.Date.class, "date", Timestamp.class, "timestamp");

    private final String url;
    private final Properties properties = new Properties();
    private final Connection connection;

    PostgisDataStore(String host, int port, String database, String user, String passwd) throws IOException {
        url = "jdbc:postgresql://" + host + ":" + port + "/" + database;
        properties.setProperty("user", user);
        properties.setProperty("password", passwd);
        // Lets PostgreSQL convert text values into the column's type.
        properties.setProperty("stringtype", "unspecified");
        connection = connect(true);
    }

    private Connection connect(boolean isAutoCommit) throws IOException {
        try {
            Connection result = DriverManager.getConnection(url, properties);
            result.setAutoCommit(isAutoCommit);
            return result;
        } catch (SQLException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    @Override
    public String[] getTypeNames() throws IOException {
        List<String> result = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT table_name FROM information_schema.tables WHERE table_schema = 'public' AND table_type = 'BASE TABLE' ORDER BY table_name");
             ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                result.add(rows.getString(1));
            }
        } catch (SQLException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
        return result.toArray(new String[0]);
    }

    @Override
    public SimpleFeatureType getSchema(String typeName) throws IOException {
        List<AttributeDescriptor> descriptors = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT c.column_name, c.data_type, c.udt_name, g.type, g.srid FROM information_schema.columns c"
                + " LEFT JOIN geometry_columns g ON g.f_table_schema = c.table_schema AND g.f_table_name = c.table_name"
                + " AND g.f_geometry_column = c.column_name"
                + " WHERE c.table_schema = 'public' AND c.table_name = ? ORDER BY c.ordinal_position")) {
            statement.setString(1, typeName);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    String name = rows.getString(1);
                    if ("geometry".equals(rows.getString(3))) {
                        descriptors.add(new GeometryDescriptor(name, geometryClass(rows.getString(4)), rows.getInt(5)));
                    } else {
                        descriptors.add(new AttributeDescriptor(name, COLUMN_TYPES.getOrDefault(rows.getString(2), String.class)));
                    }
                }
            }
        } catch (SQLException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
        if (descriptors.isEmpty()) {
            throw new IOException("Unknown type \"" + typeName + "\"");
        }
        return new SimpleFeatureType(typeName, descriptors);
    }

    private static Class<?> geometryClass(String geometryType) {
        for (String item : new String[] {"Point", "LineString", "Polygon", "MultiPoint", "MultiLineString", "MultiPolygon", "GeometryCollection"}) {
            if (item.equalsIgnoreCase(geometryType)) {
                try {
                    return Class.forName("com.vividsolutions.jts.geom." + item);
                } catch (ClassNotFoundException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
        return Geometry.class;
    }

    /**
     * Makes a table with just the type's attributes and no primary key column, unlike GeoTools'
     * JDBC store, which adds an fid key column.
     */
    @Override
    public void createSchema(SimpleFeatureType featureType) throws IOException {
        List<String> columns = new ArrayList<>();
        for (AttributeDescriptor item : featureType.getAttributeDescriptors()) {
            String sqlType = SQL_TYPES.getOrDefault(item.getBinding(), "text");
            if (item instanceof GeometryDescriptor) {
                sqlType = "geometry(" + item.getBinding().getSimpleName() + ", " + ((GeometryDescriptor) item).getSrid() + ")";
            }
            columns.add(quote(item.getLocalName()) + " " + sqlType);
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE public." + quote(featureType.getTypeName()) + " (" + String.join(", ", columns) + ")");
        } catch (SQLException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    @Override
    public void updateSchema(String typeName, SimpleFeatureType featureType) {
        throw new UnsupportedOperationException("PostGIS tables are not altered");
    }

    @Override
    public SimpleFeatureSource getFeatureSource(String typeName) throws IOException {
        getSchema(typeName);
        return new SimpleFeatureStore() {

            @Override
            public DataStore getDataStore() {
                return PostgisDataStore.this;
            }

            // Reading features throws in this stub, where GeoTools' PostGIS source queries the
            // table.
            @Override
            public SimpleFeatureCollection getFeatures() {
                throw new UnsupportedOperationException("features are not read back from PostGIS");
            }

            @Override
            public SimpleFeatureCollection getFeatures(Filter filter) {
                throw new UnsupportedOperationException("features are not read back from PostGIS");
            }

            // Takes only Filter.INCLUDE and then deletes every row, where GeoTools' store deletes
            // the rows that any filter matches.
            @Override
            public void removeFeatures(Filter filter) throws IOException {
                if (Filter.INCLUDE != filter) {
                    throw new UnsupportedOperationException("only all features are removed");
                }
                try (Statement statement = connection.createStatement()) {
                    statement.executeUpdate("DELETE FROM public." + quote(typeName));
                } catch (SQLException ex) {
                    throw new IOException(ex.getMessage(), ex);
                }
            }
        };
    }

    /**
     * Accepts only a DefaultTransaction, opening on it at first use a second connection with
     * auto-commit off, whereas GeoTools also takes Transaction.AUTO_COMMIT.
     */
    @Override
    public FeatureWriter<SimpleFeatureType, SimpleFeature> getFeatureWriterAppend(String typeName, Transaction transaction) throws IOException {
        SimpleFeatureType schema = getSchema(typeName);
        DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
        if (null == defaultTransaction.getConnection()) {
            defaultTransaction.setConnection(connect(false));
        }
        Connection writeConnection = defaultTransaction.getConnection();
        return new FeatureWriter<SimpleFeatureType, SimpleFeature>() {

            private SimpleFeature current;

            @Override
            public SimpleFeature next() {
                current = new SimpleFeature(schema);
                return current;
            }

            @Override
            public void write() throws IOException {
                insert(writeConnection, current);
            }

            @Override
            public void close() {
            }
        };
    }

    /** Inserts the attributes that the feature has a value for, geometries as WKT in the column's SRID. */
    private static void insert(Connection writeConnection, SimpleFeature feature) throws IOException {
        List<String> columns = new ArrayList<>();
        List<String> places = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (AttributeDescriptor item : feature.getType().getAttributeDescriptors()) {
            Object value = feature.getAttribute(item.getLocalName());
            if (null == value) {
                continue;
            }
            columns.add(quote(item.getLocalName()));
            if (item instanceof GeometryDescriptor) {
                places.add("ST_GeomFromText(?, ?)");
                values.add(new WKTWriter().write((Geometry) value));
                values.add(((GeometryDescriptor) item).getSrid());
            } else {
                places.add("?");
                values.add(value instanceof Date && !(value instanceof java.sql.Date) ? new Timestamp(((Date) value).getTime()) : value);
            }
        }
        String sql = "INSERT INTO public." + quote(feature.getType().getTypeName()) + " (" + String.join(", ", columns)
                + ") VALUES (" + String.join(", ", places) + ")";
        try (PreparedStatement statement = writeConnection.prepareStatement(sql)) {
            for (int ctr = 0; ctr < values.size(); ++ctr) {
                statement.setObject(ctr + 1, values.get(ctr));
            }
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    @Override
    public void dispose() {
        try {
            connection.close();
        } catch (SQLException ex) {
            // Nothing left to release.
        }
    }
}
