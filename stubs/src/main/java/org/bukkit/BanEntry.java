// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit;

import java.util.Date;

/** One ban: who, why, by whom, until when (null = forever). */
public class BanEntry<T> {
    private final String target;
    private final String reason;
    private final Date created;
    private final Date expiration;
    private final String source;

    /**
     * Fixed at creation, unlike Bukkit's BanEntry, whose created, source, expiration and reason
     * have setters.
     */
    public BanEntry(String target, String reason, Date created, Date expiration, String source) {
        this.target = target; this.reason = reason; this.created = created;
        this.expiration = expiration; this.source = source;
    }

    public String getTarget() { return target; }
    public String getReason() { return reason; }
    public Date getCreated() { return created; }
    public Date getExpiration() { return expiration; }
    public String getSource() { return source; }
}
