// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** The server's ban list by player name; a name the server never saw cannot be banned. */
public class BanList<T> {
    public enum Type { NAME, IP }

    private final Server server;
    private final Map<String, BanEntry<T>> entries = new LinkedHashMap<>();

    public BanList(Server server) { this.server = server; }

    /** Null when the name belongs to no known player. */
    public synchronized BanEntry<T> addBan(String target, String reason, Date expires, String source) {
        OfflinePlayer known = server.getOfflinePlayerIfCached(target);
        if (known == null) return null;
        BanEntry<T> entry = new BanEntry<>(known.getName(), reason, new Date(), expires, source);
        entries.put(known.getName().toLowerCase(Locale.ROOT), entry);
        return entry;
    }

    public synchronized void pardon(String target) { entries.remove(target.toLowerCase(Locale.ROOT)); }

    public synchronized Set<BanEntry<T>> getBanEntries() { return new LinkedHashSet<>(entries.values()); }

    /** The entry for a name, dropped once expired. */
    public synchronized BanEntry<T> getBanEntry(String target) {
        BanEntry<T> e = entries.get(target.toLowerCase(Locale.ROOT));
        if (e != null && e.getExpiration() != null && e.getExpiration().getTime() <= System.currentTimeMillis()) {
            entries.remove(target.toLowerCase(Locale.ROOT));
            return null;
        }
        return e;
    }

    public boolean isBanned(String target) { return getBanEntry(target) != null; }
}
