// Stand-in for the EasyCore plug-in and its remote config catalogue (see shared/HOST.md): the
// catalogue is the server folder's easycore/<plug-in name>/ folder.
package host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class EasyCore extends JavaPlugin {
    private final File catalogue;
    private final API api = new API();

    EasyCore(File catalogue) {
        this.catalogue = catalogue;
    }

    public API getAPI() {
        return api;
    }

    public final class API {
        /** The names, without ".yml", of the plug-in's configs whose name contains query in any case. */
        public List<String> searchConfigs(String pluginName, String query) {
            List<String> names = new ArrayList<>();
            File[] files = new File(catalogue, pluginName).listFiles((dir, file) -> file.endsWith(".yml"));
            for (File file : files == null ? new File[0] : files) {
                String name = file.getName().substring(0, file.getName().length() - 4);
                if (name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                    names.add(name);
                }
            }
            names.sort(null);
            return names;
        }

        /** Copies <name>.yml into the plug-in's placeholders/ folder, off the main thread. */
        public CompletableFuture<Boolean> downloadConfig(Plugin plugin, String name) {
            return CompletableFuture.supplyAsync(() -> {
                File source = new File(new File(catalogue, plugin.getName()), name + ".yml");
                if (!source.isFile()) {
                    return false;
                }
                File target = new File(plugin.getDataFolder(), "placeholders/" + name + ".yml");
                try {
                    target.getParentFile().mkdirs();
                    Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    return true;
                } catch (IOException e) {
                    getLogger().warning("Download of " + name + " failed: " + e.getMessage());
                    return false;
                }
            });
        }
    }
}
