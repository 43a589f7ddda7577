/*
 * Adapts a Bukkit ConfigurationSection to the platform-neutral ConfigView. Each getter delegates
 * straight to the section with the caller's fallback. Child sections are wrapped in new views, so
 * nested lookups stay behind the same interface all the way down.
 */
package dev.prisma.ac.compat;

import dev.prisma.ac.platform.ConfigView;
import org.bukkit.configuration.ConfigurationSection;

import java.util.List;
import java.util.Set;

/** {@link ConfigView} over a Bukkit configuration section (config.yml or a part of it). */
public final class BukkitConfigView implements ConfigView {

    private final ConfigurationSection section;

    public BukkitConfigView(ConfigurationSection section) {
        this.section = section;
    }

    @Override public boolean isSet(String path) { return section.isSet(path); }
    @Override public String getString(String path, String fallback) { return section.getString(path, fallback); }
    @Override public boolean getBoolean(String path, boolean fallback) { return section.getBoolean(path, fallback); }
    @Override public int getInt(String path, int fallback) { return section.getInt(path, fallback); }
    @Override public long getLong(String path, long fallback) { return section.getLong(path, fallback); }
    @Override public double getDouble(String path, double fallback) { return section.getDouble(path, fallback); }
    /**
     * Inspects the raw stored object, so only a value actually held as a Number counts; a missing
     * path yields null, and instanceof then gives false.
     */
    @Override public boolean isNumber(String path) { return section.get(path) instanceof Number; }
    @Override public boolean isList(String path) { return section.isList(path); }
    @Override public List<String> getStringList(String path) { return section.getStringList(path); }

    @Override
    public ConfigView section(String path) {
        ConfigurationSection child = section.getConfigurationSection(path);
        // Null when the path is absent or does not hold a section, so callers must check before
        // reading from the child.
        return child == null ? null : new BukkitConfigView(child);
    }

    /**
     * Only the keys written in the file: Bukkit leaves the jar defaults out unless copyDefaults
     * is on, which is what lets missing sections be noticed.
     */
    @Override public Set<String> keys() { return section.getKeys(false); }
}
