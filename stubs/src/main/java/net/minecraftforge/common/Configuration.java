// Stand-in for Forge 1.5.2's Configuration: reads and writes a config file of typed values grouped in categories.
package net.minecraftforge.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Configuration {
    public static final String CATEGORY_GENERAL = "general";

    private final File file;
    private final Map<String, Map<String, Property>> categories = new TreeMap<String, Map<String, Property>>();

    public Configuration(File file) {
        this.file = file;
        load();
    }

    public void load() {
        categories.clear();
        if (!file.exists()) {
            return;
        }
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            Map<String, Property> category = null;
            String listType = null; // "T:key" of the list being read, or null
            List<String> listValues = new ArrayList<String>();
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (listType != null) {
                    if (line.equals(">")) {
                        put(category, listType, listValues.toArray(new String[0]));
                        listType = null;
                        listValues.clear();
                    } else if (!line.isEmpty()) {
                        listValues.add(line);
                    }
                } else if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                } else if (line.equals("}")) {
                    category = null;
                } else if (line.endsWith("{")) {
                    String name = line.substring(0, line.length() - 1).trim();
                    category = categories.get(name);
                    if (category == null) {
                        category = new TreeMap<String, Property>();
                        categories.put(name, category);
                    }
                } else if (category != null && line.endsWith("<")) {
                    listType = line.substring(0, line.length() - 1).trim();
                } else if (category != null && line.indexOf('=') > 0) {
                    int eq = line.indexOf('=');
                    put(category, line.substring(0, eq).trim(), line.substring(eq + 1));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores a value read from the file; typeAndKey is "T:key", anything else is ignored. */
    private static void put(Map<String, Property> category, String typeAndKey, Object value) {
        if (category == null || typeAndKey.length() < 3 || typeAndKey.charAt(1) != ':') {
            return;
        }
        char type = typeAndKey.charAt(0);
        String key = typeAndKey.substring(2);
        if (value instanceof String[]) {
            category.put(key, new Property(key, type, (String[]) value));
        } else {
            category.put(key, new Property(key, type, (String) value));
        }
    }

    public Property get(String category, String key, String defaultValue) {
        return get(category, new Property(key, 'S', defaultValue));
    }

    public Property get(String category, String key, int defaultValue) {
        return get(category, new Property(key, 'I', Integer.toString(defaultValue)));
    }

    public Property get(String category, String key, double defaultValue) {
        return get(category, new Property(key, 'D', Double.toString(defaultValue)));
    }

    public Property get(String category, String key, boolean defaultValue) {
        return get(category, new Property(key, 'B', Boolean.toString(defaultValue)));
    }

    public Property get(String category, String key, int[] defaultValue) {
        String[] values = new String[defaultValue.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.toString(defaultValue[i]);
        }
        return get(category, new Property(key, 'I', values));
    }

    public Property get(String category, String key, String[] defaultValue) {
        return get(category, new Property(key, 'S', defaultValue.clone()));
    }

    /** Returns the stored property for the category and key, storing the given default if there is none. */
    private Property get(String category, Property defaultProperty) {
        Map<String, Property> properties = categories.get(category);
        if (properties == null) {
            properties = new TreeMap<String, Property>();
            categories.put(category, properties);
        }
        Property existing = properties.get(defaultProperty.name);
        // Returns the stored property as read, even when its value does not parse as the requested
        // type; Forge's typed getters put the default value back in that case.
        if (existing != null) {
            return existing;
        }
        properties.put(defaultProperty.name, defaultProperty);
        return defaultProperty;
    }

    public void save() {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write("# Configuration file\n\n");
            for (Map.Entry<String, Map<String, Property>> category : categories.entrySet()) {
                out.write(category.getKey() + " {\n");
                for (Property p : category.getValue().values()) {
                    if (p.list != null) {
                        out.write("    " + p.type + ":" + p.name + " <\n");
                        for (String value : p.list) {
                            out.write("        " + value + "\n");
                        }
                        out.write("     >\n");
                    } else {
                        out.write("    " + p.type + ":" + p.name + "=" + p.value + "\n");
                    }
                }
                out.write("}\n\n");
            }
        } catch (IOException e) {
            // A failed write throws here, where Forge prints the stack trace and returns.
            throw new UncheckedIOException(e);
        }
    }
}
