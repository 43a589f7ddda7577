// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A tree of values addressed by dotted paths ("a.b.c"). Getters without an explicit fallback fall
 * back to the root's defaults; getters with one use it instead.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    /** Set here or in the defaults. */
    boolean contains(String path);

    /** Set here, defaults not counted. */
    boolean isSet(String path);

    Object get(String path);

    Object get(String path, Object def);

    /** Null removes the path; a map or a section becomes a section. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    ConfigurationSection createSection(String path, Map<?, ?> map);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path);

    double getDouble(String path, double def);

    long getLong(String path);

    long getLong(String path, long def);

    List<?> getList(String path);

    List<?> getList(String path, List<?> def);

    List<String> getStringList(String path);

    List<Map<?, ?>> getMapList(String path);

    boolean isString(String path);

    boolean isInt(String path);

    boolean isLong(String path);

    boolean isDouble(String path);

    boolean isBoolean(String path);

    boolean isList(String path);

    boolean isConfigurationSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    /** The comment lines above the key (null for a blank line); empty if none. */
    List<String> getComments(String path);

    /** The comment after the value on the key's line; empty if none. */
    List<String> getInlineComments(String path);

    void setComments(String path, List<String> comments);

    void setInlineComments(String path, List<String> comments);
}
