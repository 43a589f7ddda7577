/*
 * Runs test zombies that circle around the player who asked for them. handle reads the command and
 * either summons a new zombie or moves the player's existing one. A task started by enable calls
 * tick every server tick: tick advances each target's StrafeMotion and teleports the zombie to the
 * new point, turned to face the owner's eyes. All live targets share one map keyed by owner UUID,
 * used by the command, the task and the listeners. The listeners stop tagged zombies from burning,
 * transforming or dropping loot, remove targets when the owner leaves, and remove tagged zombies
 * that are not in the map.
 */
package dev.prisma.ac.staff.test;

import dev.prisma.ac.compat.BukkitBlockWorld;
import dev.prisma.ac.gui.Lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Difficulty;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * /prisma bersaglio [lento|normale|veloce] [secondi] | stop.
 *
 * <p>Uno zombie senza AI, immortale e silenzioso che fa strafe attorno all'owner,
 * da colpire per provare i check. Un solo bersaglio per owner, con una durata
 * contata in tick (di default {@value #DEFAULT_SECONDS} secondi).
 */
public final class StrafeTargets implements Listener {

    /**
     * Durations are counted at 20 ticks per second, so the default 300 s becomes 6000 ticks.
     */
    public static final int DEFAULT_SECONDS = 300;
    /**
     * Upper bound in handle, which also raises values below 1 to 1; 1800 s is 36000 ticks.
     */
    public static final int MAX_SECONDS = 1800;
    /** Oltre questa distanza dall'owner il bersaglio viene tolto. */
    static final double LEASH = 16.0;
    /** Altezza degli occhi dello zombie adulto. */
    private static final double EYE = 1.74;
    /** Vita massima data al bersaglio. */
    private static final double MAX_HEALTH = 1024.0;

    private final Plugin plugin;
    /** Tag del bersaglio; {@code oldKey} è un tag alternativo riconosciuto. */
    private final NamespacedKey key;
    private final NamespacedKey oldKey;
    /**
     * Holds at most one target per owner; tick, the stop subcommand, removeOf and disable remove
     * the zombie together with its entry.
     */
    private final Map<UUID, Target> targets = new HashMap<>();
    private BukkitTask task;

    /**
     * Keeps the zombie with its motion state; the block view and Random belong to the target, so a
     * later relocation reuses them.
     */
    private static final class Target {
        final Zombie entity;
        final BukkitBlockWorld blocks;
        final Random random = new Random();
        final AttributeInstance health;
        StrafeMotion motion;
        int ticksLeft;

        Target(Zombie entity, StrafeMotion motion, int seconds) {
            this.entity = entity;
            this.blocks = new BukkitBlockWorld(entity.getWorld());
            this.motion = motion;
            this.health = maxHealth(entity);
            // Counted down once per scheduler run in reasonToStop.
            this.ticksLeft = seconds * 20;
        }
    }

    public StrafeTargets(Plugin plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, "target");
        this.oldKey = new NamespacedKey(plugin, "bersaglio");
    }

    public void enable() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Toglie gli zombie bersaglio rimasti nei mondi già caricati.
        for (World world : Bukkit.getWorlds()) {
            for (Zombie zombie : world.getEntitiesByClass(Zombie.class)) {
                if (tagged(zombie)) zombie.remove();
            }
        }
        // Starts after one tick and repeats every tick; targets stay still until this task runs.
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    public void disable() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Only zombies tracked in the map are removed here; tagged ones elsewhere are swept at the
        // next enable or entity load.
        for (Target target : targets.values()) target.entity.remove();
        targets.clear();
        HandlerList.unregisterAll(this);
    }

    /** {@code args} del comando (args[0] = sottocomando). */
    public void handle(Player player, String[] args) {
        double speed = StrafeMotion.NORMAL;
        int seconds = DEFAULT_SECONDS;
        // Words are read from index 1, and a later word overrides an earlier one. For example,
        // "fast 60" gives speed 0.28 and 60 s; "0" is raised to 1; "99999" is capped at 1800. A
        // number too large for int throws and prints the usage text.
        for (int i = 1; i < args.length; i++) {
            String word = args[i].toLowerCase(Locale.ROOT);
            // stop or off ends the command at once, even when other words come before it.
            if (word.equals("stop") || word.equals("off")) {
                Target old = targets.remove(player.getUniqueId());
                if (old == null) {
                    send(player, Lang.t("&7Nessun bersaglio da togliere.", "&7No target to remove."));
                } else {
                    old.entity.remove();
                    send(player, Lang.t("&eBersaglio tolto.", "&eTarget removed."));
                }
                return;
            }
            double named = speedOf(word);
            if (!Double.isNaN(named)) {
                speed = named;
                continue;
            }
            try {
                seconds = Math.max(1, Math.min(MAX_SECONDS, Integer.parseInt(word)));
            } catch (NumberFormatException notNumber) {
                send(player, Lang.t("&cUso: /prisma bersaglio [lento|normale|veloce] [secondi] | stop",
                        "&cUsage: /prisma target [slow|normal|fast] [seconds] | stop"));
                return;
            }
        }
        World world = player.getWorld();
        if (world.getDifficulty() == Difficulty.PEACEFUL) {
            /* In pacifica lo zombie sparisce da solo. */
            send(player, Lang.t("&cIn pacifica gli zombie spariscono subito: serve un'altra difficolta'.",
                    "&cOn peaceful zombies vanish at once: another difficulty is needed."));
            return;
        }
        Location feet = player.getLocation();
        Target old = targets.get(player.getUniqueId());
        // A stale entry whose zombie is no longer valid is dropped, so a fresh zombie is summoned
        // instead of teleporting a dead one.
        if (old != null && !old.entity.isValid()) {
            targets.remove(player.getUniqueId());
            old = null;
        }
        // Con un bersaglio già presente si riusano il suo mondo e il suo random.
        StrafeMotion motion = StrafeMotion.spawn(old == null ? new BukkitBlockWorld(world) : old.blocks,
                feet.getX(), feet.getY(), feet.getZ(), feet.getYaw(), speed, old == null ? new Random() : old.random);
        // spawn returns null when none of its 12 angles gives free footing.
        if (motion == null) {
            send(player, Lang.t("&cNessun posto libero a 2.8 blocchi da te: spostati in uno spazio aperto.",
                    "&cNo free spot 2.8 blocks from you: move to an open space."));
            return;
        }
        String shown = "&f" + speedName(speed) + "&a, &f" + seconds + "&a s.";
        // On relocation the same entity is kept; only the motion, and with it the speed and the
        // remaining ticks, are replaced.
        if (old != null) {
            // Il bersaglio esistente si sposta e riparte con durata e velocità nuove.
            old.motion = motion;
            old.ticksLeft = seconds * 20;
            old.entity.teleport(facing(player, motion));
            send(player, Lang.t("&aBersaglio spostato davanti a te: ", "&aTarget moved in front of you: ") + shown);
            return;
        }
        Zombie zombie = summon(player, motion);
        // Un altro plugin o una regione può annullare lo spawn.
        if (zombie == null || !zombie.isValid()) {
            send(player, Lang.t("&cIl bersaglio non e' comparso: un altro plugin o una regione blocca lo spawn.",
                    "&cThe target did not appear: another plugin or a region blocks the spawn."));
            return;
        }
        targets.put(player.getUniqueId(), new Target(zombie, motion, seconds));
        send(player, Lang.t("&aBersaglio pronto: ", "&aTarget ready: ") + shown
                + Lang.t(" Colpiscilo: i check lo vedono come un mob vero. &7/prisma bersaglio stop &aper toglierlo.",
                        " Hit it: the checks see it as a real mob. &7/prisma target stop &ato remove it."));
    }

    public List<String> tab(String[] args) {
        List<String> out = new ArrayList<>();
        // The second argument completes to the localized speed names plus stop.
        if (args.length == 2) {
            for (String s : new String[]{Lang.t("lento", "slow"), Lang.t("normale", "normal"), Lang.t("veloce", "fast"), "stop"})
                if (s.startsWith(args[1].toLowerCase(Locale.ROOT))) out.add(s);
        } else if (args.length == 3 && !Double.isNaN(speedOf(args[1].toLowerCase(Locale.ROOT)))) {
            for (String s : new String[]{"60", "300", "1800"}) if (s.startsWith(args[2])) out.add(s);
        }
        return out;
    }

    private void tick() {
        // An explicit iterator lets entries be removed during the loop.
        Iterator<Map.Entry<UUID, Target>> it = targets.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Target> entry = it.next();
            Target target = entry.getValue();
            Player owner = Bukkit.getPlayer(entry.getKey());
            // reasonToStop also decrements ticksLeft, so it must run exactly once per target per
            // tick.
            String reason = reasonToStop(owner, target);
            if (reason != null) {
                it.remove();
                target.entity.remove();
                // An empty reason means the owner is offline; no message is sent then.
                if (owner != null && !reason.isEmpty()) send(owner, reason);
                continue;
            }
            // owner is non-null here, because reasonToStop returns a reason for a null owner.
            Location feet = owner.getLocation();
            target.motion.tick(target.blocks, feet.getX(), feet.getZ(), target.random);
            target.entity.teleport(facing(owner, target.motion));
            // Zeroing velocity, fall distance and fire keeps the game's own physics and burning
            // from building up between teleports.
            target.entity.setVelocity(new Vector());
            target.entity.setFallDistance(0.0f);
            target.entity.setFireTicks(0);
            // Vita sempre piena: il bersaglio non muore.
            target.entity.setHealth(target.health == null ? 20.0 : target.health.getValue());
        }
    }

    /**
     * Perché il bersaglio va tolto, {@code ""} se va tolto in silenzio (owner
     * offline), null se resta.
     */
    private static String reasonToStop(Player owner, Target target) {
        // Owner checks come first because the later checks dereference owner. Time runs down only
        // after every other check passes.
        if (owner == null || !owner.isOnline()) return "";
        if (!target.entity.isValid()) {
            return Lang.t("&eIl bersaglio e' sparito (ucciso o rimosso).",
                    "&eThe target is gone (killed or removed).");
        }
        if (!owner.getWorld().equals(target.entity.getWorld())) {
            return Lang.t("&eHai cambiato mondo: bersaglio tolto.", "&eYou changed world: target removed.");
        }
        // Squared distances are compared to avoid a square root: 16 blocks becomes 256.
        if (owner.getLocation().distanceSquared(target.entity.getLocation()) > LEASH * LEASH) {
            return Lang.t("&eTi sei allontanato oltre 16 blocchi: bersaglio tolto.",
                    "&eYou went more than 16 blocks away: target removed.");
        }
        if (--target.ticksLeft <= 0) {
            return Lang.t("&eTempo scaduto: bersaglio tolto.", "&eTime is up: target removed.");
        }
        return null;
    }

    private Zombie summon(Player owner, StrafeMotion motion) {
        World world = owner.getWorld();
        // The consumer runs before the zombie is added to the world, so the tag and settings are
        // already in place when the spawn becomes visible.
        return world.spawn(facing(owner, motion), Zombie.class, false, zombie -> {
            // The tag lets tagged, onLoad and enable recognise the zombie across reloads.
            zombie.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
            zombie.setAdult();
            zombie.setAI(false);
            zombie.setSilent(true);
            zombie.setPersistent(false);
            zombie.setRemoveWhenFarAway(false);
            zombie.setCanPickupItems(false);
            // Non spinge né viene spinto.
            zombie.setCollidable(false);
            EntityEquipment equipment = zombie.getEquipment();
            if (equipment != null) equipment.clear();
            // With no AI and full health each tick, the zombie dies only to a hit large enough to
            // exceed its raised maximum.
            raiseHealth(zombie);
        });
    }

    /** Alza la vita massima a {@link #MAX_HEALTH} e la riempie, se l'attributo si trova. */
    private static void raiseHealth(Zombie zombie) {
        AttributeInstance instance = maxHealth(zombie);
        if (instance != null) {
            instance.setBaseValue(MAX_HEALTH);
            zombie.setHealth(instance.getValue());
        }
    }

    /**
     * L'attributo di vita massima, cercato col nome nuovo e poi con quello vecchio;
     * {@code null} se non c'è o se l'API del server non lo supporta.
     */
    private static AttributeInstance maxHealth(Zombie zombie) {
        // Throwable is caught so that a server lacking the registry or attribute API yields null;
        // callers then skip raising health or fall back to 20.
        try {
            Attribute attribute = Registry.ATTRIBUTE.get(NamespacedKey.minecraft("max_health"));
            if (attribute == null) {
                attribute = Registry.ATTRIBUTE.get(NamespacedKey.minecraft("generic.max_health"));
            }
            return attribute == null ? null : zombie.getAttribute(attribute);
        } catch (Throwable oldServerBoundary) {
            return null;
        }
    }

    /** Posizione del bersaglio, girato verso gli occhi dell'owner. */
    private static Location facing(Player owner, StrafeMotion motion) {
        Location eye = owner.getEyeLocation();
        // The look starts from the target's eye height, the feet y plus EYE, and aims at the
        // owner's eye position. For example, an owner at the same height straight along +Z gives
        // yaw 0 and pitch 0.
        float[] look = StrafeMotion.look(motion.x(), motion.y() + EYE, motion.z(),
                eye.getX(), eye.getY(), eye.getZ());
        return new Location(owner.getWorld(), motion.x(), motion.y(), motion.z(), look[0], look[1]);
    }

    private static double speedOf(String word) {
        switch (word) {
            // Both Italian and English names map to the same constants.
            case "lento", "slow": return StrafeMotion.SLOW;
            case "normale", "normal": return StrafeMotion.NORMAL;
            case "veloce", "fast": return StrafeMotion.FAST;
            default: return Double.NaN;
        }
    }

    private static String speedName(double speed) {
        // Exact comparison holds because handle only ever passes one of the three constants; any
        // other value is shown as normal.
        if (speed == StrafeMotion.SLOW) return Lang.t("lento", "slow");
        return speed == StrafeMotion.FAST ? Lang.t("veloce", "fast") : Lang.t("normale", "normal");
    }

    private boolean tagged(Entity entity) {
        // Either key marks a target; only the presence of a BYTE value is checked.
        return entity.getPersistentDataContainer().has(key, PersistentDataType.BYTE)
            || entity.getPersistentDataContainer().has(oldKey, PersistentDataType.BYTE);
    }

    private boolean tracked(Entity entity) {
        // Linear scan over the map, using entity equality.
        for (Target target : targets.values()) if (target.entity.equals(entity)) return true;
        return false;
    }

    private void removeOf(Player owner, String message) {
        // A null message removes the target silently.
        Target old = targets.remove(owner.getUniqueId());
        if (old != null) {
            old.entity.remove();
            if (message != null) send(owner, message);
        }
    }

    /**
     * Already-cancelled events are skipped; otherwise a tagged zombie never catches fire.
     */
    @EventHandler(ignoreCancelled = true)
    public void onCombust(EntityCombustEvent event) {
        // Il bersaglio non prende fuoco.
        if (tagged(event.getEntity())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onTransform(EntityTransformEvent event) {
        // Cancelled so a tagged zombie keeps its identity instead of turning into another entity,
        // such as a drowned.
        if (tagged(event.getEntity())) event.setCancelled(true);
    }

    @EventHandler
    public void onDeath(EntityDeathEvent event) {
        // Nessun drop né esperienza dal bersaglio.
        if (tagged(event.getEntity())) {
            // If a target does die, it leaves nothing behind, and the next tick reports it as
            // gone.
            event.getDrops().clear();
            event.setDroppedExp(0);
        }
    }

    @EventHandler
    public void onLoad(EntitiesLoadEvent event) {
        for (Entity entity : event.getEntities()) {
            // Tagged zombies that load from saved chunks but are not in the map are removed.
            if (tagged(entity) && !tracked(entity)) entity.remove();
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Quitting removes the target silently, because the owner can no longer read a message.
        removeOf(event.getPlayer(), null);
    }

    @EventHandler
    public void onOwnerDeath(PlayerDeathEvent event) {
        // The entity in PlayerDeathEvent is the owner who died.
        removeOf(event.getEntity(), Lang.t("&eSei morto: bersaglio tolto.", "&eYou died: target removed."));
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // This event can remove the target before tick's own world check would report it.
        removeOf(event.getPlayer(), Lang.t("&eHai cambiato mondo: bersaglio tolto.",
                "&eYou changed world: target removed."));
    }

    private static void send(Player player, String message) {
        // Turns & colour codes into chat colours before sending.
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
    }
}
