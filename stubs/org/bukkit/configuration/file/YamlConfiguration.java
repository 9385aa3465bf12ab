// Stand-in for the Bukkit API's YamlConfiguration: hands the reading and writing on to SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options);
    }

    @Override
    public void load(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            Object data = yaml().load(reader);
            for (String key : getKeys(false)) {
                set(key, null);
            }
            // Top-level YAML that is not a map leaves this configuration empty here, where Bukkit
            // rejects it as invalid.
            if (data instanceof Map<?, ?> map) {
                setAll(map);
            }
        }
    }

    @Override
    public void save(File file) throws IOException {
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        Files.writeString(file.toPath(), yaml().dump(toMap()));
    }
}
