// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit;

/** A world rule with its type and default value. */
public final class GameRule<T> {
    public static final GameRule<Boolean> LOCATOR_BAR = new GameRule<>("locatorBar", Boolean.class, true);
    public static final GameRule<Boolean> DO_IMMEDIATE_RESPAWN = new GameRule<>("doImmediateRespawn", Boolean.class, false);

    private final String name;
    private final Class<T> type;
    private final T defaultValue;

    private GameRule(String name, Class<T> type, T defaultValue) {
        this.name = name; this.type = type; this.defaultValue = defaultValue;
    }

    public String getName() { return name; }
    public Class<T> getType() { return type; }
    T defaultValue() { return defaultValue; }

    @Override public String toString() { return name; }
}
