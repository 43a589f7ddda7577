package dev.prisma.ac.platform;

import java.util.List;
import java.util.Set;

/**
 * Minimal read-only view of a settings node. Values are read by dotted path; sections
 * are returned as subviews.
 */
public interface ConfigView {

    /** Whether a value is stored at the dotted path. */
    boolean isSet(String path);

    /** Value at the dotted path, or {@code fallback} when absent. */
    String getString(String path, String fallback);

    default String getString(String path) {
        // An absent path gives null here, so callers must handle null.
        return getString(path, null);
    }

    boolean getBoolean(String path, boolean fallback);

    /** Integer at the dotted path, else {@code fallback}. */
    int getInt(String path, int fallback);

    /** Long at the dotted path, else {@code fallback}. */
    long getLong(String path, long fallback);

    /** Double at the dotted path, else {@code fallback}. */
    double getDouble(String path, double fallback);

    /** Whether the stored value is a number. */
    boolean isNumber(String path);

    /** Whether the stored value is a list. */
    boolean isList(String path);

    /** The list at the dotted path, as strings. */
    List<String> getStringList(String path);

    /** Whether the stored value is a section. */
    default boolean isSection(String path) {
        // This is true only when section() returns non-null. It therefore depends on section()
        // returning null for leaf values and for missing paths.
        return section(path) != null;
    }

    /** The child section at the dotted path, or {@code null} when none. */
    ConfigView section(String path);

    /** Keys of the direct children. */
    Set<String> keys();
}
