// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

import org.bukkit.attribute.Attribute;

/** Values looked up by key. */
public interface Registry<T> {
    /** The attributes, keyed like the game: MAX_HEALTH is minecraft:max_health. */
    Registry<Attribute> ATTRIBUTE = key -> constant(Attribute.class, key);

    T get(NamespacedKey key);

    /** The public static constant of {@code type} whose field name, lowercased, is the key. */
    private static <T> T constant(Class<T> type, NamespacedKey key) {
        if (!key.getNamespace().equals("minecraft")) return null;
        for (Field f : type.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == type
                    && f.getName().toLowerCase(Locale.ROOT).equals(key.getKey())) {
                try {
                    return type.cast(f.get(null));
                } catch (IllegalAccessException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
