/*
 * Runs a staff test that shows a fake player only to the suspect, through packets on the suspect's
 * connection, and judges from the AuraBotCheck counters whether the suspect struck it. launch
 * validates the suspect and finds room with place. It then picks an identity (a far-away player's,
 * a copied name and skin, or an invented name), registers an AuraBot and spawns it, parked high
 * above the suspect while warmup lasts. Each later tick leads the bot's angle and position ahead
 * by the suspect's smoothed turn rate, movement and transaction ping, then moves it with
 * relative-move or teleport packets, swings its arm and refreshes nearby entity boxes. bx, by and
 * bz mirror the position last sent to the client, so relative moves are computed from them. The
 * test ends through abort or finish; both despawn the bot and call endTest, and finish turns the
 * returned counts into a verdict message.
 */
package dev.prisma.ac.staff.test;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.protocol.attribute.Attributes;
import com.github.retrooper.packetevents.protocol.entity.EntityPositionData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.protocol.player.TextureProperty;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityAnimation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityHeadLook;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityPositionSync;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMoveAndRotation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateAttributes;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.check.combat.AuraBotCheck;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.util.Clock;

import io.github.retrooper.packetevents.util.SpigotReflectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Bot test: spawns a fake player, seen only by the suspect, near them and reports whether they hit it.
 */
final class BotTest extends ActiveTest {

    /** Horizontal offset of the bot when it sits above the suspect's head. */
    private static final double OVERHEAD_BACK = 0.5;
    /** Largest step in degrees the bot's orbit angle may take per tick when it is not overhead. */
    private static final double ORBIT_STEP = 30;
    /** Side offsets to try when the space above the head is not free. */
    private static final double[] SIDES = {0, 25, -25, 50, -50, 75, -75};
    /** Side slots may be at most this many degrees away from straight behind the suspect. */
    private static final double MAX_FROM_BEHIND = 100;

    /**
     * Read once into POSITION_SYNC when the class loads; any failure while querying the server
     * version selects the newer position sync packet.
     */
    private static boolean positionSync() {
        try {
            return PacketEvents.getAPI().getServerManager().getVersion().isNewerThanOrEquals(ServerVersion.V_1_21_2);
        } catch (Throwable t) {
            return true; // assume a current server
        }
    }

    /** Whether teleports go through the 1.21.2+ position sync packet. */
    private static final boolean POSITION_SYNC = positionSync();

    /**
     * Name pieces for inventedName: one word from each array is joined, e.g. "Night" and "Fox"
     * give NightFox, and a suffix may follow.
     */
    private static final String[] NAME_A =
            {"Dark", "Shadow", "Ice", "Fire", "Pro", "Mr", "Lil", "Real", "Its", "The", "Silent", "Crazy", "Epic",
                    "Lucky", "Night", "Sky", "Blue", "Red", "Wild", "Big"};
    private static final String[] NAME_B =
            {"Wolf", "Gamer", "Blade", "Hunter", "Ninja", "Dragon", "Creeper", "Steve", "Marco", "Luca", "Ale",
                    "Fede", "Gio", "Matte", "Simo", "Andre", "Miner", "Tiger", "Fox", "Bomber"};

    private final PlayerData data;
    private final long durationMs;
    private final double radius;
    private final double above;
    private final boolean invisible;
    /**
     * Where the bot's name and skin come from: 1 the nearest player (else a random one), 2 a random online player,
     * 3 or more a far-away player's identity; an invented name when none of these is available.
     */
    private final int copyName;
    private final int warmupTicks;
    private final double parkHeight;

    /**
     * Connection of the suspect; every bot packet is sent to it alone.
     */
    private User user;
    private AuraBot bot;
    /**
     * World UID at launch; tick aborts as soon as the suspect's world differs from it.
     */
    private UUID world;
    /**
     * Name of the player whose name was taken, or null for an invented name; it only changes the
     * report texts.
     */
    private String copiedFrom;
    /** The other player whose identity the bot is using, if any. */
    private Player borrowedFrom;
    /** Ticks left with the bot parked high above the suspect before the test starts. */
    private int parkedTicks;
    /**
     * Clock time at which the bot reached its first real spot and the check began; finish compares
     * the suspect's last attack with it.
     */
    private long arrivedAt;
    /**
     * Orbit angle in degrees around the suspect; yaw plus 180 puts it straight behind them, and
     * place may shift it to a side slot.
     */
    private double angle;
    /**
     * Written by every place call: true when the last chosen spot was the one above the head.
     */
    private boolean overhead = true;
    /**
     * Position last sent to the client; move measures its relative deltas from here.
     */
    private double bx, by, bz;
    /**
     * Set by arrive to arrivedAt plus durationMs; tick finishes the test once the clock reaches
     * it.
     */
    private long endsAt;
    /**
     * Counted on every tick that passes the state checks, parked ticks included; its parity
     * throttles snapshotOthers.
     */
    private int ticks;
    /**
     * Ticks left until the next arm swing.
     */
    private int nextSwing;
    /** Smoothed yaw change per tick of the suspect. */
    private double yawRate;
    private float lastYaw;
    /** Smoothed horizontal movement per tick of the suspect. */
    private double velX, velZ;
    private double lastX, lastZ;

    BotTest(PrismaPlugin plugin, Player target, PlayerData data, UUID staffSender, boolean passive) {
        super(plugin, target, staffSender, passive);
        this.data = data;
        // Each setting comes from the aurabot check values and is clamped: seconds 45 becomes 30
        // and thus 30000 ms, while seconds 1 becomes 2 and 2000 ms.
        this.durationMs =
                (long) (Math.max(2, Math.min(30, value("seconds", 6))) * 1000);
        // Distance in blocks of the side slots from the suspect, 1.2 to 3.
        this.radius = Math.max(1.2, Math.min(3, value("distance", 2.2)));
        // Height above the feet of the overhead spot, 2.9 to 4; place passes it to AuraBot.at as
        // the vertical offset.
        this.above = Math.max(2.9, Math.min(4, value("height", 3.1)));
        // Any stored value of 0.5 or more turns invisibility on, so the default of 1 makes the bot
        // invisible.
        this.invisible = value("invisible", 1) >= 0.5;
        // Rounded, so 2.6 becomes 3 and selects a far-away identity; 0 or less matches no branch
        // in launch and gives an invented name.
        this.copyName = (int) Math.round(value("copyName", 3));
        // Zero turns parking off: launch then spawns the bot at its real spot and starts the check
        // at once.
        this.warmupTicks = (int) Math.max(0, Math.min(100, value("warmupTicks", 25)));
        // Height of the parked bot above the suspect's feet, 34 to 64 blocks.
        this.parkHeight = Math.max(34, Math.min(64, value("parkHeight", 40)));
    }

    /**
     * Reads one setting of the aurabot check, with def when none is set.
     */
    private double value(String key, double def) {
        return plugin.getSettings().getCheckValue("aurabot", key, def);
    }

    @Override
    String name() {
        return "bot";
    }

    /**
     * @return a reason string when the test cannot start, null on success.
     */
    String launch() {
        // The checks run in order and the first failing one returns its reason; until the register
        // call below nothing has been sent or registered.
        GameMode gm = target.getGameMode();
        if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR) {
            return Lang.t("e' in ", "is in ") + gm.name().toLowerCase(Locale.ROOT);
        }
        if (target.isDead() || target.isInsideVehicle()) {
            return target.isDead() ? Lang.t("e' morto", "is dead")
                    : Lang.t("e' su un veicolo", "is in a vehicle");
        }
        if (data.isBedrockClient()) {
            return Lang.t("gioca da Bedrock (Geyser): il bot non si puo' mandare",
                    "plays from Bedrock (Geyser): the bot cannot be sent");
        }
        // AuraBot.of finds a bot already registered for this suspect, and only one bot per suspect
        // is allowed.
        if (AuraBot.of(target.getUniqueId()) != null) {
            return Lang.t("ha gia' un bot addosso", "already has a bot on them");
        }
        // A null user means PacketEvents has no connection object for the suspect yet, so no
        // packet could be sent.
        user = PacketEvents.getAPI().getPlayerManager().getUser(target);
        if (user == null) {
            return Lang.t("non e' ancora connesso del tutto", "is not fully connected yet");
        }

        Location loc = target.getLocation();
        world = target.getWorld().getUID();
        // The orbit starts straight behind the suspect: yaw 90 gives an angle of 270. The last yaw
        // and position seed the smoothing in tick.
        angle = loc.getYaw() + 180;
        lastYaw = loc.getYaw();
        lastX = loc.getX();
        lastZ = loc.getZ();

        // This first placement proves there is room at all and sets overhead, which the start
        // report reads; the spot itself is used only when warmupTicks is 0, since parking
        // recomputes it.
        double[] spot = place(loc, angle, loc.getX(), loc.getZ());
        if (spot == null) {
            return Lang.t("non c'e' posto libero attorno a lui", "has no free space around them");
        }

        Player copied = null;
        // A far identity is tried only for copyName 3 or more; for 1 and 2 only the name and skin
        // are copied, and the bot keeps a fresh random UUID.
        borrowedFrom = copyName >= 3 ? farIdentity() : null;
        if (copyName == 1) {
            copied = nearest();
        }
        // copyName 1 falls back to a random online player when nobody nearby qualifies; 3 or more
        // never copies, so a failed farIdentity leads to an invented name.
        if (copied == null && (copyName == 1 || copyName == 2)) {
            copied = randomOnline();
        }
        List<TextureProperty> skin = Collections.emptyList();
        UUID uuid = UUID.randomUUID();
        String name;
        int ping;
        if (borrowedFrom != null) {
            // Another real player's identity: name and UUID are taken, the skin is not copied.
            name = borrowedFrom.getName();
            copiedFrom = borrowedFrom.getName();
            uuid = borrowedFrom.getUniqueId();
            ping = Math.max(1, borrowedFrom.getPing());
        } else if (copied != null) {
            name = copied.getName();
            copiedFrom = copied.getName();
            skin = textures(copied);
            ping = Math.max(1, copied.getPing());
        } else {
            name = inventedName();
            // Invented bots show a random ping of 20 to 89 ms.
            ping = 20 + ThreadLocalRandom.current().nextInt(70);
        }

        bot = new AuraBot(nextEntityId(target.getWorld()), uuid, name);
        bot.setBorrowed(borrowedFrom != null);
        // Registered under the suspect's UUID before any packet goes out; despawn is what removes
        // this registration again.
        AuraBot.register(target.getUniqueId(), bot);

        // During the warmup the bot is spawned parked high above the suspect; the test starts once it arrives.
        parkedTicks = warmupTicks;
        // The parked start is straight above the feet: feet at y 64 and parkHeight 40 put the bot
        // at y 104.
        double[] start =
                parkedTicks > 0 ? new double[] {loc.getX(), loc.getY() + parkHeight, loc.getZ()} : spot;
        // The last argument marks a parked spawn, which is not recorded with recordSent and also
        // plays a critical-hit animation.
        spawn(start, skin, ping, parkedTicks > 0);
        // Without warmup the check starts now; otherwise tick calls arrive when parking ends.
        if (parkedTicks == 0) {
            arrive();
        }
        // The first tick-driven swing comes after 20 to 49 ticks; later ones come after 20 to 59.
        nextSwing = 20 + ThreadLocalRandom.current().nextInt(30);

        // Only a run that is not automatic gets the start message.
        if (!automatic) {
            report(Lang.t("&7Prova bot su &f", "&7Bot test on &f") + target.getName() + "&7: bot "
                    + (invisible ? Lang.t("invisibile ", "(invisible) ") : "") + "&f"
                    + name + (copiedFrom != null ? Lang.t(" &8(nome e skin copiati)", " &8(name and skin copied)") : "")
                    + (borrowedFrom != null ? Lang.t(" &8(identita' di un giocatore lontano)", " &8(identity of a distant player)") : "")
                    + (overhead ? Lang.t(" &7sopra la sua testa", " &7above their head")
                    : Lang.t(" &7alle sue spalle (sopra c'e' un soffitto)", " &7behind them (there is a ceiling above)"))
                    + Lang.t(" per ", " for ") + durationMs / 1000 + " s.");
        }
        return null;
    }

    @Override
    boolean tick(long now) {
        // Returns true when the test is over, whether aborted or finished, and false to keep it
        // running. The suspect's state is checked first, so no bot packet follows death, creative
        // or spectator mode, a vehicle or a world change.
        GameMode gm = target.getGameMode();
        if (target.isDead() || gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR
                || target.isInsideVehicle() || !target.getWorld().getUID().equals(world)) {
            abort(Lang.t("stato cambiato", "state changed"));
            report(Lang.t("&7Prova bot su &f", "&7Bot test on &f") + target.getName()
                    + Lang.t(" &7annullata: ", " &7cancelled: ") + (target.isDead()
                    ? Lang.t("e' morto.", "they died.") : Lang.t(
                    "ha cambiato mondo, modalita' o e' salito su un veicolo.",
                    "they changed world or game mode, or got into a vehicle.")));
            return true;
        }
        // The identity belongs to a real player too: if that player comes back into range, keeping the
        // fake entity would put a duplicate on the suspect's screen.
        String abortReason = bot.conflictReason();
        // A reason from bot.conflictReason takes precedence; the borrowed-identity checks run only
        // when it gives none.
        if (abortReason == null && borrowedFrom != null) {
            if (!borrowedFrom.isOnline() || borrowedFrom.getGameMode() == GameMode.SPECTATOR) {
                abortReason = Lang.t("il giocatore di cui aveva l'identita' e' uscito o e' in spettatore",
                        "the player whose identity it was using left or is in spectator");
            } else if (borrowedFrom.getWorld().equals(target.getWorld())) {
                double distance = horizontal(borrowedFrom.getLocation(), target.getLocation());
                // Aborts within the tracking range plus 24 blocks: with the floor of 128 that is
                // 152 blocks, while farIdentity required at least 200 blocks at launch.
                if (distance < trackingRange() + 24.0) {
                    abortReason = Lang.t("il giocatore di cui aveva l'identita' si sta avvicinando",
                            "the player whose identity it was using is getting close");
                }
            }
        }
        if (abortReason != null) {
            abort(abortReason);
            report(Lang.t("&7Prova bot su &f", "&7Bot test on &f") + target.getName()
                    + Lang.t(" &7annullata: ", " &7cancelled: ") + abortReason
                    + Lang.t(". Rifalla.", ". Run it again."));
            return true;
        }
        ticks++;
        Location loc = target.getLocation();

        // Parking counts down: with warmupTicks 25, the first 24 ticks keep the bot above the
        // suspect and the 25th places it and starts the check.
        if (parkedTicks > 0) {
            // Keep observing the suspect while parked so the first placement starts from current values.
            lastYaw = loc.getYaw();
            lastX = loc.getX();
            lastZ = loc.getZ();
            if (--parkedTicks > 0) {
                // Parked teleports follow the suspect and are not recorded, because parkedTicks is
                // still positive here.
                teleport(new double[] {loc.getX(), loc.getY() + parkHeight, loc.getZ()}, loc);
                return false;
            }
            // The orbit restarts directly behind the suspect as they face now, not as they faced
            // at launch.
            angle = loc.getYaw() + 180;
            double[] spot = place(loc, angle, loc.getX(), loc.getZ());
            if (spot == null) {
                abort(Lang.t("nessun posto libero", "no free space"));
                report(Lang.t("&7Prova bot su &f", "&7Bot test on &f") + target.getName()
                        + Lang.t(" &7annullata: non c'era posto libero attorno a lui.",
                        " &7cancelled: there was no free space around them."));
                return true;
            }
            // parkedTicks is 0 by now, so this first real teleport is recorded with recordSent.
            teleport(spot, loc);
            // The check window opens only once the bot stands at its real spot.
            arrive();
            return false;
        }

        // Smoothed turn rate and movement, then led ahead by the suspect's ping.
        yawRate = yawRate * 0.5 + AuraBot.wrap(loc.getYaw() - lastYaw) * 0.5; // WRAPPED: 359->1 is a 2-degree turn
        lastYaw = loc.getYaw();
        double moveX = loc.getX() - lastX;
        double moveZ = loc.getZ() - lastZ;
        lastX = loc.getX();
        lastZ = loc.getZ();
        // A horizontal step of over 2 blocks in one tick clears the smoothed velocity, so the lead
        // does not shoot off after a jump in position.
        if (Math.hypot(moveX, moveZ) > 2.0) {
            velX = 0;
            velZ = 0; // teleport or respawn
        } else {
            velX = velX * 0.5 + moveX * 0.5;
            velZ = velZ * 0.5 + moveZ * 0.5;
        }
        // Transaction ping, floored at 0, is the lead passed to both AuraBot lead helpers.
        int lag = Math.max(0, data.getTransactionPing());
        // 180 is added again so the angle lies behind the predicted facing.
        double predicted = AuraBot.leadYaw(loc.getYaw(), yawRate, lag) + 180;
        // Above the head the bot follows the predicted angle directly; off to a side it turns at most
        // ORBIT_STEP degrees per tick.
        angle = overhead ? predicted : AuraBot.orbitStep(angle, predicted, ORBIT_STEP);
        // Only the overhead spot uses this led position; the side slots in place are measured from
        // the suspect's current location.
        double[] lead = AuraBot.leadPosition(loc.getX(), loc.getZ(), velX, velZ, lag);
        double[] spot = place(loc, angle, lead[0], lead[1]);
        // When no spot is free on this tick the bot stays where it was and the test goes on.
        if (spot != null) {
            move(spot, loc);
        }

        if (--nextSwing <= 0) {
            nextSwing = 20 + ThreadLocalRandom.current().nextInt(40);
            swing();
        }
        // Every other tick, refresh the boxes of the living entities around the suspect.
        if ((ticks & 1) == 0) {
            snapshotOthers();
        }

        // End early as soon as the result is certain.
        int[] r0 = data.getAuraBotCheck().counts();
        // The report below labels index 0 as hits outside the crosshair and indices 1 and 4 as
        // hits into empty space and empty swings. Three outside hits, or an effectiveEmpty of
        // five, settle the test before its time runs out.
        boolean decided = r0[0] >= 3 || AuraBotCheck.effectiveEmpty(r0[1], r0[4]) >= 5;

        // endsAt is always set by this point, because arrive has run either in launch or on the
        // last parked tick.
        if (now >= endsAt || decided) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    void abort(String reason) {
        // Unlike finish, abort drops the counts returned by endTest and sends no report here.
        despawn();
        data.getAuraBotCheck().endTest();
    }

    private void finish() {
        despawn();
        // endTest closes the check's test window and returns its counts, in the order that the
        // report below labels them.
        int[] r = data.getAuraBotCheck().endTest();
        int out = r[0];
        // effectiveEmpty combines the empty-space hits with the empty swings; when it comes to 0
        // although empty-space hits exist, the report adds the raw swing count.
        int empty = AuraBotCheck.effectiveEmpty(r[1], r[4]);
        int inside = r[2];
        String who = "&f" + target.getName();
        // Verdict 2 is suspicious and 1 doubtful; any other value is split on whether the suspect
        // attacked anything after arrivedAt.
        int verdict = AuraBotCheck.verdict(out, empty);
        String msg;
        if (verdict == 2) {
            msg = Lang.t("&c&lSOSPETTO &7Prova bot su ", "&c&lSUSPICIOUS &7Bot test on ") + who
                    + Lang.t("&7: ha colpito il bot invisibile &c",
                    "&7: hit the invisible bot &c") + (out + empty)
                    + Lang.t(" &7volte", " &7times") + (out > 0
                    ? Lang.t(", anche fuori dal mirino (nessun client vanilla lo fa)",
                    ", even outside the crosshair (no vanilla client does that)") : "");
        } else if (verdict == 1) {
            // A single hit gives only a doubtful result, and the message asks for the test to be
            // repeated.
            msg = Lang.t("&6&lDUBBIO &7Prova bot su ", "&6&lDOUBTFUL &7Bot test on ") + who
                    + Lang.t("&7: ha colpito il bot una volta sola, ripeti la prova",
                    "&7: hit the bot only once, repeat the test");
        } else if (data.getLastAttack() < arrivedAt) {
            // No attack during the test: nothing was measured.
            msg = Lang.t("&7Prova bot su ", "&7Bot test on ") + who
                    + Lang.t("&7: non ha attaccato nessuno durante la prova ",
                    "&7: did not attack anyone during the test ")
                    + Lang.t("(un'aura spenta non colpisce): ripetila mentre combatte",
                    "(a disabled aura does not hit): repeat it while they are fighting");
        } else {
            // Reached only when the suspect attacked during the test but no count reached a
            // verdict.
            msg = Lang.t("&a&lNORMALE &7Prova bot su ", "&a&lNORMAL &7Bot test on ") + who
                    + Lang.t("&7: ha combattuto senza mai colpire il bot",
                    "&7: fought without ever hitting the bot");
        }
        // The raw counts follow every verdict; the not-judgeable count is shown only when it is
        // above zero.
        report(msg + Lang.t(" &8(fuori dal mirino ", " &8(outside the crosshair ") + out
                + Lang.t(", nel vuoto ", ", into empty space ") + r[1]
                + (r[1] > 0 && empty == 0 ? Lang.t(" ma ", " but ") + r[4]
                + Lang.t(" swing a vuoto", " empty swings") : "")
                + Lang.t(", in mezzo a colpi veri ", ", among real hits ") + inside
                + (r[3] > 0 ? Lang.t(", non giudicabili ", ", not judgeable ") + r[3] : "") + "; bot "
                + bot.name() + (copiedFrom != null ? Lang.t(" copiato", " copied") : "") + ")");
    }

    // --- packets ------------------------------------------------------------------------------

    private void spawn(double[] at, List<TextureProperty> textures, int ping, boolean parked) {
        if (!bot.borrowed()) {
            // A borrowed identity already has its tablist entry on the client; any other bot needs one.
            UserProfile profile = new UserProfile(bot.uuid(), bot.name(), new ArrayList<>(textures));
            // The second argument is the listed flag, so the entry stays out of the tab list while
            // its profile, skin and ping still reach the client.
            WrapperPlayServerPlayerInfoUpdate.PlayerInfo info = new WrapperPlayServerPlayerInfoUpdate.PlayerInfo(
                    profile, false, ping, com.github.retrooper.packetevents.protocol
                    .player.GameMode.SURVIVAL, null, null);
            // The player info goes out before the spawn packet, since the client needs a profile
            // for a player entity's UUID.
            user.sendPacketSilently(new WrapperPlayServerPlayerInfoUpdate(
                    EnumSet.of(WrapperPlayServerPlayerInfoUpdate.Action.ADD_PLAYER,
                            WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_GAME_MODE,
                            WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LISTED,
                            WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LATENCY),
                    new WrapperPlayServerPlayerInfoUpdate.PlayerInfo[] {info}));
        }
        // The spawn itself is the same for borrowed and invented identities.
        spawnEntity(at, parked);
        // A failure while building or sending the attribute packet is ignored, and the bot then
        // only lacks the speed property.
        try {
            // Normal player movement speed.
            List<WrapperPlayServerUpdateAttributes.Property> attrs = new ArrayList<>();
            attrs.add(new WrapperPlayServerUpdateAttributes.Property(Attributes.MOVEMENT_SPEED, 0.1, Collections.emptyList()));
            user.sendPacketSilently(new WrapperPlayServerUpdateAttributes(bot.entityId(), attrs));
        } catch (Throwable ignored) {
        }
        swing();
        // When the wrapper rejects the critical-hit animation with an IllegalStateException, the
        // animation is skipped.
        if (parked) {
            try {
                user.sendPacketSilently(new WrapperPlayServerEntityAnimation(bot.entityId(),
                        WrapperPlayServerEntityAnimation.EntityAnimationType.CRITICAL_HIT));
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * Swings the bot's main arm. Where the animation packet rejects the swing, the newer swing animation packet
     * is built through reflection; if that is not available either, the bot does not swing.
     */
    private void swing() {
        try {
            user.sendPacketSilently(new WrapperPlayServerEntityAnimation(bot.entityId(),
                    WrapperPlayServerEntityAnimation.EntityAnimationType.SWING_MAIN_ARM));
        } catch (IllegalStateException missing) {
            try {
                // The classes are looked up by name, so this class still loads where they do not
                // exist; any failure here leaves the bot without a swing.
                String base = "com.github.retrooper.packetevents.";
                Class<?> swingType = Class.forName(base + "protocol.component.builtin.item.ItemSwingAnimation$Type");
                Class<?> swingAnim = Class.forName(base + "protocol.component.builtin.item.ItemSwingAnimation");
                Object whack = swingType.getField("WHACK").get(null);
                Object data = swingAnim.getConstructor(swingType, int.class).newInstance(whack, 6);
                Class<?> swing = Class.forName(base + "wrapper.play.server.WrapperPlayServerSwingAnimation");
                Object packet = swing.getConstructor(int.class, InteractionHand.class, swingAnim)
                        .newInstance(bot.entityId(), InteractionHand.MAIN_HAND, data);
                user.sendPacketSilently((PacketWrapper<?>) packet);
            } catch (Throwable ignored) {
            }
        }
    }

    private void arrive() {
        // The check's test window opens first, then the clock starts: endsAt is arrivedAt plus
        // durationMs, e.g. 6000 ms later by default.
        data.getAuraBotCheck().beginTest();
        arrivedAt = Clock.millis();
        endsAt = arrivedAt + durationMs;
    }

    private void teleport(double[] at, Location loc) {
        // The rotation aims from the new spot at the suspect; bx, by and bz are then updated, so
        // later relative moves start from this position.
        float[] look = lookAt(at, loc);
        bx = at[0];
        by = at[1];
        bz = at[2];
        // Chosen once when the class loads, from the detected server version.
        if (POSITION_SYNC) {
            // 1.21.2+: position, zero motion and both rotations in one packet.
            user.sendPacketSilently(new WrapperPlayServerEntityPositionSync(bot.entityId(),
                    new EntityPositionData(new Vector3d(bx, by, bz), new Vector3d(0, 0, 0), look[0], look[1]),
                    false));
        } else {
            user.sendPacketSilently(new WrapperPlayServerEntityTeleport(bot.entityId(), new Vector3d(bx, by, bz),
                    look[0], look[1], false));
        }
        // Head yaw is sent on its own, because the client rotates the head apart from the body.
        user.sendPacketSilently(new WrapperPlayServerEntityHeadLook(bot.entityId(), look[0]));
        // Record what was sent; parked positions are not recorded.
        if (parkedTicks <= 0) {
            bot.recordSent(bx, by, bz, look[0], Clock.millis(), overhead);
        }
    }

    private void spawnEntity(double[] at, boolean parked) {
        // The bot faces the suspect's current location at spawn.
        Location loc = target.getLocation();
        float[] look = lookAt(at, loc);
        bx = at[0];
        by = at[1];
        bz = at[2];
        // Spawned as a PLAYER entity with the bot's UUID, turned toward the suspect and with zero
        // velocity.
        user.sendPacketSilently(new WrapperPlayServerSpawnEntity(bot.entityId(), Optional.of(bot.uuid()),
                EntityTypes.PLAYER, new Vector3d(bx, by, bz), look[1], look[0], look[0], 0, Optional.of(new Vector3d(0, 0, 0))));
        if (invisible) {
            List<EntityData<?>> meta = new ArrayList<>();
            // Index 0 is the shared-flags byte; bit 0x20 makes the entity invisible.
            meta.add(new EntityData<>(0, EntityDataTypes.BYTE, (byte) 0x20));
            user.sendPacketSilently(new WrapperPlayServerEntityMetadata(bot.entityId(), meta));
        }
        // A parked spawn position is not recorded.
        if (!parked) {
            bot.recordSent(bx, by, bz, look[0], Clock.millis(), overhead);
        }
    }

    private void move(double[] at, Location loc) {
        // Deltas are converted to the relative-move unit of 1/4096 block, so a step of 0.25 blocks
        // becomes 1024.
        long dx = Math.round((at[0] - bx) * 4096);
        long dy = Math.round((at[1] - by) * 4096);
        long dz = Math.round((at[2] - bz) * 4096);
        float[] look = lookAt(at, loc);
        // 32000 units is about 7.8 blocks; a larger step on any axis falls back to a full
        // teleport.
        if (Math.abs(dx) > 32000 || Math.abs(dy) > 32000 || Math.abs(dz) > 32000) {
            teleport(at, loc);
            return;
        }
        // The tracked position advances by the rounded deltas rather than jumping to the target,
        // so bx, by, bz match what the client applies and rounding does not build up over ticks.
        double mx = dx / 4096.0, my = dy / 4096.0, mz = dz / 4096.0;
        bx += mx;
        by += my;
        bz += mz;
        user.sendPacketSilently(new WrapperPlayServerEntityRelativeMoveAndRotation(bot.entityId(), mx, my, mz,
                look[0], look[1], false));
        user.sendPacketSilently(new WrapperPlayServerEntityHeadLook(bot.entityId(), look[0]));
        // Every relative move is recorded, with the overhead flag from the place call that chose
        // the spot.
        bot.recordSent(bx, by, bz, look[0], Clock.millis(), overhead);
    }

    private void despawn() {
        // Returns at once when launch stopped before a bot was created.
        if (bot == null) {
            return;
        }
        // The registration is removed before any packet, so a failed send cannot leave it behind.
        AuraBot.unregister(target.getUniqueId(), bot);
        if (user != null) {
            try {
                user.sendPacketSilently(new WrapperPlayServerDestroyEntities(bot.entityId()));
                // A borrowed identity's tab entry belongs to the real player, so only the bot's
                // own entry is removed.
                if (!bot.borrowed()) {
                    user.sendPacketSilently(new WrapperPlayServerPlayerInfoRemove(new UUID[] {bot.uuid()}));
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /** Minecraft yaw/pitch for a bot at {@code from} looking at the player's position. */
    private static float[] lookAt(double[] from, Location loc) {
        // Minecraft yaw is 0 toward +Z and grows clockwise, hence atan2(-dx, dz): a target at dx
        // 1, dz 0 gives -90. Pitch is negative when looking up, so the angle is negated, and the
        // 1e-6 floor keeps a zero horizontal distance defined.
        double dx = loc.getX() - from[0];
        double dz = loc.getZ() - from[2];
        double dy = loc.getY() - from[1];
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.max(1e-6, Math.hypot(dx, dz))));
        return new float[] {yaw, pitch};
    }

    /**
     * Prefers the spot above the head, when there is open space above the player; otherwise side slots near
     * the orbit angle, free of blocks and in line of sight.
     */
    private double[] place(Location loc, double ang, double spawnX, double spawnZ) {
        // Without a world no spot is returned, the same as when nothing is free.
        World w = loc.getWorld();
        if (w == null) {
            return null;
        }
        // Line-of-sight checks start from the suspect's eye height.
        Location eye = loc.clone().add(0, target.getEyeHeight(), 0);
        // The overhead candidate sits at the led position, OVERHEAD_BACK out along the angle and
        // above over the feet.
        double[] over = AuraBot.at(spawnX, loc.getY(), spawnZ, ang, OVERHEAD_BACK, above);
        if (airAbove(w, loc) && free(w, over, eye)) {
            overhead = true;
            return over;
        }
        // overhead is cleared before the side search, so it stays false even when null is
        // returned.
        overhead = false;
        double back = loc.getYaw() + 180;
        // Heights go from highest to feet level, and at each height the sides are tried in SIDES
        // order, so the highest free slot nearest the orbit angle wins.
        for (double y : new double[] {1.5, 0.75, 0}) {
            for (double side : SIDES) {
                double a = ang + side;
                // For example yaw 0 gives back 180; an angle of 250 with side 75 makes 325, which
                // is 145 degrees from behind and is skipped.
                if (Math.abs(AuraBot.wrap(a - back)) > MAX_FROM_BEHIND) {
                    continue;
                }
                double[] p = AuraBot.at(loc.getX(), loc.getY(), loc.getZ(), a, radius, y);
                if (free(w, p, eye)) {
                    // A side slot moves the field angle with it, so the next tick's orbit starts
                    // from that side; side 0 leaves it unchanged.
                    if (side != 0) {
                        angle = a;
                    }
                    return p;
                }
            }
        }
        return null;
    }

    /** Passable blocks from two to almost seven blocks above the player's feet, across their width. */
    private static boolean airAbove(World world, Location loc) {
        // Columns cover the player's 0.6-wide footprint: x 10.5 checks only column 10, while x
        // 10.8 checks columns 10 and 11.
        int fx = (int) Math.floor(loc.getX() - 0.3);
        int cx = (int) Math.floor(loc.getX() + 0.3);
        int fz = (int) Math.floor(loc.getZ() - 0.3);
        int cz = (int) Math.floor(loc.getZ() + 0.3);
        // With the feet at y 64.0, rows 66 to 70 are checked.
        int low = (int) Math.floor(loc.getY() + 2.0);
        int high = (int) Math.floor(loc.getY() + 6.99);
        for (int x = fx; x <= cx; x++) {
            for (int z = fz; z <= cz; z++) {
                for (int y = low; y <= high; y++) {
                    // A block outside the world's height range counts as not passable.
                    if (y < world.getMinHeight() || y >= world.getMaxHeight()
                            || !world.getBlockAt(x, y, z).isPassable()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static boolean free(World world, double[] at, Location eye) {
        // The loops read box as minimum x, y, z then maximum x, y, z; every block the bot's box
        // touches must be passable and inside the world's height.
        double[] box = AuraBot.box(at[0], at[1], at[2]);
        for (int x = (int) Math.floor(box[0]); x <= (int) Math.floor(box[3]); x++) {
            for (int y = (int) Math.floor(box[1]); y <= (int) Math.floor(box[4]); y++) {
                for (int z = (int) Math.floor(box[2]); z <= (int) Math.floor(box[5]); z++) {
                    if (y < world.getMinHeight() || y >= world.getMaxHeight()
                            || !world.getBlockAt(x, y, z).isPassable()) {
                        return false;
                    }
                }
            }
        }
        // Line of sight from the player's eye to the middle of the bot's body.
        Vector dir = new Vector(at[0], at[1] + 0.9, at[2]).subtract(eye.toVector());
        double dist = dir.length();
        // When the bot's middle is at the eye itself there is nothing to trace through.
        if (dist < 1e-6) {
            return true;
        }
        // Fluids and passable blocks are ignored by the ray trace; a null result means no block
        // blocks the view.
        return world.rayTraceBlocks(eye, dir.normalize(), dist, FluidCollisionMode.NEVER, true) == null;
    }

    /** Boxes of the living entities near the suspect, grown by 0.6 on every side. */
    private void snapshotOthers() {
        List<double[]> others = new ArrayList<>();
        // Searches 8 blocks horizontally and 6 vertically around the suspect; entities that are
        // not living are skipped.
        for (Entity entity : target.getNearbyEntities(8, 6, 8)) {
            if (!(entity instanceof LivingEntity)) {
                continue;
            }
            BoundingBox box = entity.getBoundingBox();
            others.add(new double[] { box.getMinX() - 0.6, box.getMinY() - 0.6, box.getMinZ() - 0.6,
                    box.getMaxX() + 0.6, box.getMaxY() + 0.6, box.getMaxZ() + 0.6 });
        }
        // Each call replaces the bot's list with a fresh one.
        bot.setOthers(others);
    }

    /** A player the bot may copy: online, visible to the suspect, not spectating and not vanished. */
    private boolean copyable(Player p) {
        // Vanish status is consulted only when the plugin has a vanish hook.
        return p != target && p.isOnline() && target.canSee(p)
                && p.getGameMode() != GameMode.SPECTATOR
                && (plugin.getVanish() == null || !plugin.getVanish().isVanished(p.getUniqueId()));
    }

    /**
     * Searches only the suspect's world and returns null when nobody qualifies.
     */
    private Player nearest() {
        Player best = null;
        double bestDistance = Double.MAX_VALUE;
        Location here = target.getLocation();
        for (Player p : target.getWorld().getPlayers()) {
            if (!copyable(p)) {
                continue;
            }
            // Squared distance is enough to compare players.
            double d = p.getLocation().distanceSquared(here);
            if (d < bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        return best;
    }

    private Player randomOnline() {
        List<Player> all = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (copyable(p)) {
                all.add(p);
            }
        }
        // Picks evenly among every qualifying online player in any world, or returns null.
        return all.isEmpty() ? null : all.get(ThreadLocalRandom.current().nextInt(all.size()));
    }

    /**
     * The identity of a real player the suspect knows but is not tracking, in another world or far beyond the
     * tracking range. Returns null if nobody qualifies.
     */
    private Player farIdentity() {
        List<Player> all = new ArrayList<>();
        // far is at least 200 blocks: a tracking range of 128 gives max(200, 192) = 200, and 160
        // gives 224.
        double far = Math.max(200, trackingRange() + 64);
        // The suspect's own team, read from the suspect's scoreboard, is compared with each
        // candidate's below.
        Team mine = target.getScoreboard().getEntryTeam(target.getName());
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Players whose entity the suspect's client is tracking right now are skipped.
            if (!copyable(p) || data.getEntityView().isTracked(p.getEntityId())) {
                continue;
            }
            // Only a player the suspect already knows of.
            if (!BotGuardListener.knows(target.getUniqueId(), p.getUniqueId())) {
                continue;
            }
            // Players in other worlds pass this step; in the same world only those at least far
            // away horizontally do.
            if (p.getWorld().equals(target.getWorld())
                    && horizontal(p.getLocation(), target.getLocation()) < far) {
                continue;
            }
            // Only plain Java usernames.
            if (!p.getName().matches("[A-Za-z0-9_]{3,16}")) {
                continue;
            }
            // Bedrock players are skipped when their data is known; a player with no data passes
            // this step.
            PlayerData theirs = plugin.getDataManager() == null ? null : plugin.getDataManager().get(p.getUniqueId());
            if (theirs != null && theirs.isBedrockClient()) {
                continue;
            }
            // Skip players on the suspect's team or on a team with the same colour.
            Team theirTeam = target.getScoreboard().getEntryTeam(p.getName());
            if (mine != null && theirTeam != null && (mine.equals(theirTeam) || sameColor(mine, theirTeam))) {
                continue;
            }
            all.add(p);
        }
        return all.isEmpty() ? null : all.get(ThreadLocalRandom.current().nextInt(all.size()));
    }

    /** Whether two teams share a colour, either the team colour or the last colour of their prefixes. */
    private static boolean sameColor(Team left, Team right) {
        try {
            // Equal team colours match unless both are RESET.
            if (left.getColor() == right.getColor() && left.getColor() != ChatColor.RESET) {
                return true;
            }
            String leftColor = ChatColor.getLastColors(left.getPrefix());
            String rightColor = ChatColor.getLastColors(right.getPrefix());
            // An empty last colour on the left, that is no colour code in its prefix, never
            // matches.
            return !leftColor.isEmpty() && leftColor.equals(rightColor);
        } catch (Throwable unsupported) {
            return false;
        }
    }

    private static double horizontal(Location first, Location second) {
        return Math.hypot(first.getX() - second.getX(), first.getZ() - second.getZ());
    }

    private double trackingRange() {
        // At least 128 blocks, even when a smaller range is configured.
        int configured = plugin.getVisibility() == null ? 128 : plugin.getVisibility().playerTrackingRange();
        return Math.max(128, configured);
    }

    private static List<TextureProperty> textures(Player p) {
        try {
            // A null property list is turned into an empty one, so the skin list is never null.
            List<TextureProperty> props = SpigotReflectionUtil.getUserProfile(p);
            return props == null ? Collections.emptyList() : props;
        } catch (Throwable t) {
            // The skin copy is cosmetic: fall back to no skin.
            return Collections.emptyList();
        }
    }

    /**
     * Shared counter for the fallback band; getAndIncrement gives distinct ids across threads
     * until the band wraps around.
     */
    private static final AtomicInteger FALLBACK_ID = new AtomicInteger();

    /**
     * Prefers the server's own entity id allocator; without one, ids come from a fixed high band.
     */
    private static int nextEntityId(World world) {
        try {
            // The first allocator that works wins; each failure falls through to the next.
            return SpigotReflectionUtil.generateEntityId();
        } catch (Throwable ignored) {
        }
        try {
            Object unsafe = Bukkit.getUnsafe();
            // The nextEntityId method of the server's unsafe values object is found and called
            // through reflection.
            return (Integer) unsafe.getClass().getMethod("nextEntityId").invoke(unsafe);
        } catch (Throwable ignored) {
        }
        // Counted up from 800,000,000, wrapping within a band of 50,000,000 ids.
        return 800_000_000 + (FALLBACK_ID.getAndIncrement() % 50_000_000);
    }

    /** Invented names that look like ordinary Minecraft names. */
    static String inventedName() {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // Up to 20 tries for a name of at most 16 characters that no online player has exactly.
        for (int attempt = 0; attempt < 20; attempt++) {
            String s = NAME_A[r.nextInt(NAME_A.length)] + NAME_B[r.nextInt(NAME_B.length)];
            // The suffix is chosen evenly among none, an underscore with 10 to 99, and a number
            // from 2000 to 2024; e.g. Night, Creeper and _42 give NightCreeper_42, 15 characters.
            switch (r.nextInt(3)) {
                case 1 -> s += "_" + (10 + r.nextInt(90));
                case 2 -> s += 2000 + r.nextInt(25);
                default -> {
                }
            }
            if (s.length() <= 16 && Bukkit.getPlayerExact(s) == null) {
                return s;
            }
        }
        // After 20 failed tries the name is Player1000 to Player9999, without a check against
        // online names.
        return "Player" + (1000 + r.nextInt(9000));
    }
}
