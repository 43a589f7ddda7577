// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

/**
 * Base class of a plugin's main class. The server's loader constructs it with the no-argument
 * constructor and then calls {@link #init} once, before onLoad.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private ClassLoader classLoader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /**
     * Gives the plugin its server, plugin.yml, data folder (plugins/NAME), jar and the class loader
     * its classes and resources come from.
     */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, File file, ClassLoader classLoader) {
        // Bukkit's init is package-private and is called by the plugin class loader, which also
        // passes a PluginLoader; here it is public, takes no loader, and any caller may initialize
        // a plugin once.
        if (this.server != null) throw new IllegalStateException("Plugin already initialized");
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.classLoader = classLoader;
        this.logger = new PluginLogger(this);
    }

    @Override public final String getName() { return description.getName(); }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final File getDataFolder() { return dataFolder; }
    protected final File getFile() { return file; }
    protected final ClassLoader getClassLoader() { return classLoader; }
    @Override public final Server getServer() { return server; }
    @Override public Logger getLogger() { return logger; }
    @Override public final boolean isEnabled() { return enabled; }

    /** Flips the state and calls onEnable or onDisable; the plugin manager calls it. */
    public final void setEnabled(boolean enabled) {
        // Bukkit declares setEnabled protected; this stub makes it public but flips the state and
        // calls onEnable or onDisable the same way.
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override public void onLoad() { }
    @Override public void onEnable() { }
    @Override public void onDisable() { }

    /** The command of this plugin under that name, as registered from plugin.yml; null if none. */
    public PluginCommand getCommand(String name) {
        String label = name.toLowerCase(Locale.ROOT);
        PluginCommand command = server.getPluginCommand(label);
        if (command == null || command.getPlugin() != this) {
            command = server.getPluginCommand(getName().toLowerCase(Locale.ROOT) + ":" + label);
        }
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads data folder config.yml, with the jar's config.yml as its defaults. */
    @Override public void reloadConfig() {
        File configFile = new File(dataFolder, "config.yml");
        YamlConfiguration fresh = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            fresh.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
        config = fresh;
    }

    @Override public void saveConfig() {
        File configFile = new File(dataFolder, "config.yml");
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    @Override public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    /** Copies a jar resource into the data folder, keeping an existing file unless replace. */
    @Override public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        String path = resourcePath.replace('\\', '/');
        InputStream in = getResource(path);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + file);
        File out = new File(dataFolder, path);
        try (InputStream source = in) {
            if (out.exists() && !replace) {
                logger.log(Level.WARNING, "Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            Files.copy(source, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    /** A resource of the plugin's jar (through its class loader), or null. */
    @Override public InputStream getResource(String filename) {
        try {
            URL url = classLoader.getResource(filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** The plugin whose class loader loaded the class. */
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        // Bukkit takes the plugin straight from the class's PluginClassLoader; this stub scans the
        // plugin manager's plugins for one with the same loader, and among several prefers the one
        // whose main class package prefixes the class name, throwing IllegalArgumentException when
        // none matches.
        ClassLoader loader = clazz.getClassLoader();
        JavaPlugin match = null;
        for (Plugin p : org.bukkit.Bukkit.getPluginManager().getPlugins()) {
            if (p instanceof JavaPlugin jp && jp.classLoader == loader) {
                String pkg = jp.getClass().getPackageName();
                if (match == null || clazz.getName().startsWith(pkg + ".")) match = jp;
            }
        }
        if (match == null) throw new IllegalArgumentException(clazz + " is not provided by a plugin's class loader");
        return match;
    }

    @Override public String toString() { return description.getFullName(); }
}
