/*
 * Maps the non-transient fields of a config subclass to a UTF-8 YAML file and back. getFields
 * collects the fields from the subclass up to the first superclass in this package, superclass
 * fields first, and getPath turns each field into a dotted key. load walks the parsed YAML along
 * each key and stores the converted values through InternalConverter. save builds nested sections
 * in field order, keeps each field's comment lines, and write prints them by hand so comments can
 * sit above keys. CONFIG_FILE must be set, by a constructor or one of the File overloads, before
 * init, load, reload or save runs.
 */
package de.syleno.configutil;

import de.syleno.configutil.converter.Converter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * The type Base config: the fields of a config class, saved to and loaded from its YAML file.
 * Fields are those declared by the config class and its superclasses above this package; static
 * ones only with @PreserveStatic, transient ones never.
 */
public class BaseConfig implements IConfig {

    /**
     * Shared by every load and save; the File overloads replace it before delegating, so a later
     * reload or save uses the last file given.
     */
    protected transient File CONFIG_FILE = null;
    /**
     * Read by getPath on every call; with PATH_BY_UNDERSCORE a field named mysql_host is stored as
     * host inside a mysql section.
     */
    protected transient ConfigMode CONFIG_MODE = ConfigMode.DEFAULT;
    /**
     * Holds the converters added through addConverter; it is transient and declared in this
     * package, so save never writes it.
     */
    private transient InternalConverter converter = new InternalConverter();

    /**
     * Converters are tried in the order they were added, so the one added first wins for a type
     * that both support.
     */
    public void addConverter(Class<? extends Converter> converter) throws InvalidConverterException {
        this.converter.addConverter(converter);
    }

    @Override
    public void init() throws InvalidConfigurationException {
        // On a first run there is no file, so save writes the current field values, i.e. the
        // defaults, and the file exists afterwards.
        if (CONFIG_FILE.exists()) {
            load();
        } else {
            save();
        }
    }

    @Override
    public void init(File file) throws InvalidConfigurationException {
        CONFIG_FILE = file;
        init();
    }

    @Override
    public void reload() throws InvalidConfigurationException {
        load();
    }

    @Override
    public void load(File file) throws InvalidConfigurationException {
        CONFIG_FILE = file;
        load();
    }

    @Override
    public void save(File file) throws InvalidConfigurationException {
        CONFIG_FILE = file;
        save();
    }

    @Override
    public void load() throws InvalidConfigurationException {
        Object root;
        // A read or parse failure leaves every field as it was, because no field is touched before
        // parsing has finished.
        try (Reader reader = new InputStreamReader(new FileInputStream(CONFIG_FILE), StandardCharsets.UTF_8)) {
            root = new Yaml().load(reader);
        } catch (IOException | YAMLException e) {
            throw new InvalidConfigurationException("Could not read " + CONFIG_FILE, e);
        }
        // An empty file parses to null, which fails the instanceof check on the first key, so
        // every field keeps its value.
        for (Field field : getFields()) {
            // a missing key leaves the field as it is
            Object value = root;
            boolean found = true;
            for (String key : getPath(field).split("\\.")) {
                // A key whose value is explicitly null counts as found, so the field is given
                // null; for a primitive field that fails and is reported below.
                found = value instanceof Map && ((Map<?, ?>) value).containsKey(key);
                if (!found) break;
                value = ((Map<?, ?>) value).get(key);
            }
            if (!found) continue;
            try {
                // Fields set before a failing one keep their new values, because the exception
                // ends the loop partway through.
                field.set(this, converter.fromConfig(field, value));
            } catch (Exception e) {
                throw new InvalidConfigurationException("Value of '" + getPath(field) + "' in " + CONFIG_FILE + " does not fit " + field.getType().getName(), e);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void save() throws InvalidConfigurationException {
        Map<String, Object> root = new LinkedHashMap<>();
        // Every field gets an entry, an empty list when it has no comments, because write uses
        // presence in this map to tell a field's key from a section.
        Map<String, List<String>> comments = new HashMap<>();
        for (Field field : getFields()) {
            String path = getPath(field);
            String[] keys = path.split("\\.");
            // dots in a path nest it into sections
            Map<String, Object> section = root;
            for (int i = 0; i < keys.length - 1; i++) {
                // A section is created by the first field whose path passes through it, so
                // sections appear in the order of their first field.
                section = (Map<String, Object>) section.computeIfAbsent(keys[i], key -> new LinkedHashMap<String, Object>());
            }
            try {
                section.put(keys[keys.length - 1], converter.toConfig(field, field.get(this)));
            } catch (Exception e) {
                throw new InvalidConfigurationException("Could not save '" + path + "' of " + CONFIG_FILE, e);
            }
            List<String> lines = new ArrayList<>();
            // When a field has both annotations, the @Comment line comes before the @Comments
            // lines.
            if (field.isAnnotationPresent(Comment.class)) lines.add(field.getAnnotation(Comment.class).value());
            if (field.isAnnotationPresent(Comments.class)) lines.addAll(Arrays.asList(field.getAnnotation(Comments.class).value()));
            comments.put(path, lines);
        }
        // getAbsoluteFile gives a bare relative name such as chat.yml a parent, so its folder can
        // be created.
        File folder = CONFIG_FILE.getAbsoluteFile().getParentFile();
        if (folder != null) folder.mkdirs();
        DumperOptions options = new DumperOptions();
        // BLOCK style spreads lists and maps over indented lines instead of inline brackets, and
        // write then indents those lines further.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(CONFIG_FILE), StandardCharsets.UTF_8)) {
            write(writer, new Yaml(options), root, comments, "", "");
        } catch (IOException | YAMLException e) {
            throw new InvalidConfigurationException("Could not write " + CONFIG_FILE, e);
        }
    }

    /**
     * Writes a section key by key: a field's comments as "# " lines above its key, a section that
     * only paths made as a key with its own keys indented below.
     */
    @SuppressWarnings("unchecked")
    private void write(Writer writer, Yaml yaml, Map<String, Object> section, Map<String, List<String>> comments, String prefix, String indent) throws IOException {
        // Example: the fields mysql.host and mysql.port give one "mysql:" line, then host and port
        // indented by two spaces, each below its own comment lines.
        for (Map.Entry<String, Object> entry : section.entrySet()) {
            String path = prefix + entry.getKey();
            if (!comments.containsKey(path)) {
                writer.write(indent + entry.getKey() + ":\n");
                write(writer, yaml, (Map<String, Object>) entry.getValue(), comments, path + ".", indent + "  ");
                continue;
            }
            for (String comment : comments.get(path)) {
                writer.write(indent + "# " + comment + "\n");
            }
            // Dumping a one-entry map gives the key and its value as YAML, e.g. "port: 3306";
            // every line of a multi-line value gets the section's indent.
            for (String line : yaml.dump(Collections.singletonMap(entry.getKey(), entry.getValue())).split("\n")) {
                writer.write(indent + line + "\n");
            }
        }
    }

    private String getPath(Field field) {
        Path path = field.getAnnotation(Path.class);
        // An empty @Path value falls back to the field name, as if the annotation were absent.
        if (path != null && !path.value().isEmpty()) return path.value();
        return CONFIG_MODE == ConfigMode.PATH_BY_UNDERSCORE ? field.getName().replace('_', '.') : field.getName();
    }

    private List<Field> getFields() {
        List<Field> fields = new ArrayList<>();
        // The walk stops at the first class in this package, so a config class that is itself
        // declared in this package contributes no fields.
        for (Class<?> type = getClass(); type.getPackage() != BaseConfig.class.getPackage(); type = type.getSuperclass()) {
            List<Field> declared = new ArrayList<>();
            // The JDK does not specify the order of getDeclaredFields, and the keys of one class
            // are saved in that order.
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                PreserveStatic preserveStatic = field.getAnnotation(PreserveStatic.class);
                // Synthetic fields, such as an inner class's reference to its outer instance, are
                // skipped.
                if (field.isSynthetic() || Modifier.isTransient(modifiers)) continue;
                // A static field is kept only when @PreserveStatic has the value true; one value
                // is then shared by all instances, so a load changes it for every instance.
                if (Modifier.isStatic(modifiers) && (preserveStatic == null || !preserveStatic.value())) continue;
                // Needed so that private fields can be read by save and set by load.
                field.setAccessible(true);
                declared.add(field);
            }
            // superclass fields come first in the file
            fields.addAll(0, declared);
        }
        return fields;
    }
}
