// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.event.player;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired off the main thread before a player is let in; a denial becomes the kick screen. */
public class AsyncPlayerPreLoginEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final String name;
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public AsyncPlayerPreLoginEvent(String name) {
        super(true);
        this.name = name;
    }

    public String getName() { return name; }
    public Result getLoginResult() { return result; }
    public String getKickMessage() { return kickMessage; }

    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }

    /**
     * Only two of Bukkit's results; the real enum also has KICK_FULL, KICK_WHITELIST and
     * KICK_OTHER.
     */
    public enum Result { ALLOWED, KICK_BANNED }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
