// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.plugin;

/** A plugin.yml that cannot be used. */
public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) { super(message); }
}
