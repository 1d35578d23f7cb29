/* Stand-in for GeoTools' ShapefileDataStoreFactory (not served here): reads the .shp named by the
 * "url" parameter with its .dbf: points, polylines (as MultiLineString), polygons (as MultiPolygon)
 * and multipoints, and the C, N, F, L and D fields. */
package org.geotools.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFactorySpi;
import org.geotools.data.MemoryDataStore;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;

import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

/**
 * Reads the whole .shp and .dbf into memory at once and serves them from a MemoryDataStore,
 * whereas GeoTools streams records from the files; the .prj and .shx are never read, so features
 * get no coordinate reference system.
 */
public class ShapefileDataStoreFactory implements DataStoreFactorySpi {

    private static final GeometryFactory GEOMETRY_FACTORY = new GeometryFactory();

    @Override
    public DataStore createDataStore(Map<String, Serializable> params) throws IOException {
        File shpFile;
        try {
            shpFile = new File(((URL) params.get("url")).toURI());
        } catch (URISyntaxException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
        String baseName = FilenameUtils.getBaseName(shpFile.getName());
        ByteBuffer shp = ByteBuffer.wrap(Files.readAllBytes(shpFile.toPath()));
        ByteBuffer dbf = ByteBuffer.wrap(Files.readAllBytes(sibling(shpFile, "dbf").toPath())).order(ByteOrder.LITTLE_ENDIAN);

        // Z and M shape types fold into their 2D base type, so Z and M values are dropped, while
        // GeoTools keeps Z.
        int shapeType = shp.order(ByteOrder.LITTLE_ENDIAN).getInt(32) % 10;
        Class<?> binding = 1 == shapeType ? Point.class : 3 == shapeType ? MultiLineString.class
                : 5 == shapeType ? MultiPolygon.class : 8 == shapeType ? MultiPoint.class : Geometry.class;
        List<AttributeDescriptor> descriptors = new ArrayList<>();
        descriptors.add(new GeometryDescriptor("the_geom", binding, 0));

        // dBase header: record count, header and record length, then 32-byte field descriptors up to 0x0D.
        int recordCount = dbf.getInt(4);
        int headerLength = dbf.getShort(8);
        int recordLength = dbf.getShort(10);
        List<char[]> fieldTypes = new ArrayList<>();
        for (int offset = 32; offset < headerLength - 1 && 0x0D != dbf.get(offset); offset += 32) {
            byte[] nameBytes = new byte[11];
            dbf.get(offset, nameBytes);
            String name = new String(nameBytes, StandardCharsets.ISO_8859_1).split("\0")[0].trim();
            char type = (char) dbf.get(offset + 11);
            fieldTypes.add(new char[] {type, (char) (dbf.get(offset + 16) & 0xFF), (char) dbf.get(offset + 17)});
            // Numeric fields with no decimals always become Long, where GeoTools picks Integer for
            // narrow fields.
            descriptors.add(new AttributeDescriptor(name, 'C' == type ? String.class : 'L' == type ? Boolean.class
                    : 'D' == type ? java.util.Date.class : 0 == dbf.get(offset + 17) && 'N' == type ? Long.class : Double.class));
        }
        SimpleFeatureType schema = new SimpleFeatureType(baseName, descriptors);

        List<SimpleFeature> features = new ArrayList<>();
        int shpOffset = 100;
        for (int record = 0; record < recordCount; ++record) {
            int dbfOffset = headerLength + record * recordLength;
            int contentLength = shp.order(ByteOrder.BIG_ENDIAN).getInt(shpOffset + 4) * 2;
            Geometry geometry = readShape(shp.order(ByteOrder.LITTLE_ENDIAN), shpOffset + 8);
            shpOffset += 8 + contentLength;
            if ('*' == dbf.get(dbfOffset)) {
                continue;
            }
            SimpleFeature feature = new SimpleFeature(schema);
            feature.setAttribute("the_geom", geometry);
            int fieldOffset = dbfOffset + 1;
            for (int field = 0; field < fieldTypes.size(); ++field) {
                char[] fieldType = fieldTypes.get(field);
                byte[] valueBytes = new byte[fieldType[1]];
                dbf.get(fieldOffset, valueBytes);
                fieldOffset += fieldType[1];
                String name = descriptors.get(field + 1).getLocalName();
                feature.setAttribute(name, parseField(fieldType[0], fieldType[2], new String(valueBytes, StandardCharsets.ISO_8859_1).trim()));
            }
            features.add(feature);
        }
        MemoryDataStore result = new MemoryDataStore();
        result.addFeatures(schema, features);
        return result;
    }

    private static File sibling(File shpFile, String extension) throws IOException {
        for (String item : new String[] {extension, extension.toUpperCase()}) {
            File result = new File(shpFile.getParentFile(), FilenameUtils.getBaseName(shpFile.getName()) + "." + item);
            if (result.isFile()) {
                return result;
            }
        }
        throw new IOException("no ." + extension + " beside \"" + shpFile.getName() + "\"");
    }

    private static Object parseField(char type, char decimals, String text) throws IOException {
        if (text.isEmpty() || ('C' != type && text.startsWith("*"))) {
            return 'C' == type ? text : null;
        }
        switch (type) {
        case 'C':
            return text;
        case 'L':
            return "TtYy".indexOf(text.charAt(0)) >= 0 ? Boolean.TRUE : "FfNn".indexOf(text.charAt(0)) >= 0 ? Boolean.FALSE : null;
        case 'D':
            try {
                return new SimpleDateFormat("yyyyMMdd").parse(text);
            } catch (ParseException ex) {
                throw new IOException("bad date \"" + text + "\"", ex);
            }
        default:
            return 'N' == type && 0 == decimals ? (Object) Long.valueOf(text) : (Object) Double.valueOf(text);
        }
    }

    private static Geometry readShape(ByteBuffer shp, int offset) {
        int shapeType = shp.getInt(offset) % 10;
        if (1 == shapeType) {
            return GEOMETRY_FACTORY.createPoint(new Coordinate(shp.getDouble(offset + 4), shp.getDouble(offset + 12)));
        }
        if (8 == shapeType) {
            return GEOMETRY_FACTORY.createMultiPoint(readPoints(shp, offset + 40, shp.getInt(offset + 36)));
        }
        if (3 != shapeType && 5 != shapeType) {
            return null;
        }
        // Polyline and polygon: a box, the part and point counts, the parts' first indexes, the points.
        int numParts = shp.getInt(offset + 36);
        int numPoints = shp.getInt(offset + 40);
        int pointsOffset = offset + 44 + 4 * numParts;
        List<Coordinate[]> parts = new ArrayList<>();
        for (int part = 0; part < numParts; ++part) {
            int first = shp.getInt(offset + 44 + 4 * part);
            int last = part + 1 < numParts ? shp.getInt(offset + 48 + 4 * part) : numPoints;
            parts.add(readPoints(shp, pointsOffset + 16 * first, last - first));
        }
        if (3 == shapeType) {
            LineString[] lines = new LineString[parts.size()];
            for (int part = 0; part < lines.length; ++part) {
                lines[part] = GEOMETRY_FACTORY.createLineString(parts.get(part));
            }
            return GEOMETRY_FACTORY.createMultiLineString(lines);
        }
        // Clockwise rings are shells, the others holes of the shell before them.
        List<Polygon> polygons = new ArrayList<>();
        LinearRing shell = null;
        List<LinearRing> holes = new ArrayList<>();
        for (Coordinate[] ring : parts) {
            if (!CGAlgorithms.isCCW(ring) && null != shell) {
                polygons.add(GEOMETRY_FACTORY.createPolygon(shell, holes.toArray(new LinearRing[0])));
                holes.clear();
            }
            if (!CGAlgorithms.isCCW(ring) || null == shell) {
                shell = GEOMETRY_FACTORY.createLinearRing(ring);
            } else {
                holes.add(GEOMETRY_FACTORY.createLinearRing(ring));
            }
        }
        if (null != shell) {
            polygons.add(GEOMETRY_FACTORY.createPolygon(shell, holes.toArray(new LinearRing[0])));
        }
        return GEOMETRY_FACTORY.createMultiPolygon(polygons.toArray(new Polygon[0]));
    }

    private static Coordinate[] readPoints(ByteBuffer shp, int offset, int count) {
        Coordinate[] result = new Coordinate[count];
        for (int ctr = 0; ctr < count; ++ctr) {
            result[ctr] = new Coordinate(shp.getDouble(offset + 16 * ctr), shp.getDouble(offset + 16 * ctr + 8));
        }
        return result;
    }
}
