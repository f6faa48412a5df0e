/*
 * Loads every .yml file under the plugin's placeholders folder and indexes the "placeholders" and
 * "formats" sections of each file by its relative path. loadAllConfigs first makes sure the folder
 * exists and that placeholders/config.yml is present, by moving or copying a root config.yml or
 * else copying the bundled default. It loads that file and then scans the folder recursively, and
 * each file goes through loadConfigFile, which fills the three shared maps. Getters hand out those
 * maps and lookups read them, and saveConfig writes a loaded FileConfiguration back to its path
 * under the data folder.
 */
package com.daltavex.easyplaceholders;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class FileManager {
    private final EasyPlaceholders plugin;
    /**
     * Keys are relative paths with forward slashes, such as "placeholders/math/add.yml", and this
     * map is the only record of which files were loaded.
     */
    private final Map<String, FileConfiguration> configFiles;
    // Combined structure: file path -> map of keys to ConfigurationSections
    private final Map<String, Map<String, ConfigurationSection>> placeholdersByFile;
    /**
     * Like placeholdersByFile, a file gets an entry only if it has at least one format that is a
     * section.
     */
    private final Map<String, Map<String, ConfigurationSection>> formatsByFile;
    
    /**
     * Loading runs inside the constructor, so the plugin's data folder must already be usable when
     * this object is built.
     */
    public FileManager(EasyPlaceholders plugin) {
        this.plugin = plugin;
        this.configFiles = new HashMap<>();
        this.placeholdersByFile = new HashMap<>();
        this.formatsByFile = new HashMap<>();
        loadAllConfigs();
    }
    
    /**
     * The maps are cleared in place rather than replaced, so any map a caller got from a getter is
     * emptied and refilled by a reload.
     */
    public void loadAllConfigs() {
        configFiles.clear();
        placeholdersByFile.clear();
        formatsByFile.clear();
        
        // Create placeholders folder if it doesn't exist
        File placeholdersFolder = new File(plugin.getDataFolder(), "placeholders");
        if (!placeholdersFolder.exists()) {
            placeholdersFolder.mkdirs();
        }
        
        // Move config.yml to placeholders/ folder if it exists in root
        File configFile = new File(placeholdersFolder, "config.yml");
        // Migration runs only when placeholders/config.yml is missing, and a root config.yml is
        // used in preference to the bundled default.
        if (!configFile.exists()) {
            File oldConfig = new File(plugin.getDataFolder(), "config.yml");
            if (oldConfig.exists()) {
                try {
                    // Move the file
                    java.nio.file.Files.move(
                        oldConfig.toPath(), 
                        configFile.toPath(), 
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING
                    );
                    plugin.getLogger().info("Moved config.yml to placeholders/ folder");
                } catch (Exception e) {
                    // If the move fails, a copy is tried instead, which leaves the root config.yml
                    // where it was.
                    plugin.getLogger().warning("Failed to move config.yml to placeholders folder: " + e.getMessage());
                    // If move fails, try copying
                    try {
                        java.nio.file.Files.copy(
                            oldConfig.toPath(),
                            configFile.toPath(),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING
                        );
                        plugin.getLogger().info("Copied config.yml to placeholders/ folder");
                    } catch (Exception ex) {
                        plugin.getLogger().severe("Failed to copy config.yml to placeholders folder!");
                    }
                }
            } else {
                // If config.yml doesn't exist anywhere, create it from resources
                try (InputStream is = plugin.getResource("config.yml")) {
                    // A null resource only logs a warning, so no config.yml is created and the
                    // load below is skipped.
                    if (is != null) {
                        java.nio.file.Files.copy(
                            is,
                            configFile.toPath(),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING
                        );
                        plugin.getLogger().info("Created default config.yml in placeholders/ folder");
                    } else {
                        plugin.getLogger().warning("Could not find default config.yml resource!");
                    }
                } catch (Exception e) {
                    plugin.getLogger().severe("Failed to create config.yml in placeholders folder: " + e.getMessage());
                }
            }
        }
        
        // Load config.yml from placeholders folder
        if (configFile.exists()) {
            // config.yml is registered before the scan so that its key is already present and the
            // scan does not load it a second time.
            loadConfigFile("placeholders/config.yml", YamlConfiguration.loadConfiguration(configFile));
        }
        
        // Load all other .yml files from placeholders folder (recursively)
        if (placeholdersFolder.exists() && placeholdersFolder.isDirectory()) {
            loadConfigsFromDirectory(placeholdersFolder, "placeholders/");
        }
    }
    
    /**
     * Only direct children of "placeholders" and "formats" that are themselves sections are
     * indexed, and scalar children are dropped; for example, placeholders.greet.text is indexed
     * under "greet", but placeholders.version: 2 is not.
     */
    private void loadConfigFile(String filePath, FileConfiguration config) {
        // Normalize path to use forward slashes
        filePath = filePath.replace('\\', '/');
        configFiles.put(filePath, config);
        
        // Load placeholders from this file
        ConfigurationSection placeholders = config.getConfigurationSection("placeholders");
        if (placeholders != null) {
            Map<String, ConfigurationSection> filePlaceholders = new HashMap<>();
            for (String key : placeholders.getKeys(false)) {
                ConfigurationSection placeholder = placeholders.getConfigurationSection(key);
                if (placeholder != null) {
                    filePlaceholders.put(key, placeholder);
                }
            }
            // A file with no usable placeholder sections gets no entry, so a lookup against it
            // returns null, just as it does for an unknown file.
            if (!filePlaceholders.isEmpty()) {
                placeholdersByFile.put(filePath, filePlaceholders);
            }
        }
        
        // Load formats from this file
        ConfigurationSection formats = config.getConfigurationSection("formats");
        if (formats != null) {
            Map<String, ConfigurationSection> fileFormats = new HashMap<>();
            for (String key : formats.getKeys(false)) {
                ConfigurationSection format = formats.getConfigurationSection(key);
                if (format != null) {
                    // Quote all placeholder fields
                    String placeholder = format.getString("placeholder");
                    // For example, %player_name% becomes '%player_name%', and a value that starts
                    // with ' or " is left unchanged. Only the first character is checked. The
                    // change is made to the loaded config itself, so a later saveConfig of this
                    // file writes the quoted value to disk.
                    if (placeholder != null && !placeholder.startsWith("'") && !placeholder.startsWith("\"")) {
                        // Wrap in single quotes if not already quoted
                        format.set("placeholder", "'" + placeholder + "'");
                    }
                    fileFormats.put(key, format);
                }
            }
            if (!fileFormats.isEmpty()) {
                formatsByFile.put(filePath, fileFormats);
            }
        }
    }
    
    /**
     * path is the relative prefix of directory and always ends with "/", so it can be joined
     * directly to a child's name.
     */
    private void loadConfigsFromDirectory(File directory, String path) {
        File[] files = directory.listFiles();
        if (files == null) return;
        
        // Sort files to ensure consistent loading order
        java.util.Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        
        for (File file : files) {
            // The name check runs before the directory test, so a directory called lang.yml or
            // settings.yml is skipped too, at any depth.
            String fileName = file.getName();
            
            // Skip files and directories we don't want
            if (fileName.equals("lang.yml") || 
                fileName.equals("settings.yml") || 
                fileName.equals("placeholders.dump")) {
                continue;
            }
            
            if (file.isDirectory()) {
                // For example, a folder math inside the placeholders folder is scanned with the
                // prefix "placeholders/math/".
                loadConfigsFromDirectory(file, path + fileName + "/");
            } else if (fileName.endsWith(".yml")) {
                String relativePath = path + fileName;
                // Only load if we haven't already loaded this file
                // (placeholders/config.yml is loaded before the directory scan)
                if (!configFiles.containsKey(relativePath)) {
                    // Files that do not end in .yml are ignored.
                    loadConfigFile(relativePath, YamlConfiguration.loadConfiguration(file));
                }
            }
        }
    }
    
    /**
     * This returns the live internal map, so callers see reloads and any change they make affects
     * this manager.
     */
    public Map<String, Map<String, ConfigurationSection>> getPlaceholdersByFile() {
        return placeholdersByFile;
    }
    
    public Map<String, Map<String, ConfigurationSection>> getFormatsByFile() {
        return formatsByFile;
    }
    
    /**
     * Returns null when either the file or the placeholder key is unknown. The name is normalized
     * first, so "placeholders\\a.yml" matches "placeholders/a.yml".
     */
    public ConfigurationSection getPlaceholderSection(String fileName, String placeholder) {
        // Normalize path to use forward slashes
        fileName = fileName.replace('\\', '/');
        Map<String, ConfigurationSection> filePlaceholders = placeholdersByFile.get(fileName);
        if (filePlaceholders != null) {
            return filePlaceholders.get(placeholder);
        }
        return null;
    }
    
    /**
     * fileName is looked up exactly as given, so it must use the forward-slash form that the keys
     * are stored in; null is returned when the file or the format is absent.
     */
    public ConfigurationSection getFormatSection(String fileName, String format) {
        Map<String, ConfigurationSection> fileFormats = formatsByFile.get(fileName);
        if (fileFormats != null) {
            return fileFormats.get(format);
        }
        return null;
    }
    
    /**
     * This is a live key-set view of configFiles, so it reflects later reloads.
     */
    public Set<String> getConfigFiles() {
        return configFiles.keySet();
    }
    
    public Map<String, FileConfiguration> getConfigFilesMap() {
        return configFiles;
    }
    
    /**
     * Get all directories that contain loaded config files
     * @return Set of directory paths (e.g., "placeholders/math")
     */
    public Set<String> getSubdirectories() {
        // TreeSet returns the directories sorted and without duplicates; for example,
        // "placeholders/math/add.yml" and "placeholders/math/sub.yml" both add
        // "placeholders/math".
        Set<String> directories = new java.util.TreeSet<>();
        for (String path : configFiles.keySet()) {
            int lastSlash = path.lastIndexOf('/');
            if (lastSlash != -1) {
                directories.add(path.substring(0, lastSlash));
            }
        }
        return directories;
    }
    
    /**
     * Get all files grouped by their parent directory
     * @return Map of directory path -> Set of file names in that directory
     */
    public Map<String, Set<String>> getFilesByDirectory() {
        Map<String, Set<String>> filesByDir = new HashMap<>();
        // The "" entry is always present, even when empty, so callers can read it without a null
        // check.
        filesByDir.put("", new java.util.TreeSet<>()); // Files without a directory
        
        for (String path : configFiles.keySet()) {
            path = path.replace('\\', '/');
            int lastSlash = path.lastIndexOf('/');
            if (lastSlash == -1) {
                // File path without a directory part
                filesByDir.get("").add(path);
            } else {
                String dir = path.substring(0, lastSlash);
                String file = path.substring(lastSlash + 1);
                // For example, "placeholders/math/add.yml" adds "add.yml" to the set under
                // "placeholders/math".
                filesByDir.computeIfAbsent(dir, k -> new java.util.TreeSet<>()).add(file);
            }
        }

        return filesByDir;
    }
    
    /**
     * The lookup uses fileName exactly as given, so a name that is not loaded does nothing.
     * Failures are logged and not thrown, and the file is written relative to the plugin data
     * folder.
     */
    public void saveConfig(String fileName) {
        FileConfiguration config = configFiles.get(fileName);
        if (config != null) {
            try {
                // Normalize path to use forward slashes
                String normalizedPath = fileName.replace('\\', '/');
                File file;
                
                // Paths are resolved relative to the plugin data folder
                if (normalizedPath.startsWith("placeholders/")) {
                    file = new File(plugin.getDataFolder(), normalizedPath);
                } else {
                    file = new File(plugin.getDataFolder(), normalizedPath);
                }
                
                // Create parent directories if they don't exist
                file.getParentFile().mkdirs();
                // Parent directories are created first so that a file in a nested folder can be
                // saved even if its folder was deleted.
                config.save(file);
            } catch (Exception e) {
                plugin.getLogger().severe("Could not save config file: " + fileName);
                e.printStackTrace();
            }
        }
    }
}
