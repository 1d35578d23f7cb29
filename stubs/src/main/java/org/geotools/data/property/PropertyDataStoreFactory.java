/* Stand-in for GeoTools' PropertyDataStoreFactory (not served here): each .properties file of the
 * "directory" parameter is a feature type; its first line is "_=name:Type,...", then one
 * "id=value|value|..." line a feature, geometries as WKT. */
package org.geotools.data.property;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

/**
 * Reads every .properties file eagerly into a MemoryDataStore, so edits never reach the files;
 * GeoTools' property store writes them back.
 */
public class PropertyDataStoreFactory implements DataStoreFactorySpi {

    private static final Map<String, Class<?>> TYPES = Map.of("String", String.class, "Integer", Integer.class,
            "Long", Long.class, "Double", Double.class, "Boolean", Boolean.class);

    @Override
    public DataStore createDataStore(Map<String, Serializable> params) throws IOException {
        File directory = new File((String) params.get("directory"));
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".properties"));
        if (null == files) {
            throw new IOException("no directory \"" + directory + "\"");
        }
        MemoryDataStore result = new MemoryDataStore();
        for (File file : files) {
            readFile(file, result);
        }
        return result;
    }

    private static void readFile(File file, MemoryDataStore target) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                lines.add(line);
            }
        }
        if (lines.isEmpty() || !lines.get(0).startsWith("_=")) {
            throw new IOException("no \"_=\" type line in \"" + file.getName() + "\"");
        }
        List<AttributeDescriptor> descriptors = new ArrayList<>();
        for (String item : lines.get(0).substring(2).split(",")) {
            String[] parts = item.trim().split(":");
            // Only five scalar type names and JTS geometry class names are known here; a trailing
            // ":srid=..." is ignored and a leading "*" default-geometry mark stays in the name,
            // whereas GeoTools honours both.
            Class<?> binding = TYPES.get(parts[1]);
            if (null == binding) {
                try {
                    binding = Class.forName("com.vividsolutions.jts.geom." + parts[1]);
                } catch (ClassNotFoundException ex) {
                    throw new IOException("unknown type \"" + parts[1] + "\" in \"" + file.getName() + "\"", ex);
                }
                descriptors.add(new GeometryDescriptor(parts[0], binding, 0));
            } else {
                descriptors.add(new AttributeDescriptor(parts[0], binding));
            }
        }
        SimpleFeatureType schema = new SimpleFeatureType(FilenameUtils.getBaseName(file.getName()), descriptors);
        List<SimpleFeature> features = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            // The id before "=" is dropped, so features don't keep the file's feature ids as they
            // do in GeoTools.
            String[] values = line.substring(line.indexOf('=') + 1).split("\\|", -1);
            SimpleFeature feature = new SimpleFeature(schema);
            for (int ctr = 0; ctr < descriptors.size() && ctr < values.length; ++ctr) {
                feature.setAttribute(descriptors.get(ctr).getLocalName(), parseValue(descriptors.get(ctr).getBinding(), values[ctr]));
            }
            features.add(feature);
        }
        target.addFeatures(schema, features);
    }

    private static Object parseValue(Class<?> binding, String text) throws IOException {
        if (String.class == binding) {
            return text;
        }
        if (text.trim().isEmpty()) {
            return null;
        }
        try {
            if (Geometry.class.isAssignableFrom(binding)) {
                return new WKTReader().read(text);
            }
            return binding.getMethod("valueOf", String.class).invoke(null, text.trim());
        } catch (ParseException | ReflectiveOperationException ex) {
            throw new IOException("bad " + binding.getSimpleName() + " value \"" + text + "\"", ex);
        }
    }
}
