// Stand-in for Bukkit's YamlConfiguration (see shared/HOST.md), on SnakeYAML. An unquoted date
// loads as a java.util.Date, as on Bukkit.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Loads YAML with SnakeYAML's SafeConstructor into sections via fill and saves the tree as
 * two-space block YAML.
 */
public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) {
            return config;
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            config.load(reader, file.getPath());
        } catch (IOException e) {
            Logger.getLogger("Config").severe("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        config.load(reader, "reader");
        return config;
    }

    private void load(Reader reader, String source) {
        try {
            Object root = yaml().load(reader);
            // A non-map top level, such as a list, is dropped silently here, whereas Bukkit logs
            // it as invalid.
            if (root instanceof Map<?, ?> map) {
                fill(this, map);
            }
        } catch (RuntimeException e) {
            values.clear();
            Logger.getLogger("Config").severe("Cannot load " + source + ": " + e.getMessage());
        }
    }

    @Override
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            yaml().dump(toMap(), writer);
        }
    }

    private static Yaml yaml() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(dumper), dumper);
    }
}
