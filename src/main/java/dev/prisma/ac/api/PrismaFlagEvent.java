package dev.prisma.ac.api;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * A cancellable Bukkit event that carries one flag: the player, their id and name, the check and
 * its category, detail text, the violation level and whether the flag counts toward punishment.
 * Listeners read these values and may cancel the event. The static HandlerList and getHandlerList
 * follow the pattern Bukkit uses to register listeners.
 */
public final class PrismaFlagEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final UUID uuid;
    private final String name;
    private final String check;
    private final String category;
    private final String info;
    private final double violationLevel;
    private final boolean punishable;
    private boolean cancelled;

    public PrismaFlagEvent(Player player, UUID uuid, String name, String check, String category,
                           String info, double violationLevel, boolean punishable) {
        // Bukkit requires events fired off the main server thread to be marked asynchronous, so
        // the flag follows the thread that builds the event.
        super(!Bukkit.isPrimaryThread());
        this.player = player;
        this.uuid = uuid;
        this.name = name;
        this.check = check;
        this.category = category;
        this.info = info;
        this.violationLevel = violationLevel;
        this.punishable = punishable;
    }

    public Player getPlayer() { return player; }
    public UUID getUniqueId() { return uuid; }
    public String getPlayerName() { return name; }
    public String getCheck() { return check; }
    public String getCategory() { return category; }
    public String getInfo() { return info; }
    public double getViolationLevel() { return violationLevel; }
    public boolean isPunishable() { return punishable; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }

    /**
     * Lets the code that fires the event skip building one when no listener is registered.
     */
    public static boolean hasListeners() { return HANDLERS.getRegisteredListeners().length > 0; }
}
