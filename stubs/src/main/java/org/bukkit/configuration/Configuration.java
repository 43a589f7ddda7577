// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.configuration;

/** A root section that may have a second configuration as its defaults. */
public interface Configuration extends ConfigurationSection {
    Configuration getDefaults();

    void setDefaults(Configuration defaults);
}
