/*
 * Boots the anticheat on a Bukkit or Paper server and drives its per-player sampling. onLoad notes
 * whether PacketEvents is present. onEnable then either tries to install PacketEvents and disables
 * the plugin, or it upgrades config.yml, builds the services in a fixed order, registers listeners
 * and commands, and schedules the repeating tasks. groundTask runs every tick, targetTask every 2
 * ticks and syncTask every 10. Each reads Bukkit state for every online player and writes it into
 * that player's PlayerData and MovementContext, where the checks read it. Checks report back
 * through handleViolation, sendNotice and sendDebug, and onDisable detaches the services in
 * roughly reverse order.
 */
package dev.prisma.ac;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.check.movement.BoatPhysicsCheck;
import dev.prisma.ac.check.movement.HorsePhysicsCheck;
import dev.prisma.ac.check.movement.NoClipCheck;
import dev.prisma.ac.check.movement.PigPhysicsCheck;
import dev.prisma.ac.check.movement.StriderPhysicsCheck;
import dev.prisma.ac.command.PrismaCommand;
import dev.prisma.ac.compat.BukkitConfigView;
import dev.prisma.ac.compat.BukkitPlatform;
import dev.prisma.ac.compat.BukkitPlayerHandle;
import dev.prisma.ac.compat.BukkitProxy;
import dev.prisma.ac.compat.Compat;
import dev.prisma.ac.compat.ConfigUpgrade;
import dev.prisma.ac.compat.PacketEventsHook;
import dev.prisma.ac.compat.PacketEventsInstaller;
import dev.prisma.ac.data.ClientEntityView;
import dev.prisma.ac.data.DataManager;
import dev.prisma.ac.data.EntityHistory;
import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.esp.AntiXrayService;
import dev.prisma.ac.esp.FakeStatsFilter;
import dev.prisma.ac.esp.PaperTrackListener;
import dev.prisma.ac.esp.VisibilityService;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.listener.ConnectionListener;
import dev.prisma.ac.listener.CrystalAnchorListener;
import dev.prisma.ac.listener.HorseSampler;
import dev.prisma.ac.listener.PigSampler;
import dev.prisma.ac.listener.StriderSampler;
import dev.prisma.ac.listener.WorldListener;
import dev.prisma.ac.listener.WorldSampler;
import dev.prisma.ac.log.DataFiles;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.mitigation.MitigationListener;
import dev.prisma.ac.ml.AimModel;
import dev.prisma.ac.ml.rnn.RnnService;
import dev.prisma.ac.physics.BukkitBlocks;
import dev.prisma.ac.punish.PunishmentService;
import dev.prisma.ac.record.RecorderService;
import dev.prisma.ac.staff.AltGuard;
import dev.prisma.ac.staff.StaffAppointments;
import dev.prisma.ac.staff.StaffModule;
import dev.prisma.ac.staff.StaffTools;
import dev.prisma.ac.staff.test.AuraBot;
import dev.prisma.ac.staff.test.StrafeTargets;
import dev.prisma.ac.util.Clock;
import dev.prisma.ac.util.TcpRtt;

import io.papermc.paper.entity.Leashable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Plugin entry point and shared registry: the static instance plus the getters give other classes
 * the services that onEnable builds. Fields without an initializer stay null until onEnable
 * assigns them, and they stay null for good when boot stops because PacketEvents is missing.
 */
public final class PrismaPlugin extends JavaPlugin {

    /**
     * Assigned in onLoad, before onEnable runs, and never cleared in onDisable.
     */
    private static PrismaPlugin instance;

    /**
     * Created when the plugin object is constructed, so it exists before onEnable and across an
     * aborted boot; onDisable empties it.
     */
    private final DataManager dataManager = new DataManager();
    /**
     * Filled by BukkitPlatform.loadSettings in onEnable, after migrateConfig has upgraded the
     * file; warnAboutMissingSections and handleViolation read it.
     */
    private final Settings settings = new Settings();
    private RecorderService recorder;
    /**
     * Constructed empty; onEnable loads model.yml into it after installDefault has had its chance
     * to write that file.
     */
    private final AimModel model = new AimModel();
    private PunishmentService punishments;
    private VisibilityService visibility;
    private AntiXrayService antiXray;
    private FakeStatsFilter fakeStats;
    private StaffAppointments appointments;
    private StaffModule staff;
    private StaffTools tools;
    private StrafeTargets strafeTargets;
    private dev.prisma.ac.vanish.VanishService vanish;
    private dev.prisma.ac.sus.SuspicionService suspicion;
    private dev.prisma.ac.sus.SusCommand susCommand;
    private dev.prisma.ac.modcheck.ModCheckService modCheck;
    /**
     * A concurrent key set, so viewers can be added or removed while the scheduled alert and
     * notice deliveries iterate it on the main thread. getAlertViewers hands out this same live
     * set.
     */
    private final Set<UUID> alertViewers = ConcurrentHashMap.newKeySet();
    /**
     * Receives every online player's bounding box once per tick from groundTask, which closes each
     * tick with endTick.
     */
    private final EntityHistory entityHistory = new EntityHistory();
    
    /**
     * Counts groundTask runs and starts at 1 on the first run, 20 ticks after enable. It is not
     * the server's own tick counter, but it paces the every-5 and every-200 work in groundTask.
     */
    private long serverTick;

    /**
     * Shared by groundTask, which calls sampleTick every tick, and targetTask, which calls
     * sampleSlow every 2 ticks; both run on the main thread.
     */
    private final WorldSampler sampler = new WorldSampler();

    /**
     * Decided once in onLoad. When false, onEnable only attempts the install and onDisable returns
     * at once.
     */
    private boolean packetEventsPresent;

    /**
     * Null before onLoad has run.
     */
    public static PrismaPlugin getInstance() {
        return instance;
    }

    /** PrismaAC needs PacketEvents: hook into it here if it is installed. */
    @Override
    public void onLoad() {
        // Set first, so getInstance already answers while the PacketEvents hook loads below.
        instance = this;
        // Only a plugin registered under exactly this name counts as present; the result gates
        // both onEnable and onDisable.
        packetEventsPresent = getServer().getPluginManager().getPlugin("packetevents") != null;
        if (packetEventsPresent) PacketEventsHook.load(this);
    }

    /** PacketEvents missing: PrismaAC can't start. Install it into plugins/
     *  ourselves, or if that is off or fails, tell the admin what to do. */
    private void installPacketEvents() {
        // Logged at severe level, like every message in this method, so it stands out in the
        // console; each message carries two language variants through Lang.t.
        getLogger().severe(Lang.t(
                "PacketEvents manca: PrismaAC non puo' partire senza.",
                "PacketEvents is missing: PrismaAC cannot start without it."));
        // When the key is absent the install is attempted, because the default passed here is
        // true.
        if (!getConfig().getBoolean("packetevents.autoInstall", true)) {
            getLogger().severe(Lang.t(
                    "Mettilo tu in plugins/: packetevents-spigot-",
                    "Put it in plugins/ yourself: packetevents-spigot-")
                    + "2.14.0" + Lang.t(
                    ".jar da https://github.com/retrooper/packetevents/releases "
                            + "(packetevents.autoInstall e' spento).",
                    ".jar from https://github.com/retrooper/packetevents/releases "
                            + "(packetevents.autoInstall is off)."));
            return;
        }
        try {
            // The plugins folder is taken as the parent of this plugin's data folder, which is
            // where the downloaded jar is written.
            File plugins = getDataFolder().getParentFile();
            // The installer receives httpGet as its download function and returns a status text,
            // which becomes the start of the restart message. The jar is not loaded now, so the
            // server must restart before PrismaAC can start.
            String done = PacketEventsInstaller.install(plugins, PacketEventsInstaller::httpGet);
            getLogger().severe(done + Lang.t(
                    ". RIAVVIA IL SERVER una volta: al prossimo avvio PrismaAC parte.",
                    ". RESTART THE SERVER once: PrismaAC will start on the next boot."));
        } catch (IOException error) {
            // String.valueOf keeps a null exception message from throwing; it prints as "null"
            // instead.
            getLogger().severe(Lang.t("Installazione automatica non riuscita: ",
                    "Automatic installation failed: ") + String.valueOf(error.getMessage())
                    + Lang.t(". Mettilo tu in plugins/: packetevents-spigot-",
                    ". Put it in plugins/ yourself: packetevents-spigot-")
                    + "2.14.0"
                    + Lang.t(".jar da https://github.com/retrooper/packetevents/releases",
                    ".jar from https://github.com/retrooper/packetevents/releases"));
        }
    }

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when no file exists yet, so both the PacketEvents
        // branch and migrateConfig read a real file on first boot.
        saveDefaultConfig();

        // Without PacketEvents nothing else is built: the plugin disables itself right after the
        // install attempt, and onDisable then sees the same false flag and does nothing.
        if (!packetEventsPresent) {
            installPacketEvents();
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Runs before loadSettings, so Settings and every service below read the upgraded values.
        migrateConfig();

        // The platform is installed before any service is created, ahead of anything that may
        // consult it.
        dev.prisma.ac.platform.Platform.set(new BukkitPlatform(this));
        BukkitPlatform.loadSettings(settings, getConfig());

        // Data files are migrated before RecorderService opens the same folder.
        DataFiles.migrate(getDataFolder(), getLogger());
        this.recorder = new RecorderService(getDataFolder());
        // installDefault runs before load, which then reads model.yml from the data folder.
        AimModel.installDefault(getDataFolder(), getLogger());
        model.load(new File(getDataFolder(), "model.yml"), getLogger());
        RnnService.start(getLogger());
        this.punishments = new PunishmentService(this);
        // Each service is constructed and then loads its own part of the same FileConfiguration;
        // fakeStats reads it through a BukkitConfigView wrapper.
        punishments.load(getConfig());

        this.visibility = new VisibilityService(this);
        visibility.load(getConfig());
        this.antiXray = new AntiXrayService(this);
        antiXray.load(getConfig());
        this.fakeStats = new FakeStatsFilter();
        fakeStats.load(new BukkitConfigView(getConfig()));
        this.modCheck = new dev.prisma.ac.modcheck.ModCheckService(this, dataManager);
        modCheck.load(getConfig());
        this.vanish = new dev.prisma.ac.vanish.VanishService(this);
        vanish.load(getConfig());
        this.suspicion = new dev.prisma.ac.sus.SuspicionService(this);
        suspicion.load(getConfig());
        this.appointments = new StaffAppointments(this);

        // The hook receives these four objects directly, so they must all be built before this
        // call; moving it earlier would pass nulls.
        PacketEventsHook.start(dataManager, antiXray, fakeStats, visibility);

        getServer().getPluginManager().registerEvents(new ConnectionListener(dataManager), this);
        getServer().getPluginManager().registerEvents(new WorldListener(dataManager), this);
        getServer().getPluginManager().registerEvents(new KnockbackWalls(), this);
        getServer().getPluginManager().registerEvents(new MitigationListener(dataManager), this);
        // Registered first and then started with this plugin, which is the order its own start
        // method is given here.
        CrystalAnchorListener crystalAnchor = new CrystalAnchorListener(dataManager);
        getServer().getPluginManager().registerEvents(crystalAnchor, this);
        crystalAnchor.start(this);
        // Kept in a local variable because the Paper elytra listener below wraps this same
        // instance.
        dev.prisma.ac.listener.PhysicsListener physics =
                new dev.prisma.ac.listener.PhysicsListener(dataManager);
        getServer().getPluginManager().registerEvents(physics, this);
        getServer().getPluginManager().registerEvents(antiXray, this);
        getServer().getPluginManager().registerEvents(visibility, this);
        getServer().getPluginManager().registerEvents(modCheck, this);
        // trackOnline covers players who are already online, and the mod check then ticks every 2
        // ticks starting after a 40-tick delay.
        modCheck.trackOnline();
        getServer().getScheduler().runTaskTimer(this, modCheck::tick, 40L, 2L);
        antiXray.trackOnline();
        appointments.applyOnline();
        // Paper-only events are registered only when Compat reports them, so a server without
        // those event classes never loads these listeners.
        if (Compat.PAPER_ELYTRA_EVENT) {
            getServer().getPluginManager().registerEvents(
                    new dev.prisma.ac.listener.PaperElytraListener(physics), this);
        }
        if (Compat.PAPER_TRACK_EVENT) {
            getServer().getPluginManager().registerEvents(
                    new PaperTrackListener(visibility), this);
        }
        getLogger().info(Lang.t("Piattaforma: ", "Platform: ") + Compat.platform());

        // getCommand returns null when the command is not declared for the plugin; the command is
        // then simply left unbound.
        PluginCommand command = getCommand("prisma");
        if (command != null) {
            PrismaCommand executor = new PrismaCommand(this);
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }

        // Tools and staff are created after the services they use. Both stay null on a boot that
        // stops earlier, and handleViolation then falls back to plain delivery and logging.
        this.tools = new StaffTools(this);
        tools.enable();
        this.staff = new StaffModule(this);
        staff.enable();

        this.strafeTargets = new StrafeTargets(this);
        strafeTargets.enable();

        getServer().getPluginManager().registerEvents(
                new dev.prisma.ac.vanish.VanishListener(this, vanish), this);
        getServer().getPluginManager().registerEvents(
                new dev.prisma.ac.sus.SusMenu.Events(), this);
        // Same null guard as for the main command: an undeclared pvanish command is skipped.
        PluginCommand vanishCommand = getCommand("pvanish");
        if (vanishCommand != null) {
            dev.prisma.ac.vanish.VanishCommand vanishExecutor =
                    new dev.prisma.ac.vanish.VanishCommand(vanish);
            vanishCommand.setExecutor(vanishExecutor);
            vanishCommand.setTabCompleter(vanishExecutor);
        }
        this.susCommand = new dev.prisma.ac.sus.SusCommand(this, suspicion);
        PluginCommand susBase = getCommand("sus");
        if (susBase != null) {
            susBase.setExecutor(susCommand);
            susBase.setTabCompleter(susCommand);
        }
        // Vanish ticks every tick after 1 second. The suspicion menu refreshes every 40 ticks, and
        // suspicion is pruned every 1,200 ticks (20 × 60, one minute at 20 TPS).
        vanish.enable();
        getServer().getScheduler().runTaskTimer(this, vanish::tick, 20L, 1L);
        getServer().getScheduler().runTaskTimer(this, dev.prisma.ac.sus.SusMenu::refreshAll, 40L, 40L);
        getServer().getScheduler().runTaskTimer(this, suspicion::prune, 20L * 60, 20L * 60);

        // Players already online when the plugin enables get their PlayerData here; every task
        // below skips a player without one.
        for (Player online : Bukkit.getOnlinePlayers()) {
            dataManager.create(online.getUniqueId(), online.getName());
        }

        // Delays and periods are in ticks: syncTask every 10, groundTask every tick, visibility
        // every tick after 40, and targetTask every 2. The recorder flushes every 100 ticks off
        // the main thread.
        getServer().getScheduler().runTaskTimer(this, this::syncTask, 20L, 10L);
        getServer().getScheduler().runTaskTimer(this, this::groundTask, 20L, 1L);
        getServer().getScheduler().runTaskTimer(this, () -> visibility.tick(), 40L, 1L);
        getServer().getScheduler().runTaskTimer(this, this::targetTask, 20L, 2L);
        getServer().getScheduler().runTaskTimerAsynchronously(this, recorder::flushAll, 100L, 100L);

        // Runs after loadSettings, so hasSection sees the upgraded config.
        warnAboutMissingSections();

        getLogger().info(Lang.t("PrismaAC abilitato.", "PrismaAC enabled."));
    }

    @Override
    public void onDisable() {
        // The flag mirrors onEnable's early return: on that path nothing was attached, so nothing
        // is detached.
        if (!packetEventsPresent) return; // we never booted: nothing was attached
        // Hidden entities are shown again first, before vanish and the staff modules are disabled.
        if (visibility != null) {
            visibility.showAll();
        }
        if (vanish != null) {
            vanish.disable();
        }
        // Open suspicion menus are closed before the staff modules that may own viewers are
        // disabled.
        dev.prisma.ac.sus.SusMenu.closeAll();
        if (strafeTargets != null) {
            strafeTargets.disable();
        }
        if (staff != null) {
            staff.disable();
        }
        if (tools != null) {
            tools.disable();
        }
        // The packet hook is terminated after the modules above have been disabled, and the RNN
        // service and recorders are stopped after it.
        PacketEventsHook.terminate();
        RnnService.stop();
        if (recorder != null) {
            recorder.stopAll();
        }
        // Player data is cleared last, after every service that reads it has stopped.
        dataManager.clear();
    }

    /**
     * migrateConfig compares the file's config-version with this value and stamps it at the end.
     * Raising it makes the next boot rerun every version-gated step for files below it.
     */
    private static final int CONFIG_VERSION = 63;

    /** Upgrades an older config.yml to the current defaults.
     *
     *  Keys whose value is still an old factory value are moved to the current
     *  default; the user's own choices are kept. */
    private void migrateConfig() {
        FileConfiguration config = getConfig();
        // A file without config-version reads as 0, so every version-gated step below applies to
        // it.
        int version = config.getInt("config-version", 0);
        // An up-to-date file, or one from a newer build, is left untouched.
        if (version >= CONFIG_VERSION) return;

        // Back up first: if the copy fails, the config is left as it is.
        File configFile = new File(getDataFolder(), "config.yml");
        // The backup name carries the old version, e.g. config-backup-v40.yml. REPLACE_EXISTING
        // overwrites a backup left by an earlier run from the same version, and without a file on
        // disk no copy is made and the upgrade still proceeds.
        try {
            if (configFile.exists()) {
                Files.copy(configFile.toPath(),
                        new File(getDataFolder(), "config-backup-v" + version + ".yml").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException error) {
            getLogger().warning(Lang.t("Copia di sicurezza del config non riuscita: ",
                    "Config backup failed: ") + String.valueOf(error.getMessage())
                    + Lang.t(" - il config NON viene aggiornato.",
                    " - the config is NOT being updated."));
            return; // better to leave it as is than lose the old values
        }

        // The bundled config is the source of the current defaults. Without it the method returns
        // before stamping the version, so the next boot tries again.
        InputStream bundled = getResource("config.yml");
        if (bundled == null) return;

        // Read as UTF-8 so non-ASCII characters in the bundled defaults survive the load.
        YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                new java.io.InputStreamReader(bundled, StandardCharsets.UTF_8));

        // Factory values of configs older than v29: a key still holding one of
        // them is moved to the current default.
        Map<String, Object> oldFactory = new java.util.LinkedHashMap<>();
        // Insertion order is kept, so keys are checked in the order written. Each value's type
        // selects how it is compared in the loop further down.
        oldFactory.put("checks.simulation.threshold", 0.01);
        oldFactory.put("checks.simulation.decay", 0.99);
        oldFactory.put("checks.simulation.maxAdvantage", 1.0);
        oldFactory.put("checks.simulation.maxBuffer", 6.0);
        oldFactory.put("checks.simulation.reward", 0.02);
        oldFactory.put("checks.hitbox.maxMiss", 0.05);
        oldFactory.put("checks.hitbox.nearMissDistance", 0.02);
        oldFactory.put("checks.hitbox.nearMissRatio", 0.7);
        oldFactory.put("antiEsp.enabled", Boolean.FALSE);
        oldFactory.put("antiEsp.stagger", 4);
        oldFactory.put("antiEsp.blocks.fake.density", 0.08);
        oldFactory.put("alert-format",
                "&8[&bPrisma&8] &f%player% &7ha fallito &f%check% &8(&7%info%&8) &8[&c%vl%&8]");
        oldFactory.put("checks.packetlimit.tabCompletePerSecond", 15);
        oldFactory.put("checks.jumpreset.window", 20);
        oldFactory.put("checks.jumpreset.minRobotic", 19);
        oldFactory.put("checks.simulation.setback", 0);
        // The whole list is one factory value and matches only element by element, in this order.
        List<String> oldModcheckKeys = Arrays.asList(
                "Meteor Client=key.meteor-client.open-gui",
                "Meteor Client=key.meteor-client.open-commands",
                "Meteor Client=keybind:key.meteor-client.open-gui");
        oldFactory.put("checks.modcheck.keys", oldModcheckKeys);

        // From version 29 on these values are no longer old factory values, so the map is emptied
        // and the comparison loop does nothing.
        if (version >= 29) oldFactory.clear();

        // Counts every key changed or removed; it is used only in the final log line.
        int corrected = 0;

        // alert-click: an old default command is replaced by the current default.
        String click = config.getString("alert-click", null);
        // Replaced only when the file predates v29, the defaults still have the key, and the value
        // is exactly one of the two old commands; any edited command is kept.
        if (version < 29 && defaults.isSet("alert-click")
                && ("/punish %player%".equals(click) || "/ban %player%".equals(click))) {
            config.set("alert-click", defaults.getString("alert-click"));
            corrected++;
        }

        // v40 stillsnap values: alerts is dropped when the defaults no longer
        // have it, a buffer still at 3 goes back to the default.
        if (version == 40) {
            // Runs only for a file stamped exactly 40, not for older or newer ones.
            String s = "checks.stillsnap.";
            // The alerts key is dropped only when its value is 0 (within 1e-9) and the bundled
            // defaults have no such key.
            if (config.isSet(s + "alerts") && !defaults.isSet(s + "alerts")
                    && Math.abs(config.getDouble(s + "alerts") - 0.0) < 1e-9) {
                config.set(s + "alerts", null);
                corrected++;
            }
            // A buffer of exactly 3 (within 1e-9) takes the default; any other number is the
            // user's choice and stays.
            if (config.isSet(s + "buffer") && defaults.isSet(s + "buffer")
                    && Math.abs(config.getDouble(s + "buffer") - 3.0) < 1e-9) {
                config.set(s + "buffer", defaults.get(s + "buffer"));
                corrected++;
            }
        }

        // Determinism settings still at their old factory values go back to
        // the current defaults.
        if (version < 43) {
            // oldValues and keys are parallel arrays: neighbors was 16 and maxNeighborDistance was
            // 2, and index i pairs each key with its old value.
            String base = "checks.determinism.";
            double[] oldValues = {16, 2};
            String[] keys = {"neighbors", "maxNeighborDistance"};
            for (int i = 0; i < keys.length; i++) {
                String key = base + keys[i];
                // Both files must have the key; a value of 16.0 matches 16 because the comparison
                // is on doubles within 1e-9.
                if (config.isSet(key) && defaults.isSet(key)
                        && Math.abs(config.getDouble(key) - oldValues[i]) < 1e-9) {
                    config.set(key, defaults.get(key));
                    corrected++;
                }
            }
        }

        // speed.walkSpeed still at 0.1 goes back to the current default.
        String speedKey = "checks.speed.walkSpeed";
        // Applies to files before v52: 0.1 becomes the current default, while a file holding 0.12
        // keeps it.
        if (version < 52 && config.isSet(speedKey) && defaults.isSet(speedKey)
                && Math.abs(config.getDouble(speedKey) - 0.1) < 1e-9) {
            config.set(speedKey, defaults.get(speedKey));
            corrected++;
        }

        // The same for noslow.walkSpeed.
        String noSlowKey = "checks.noslow.walkSpeed";
        // The same rule for files before v53.
        if (version < 53 && config.isSet(noSlowKey) && defaults.isSet(noSlowKey)
                && Math.abs(config.getDouble(noSlowKey) - 0.1) < 1e-9) {
            config.set(noSlowKey, defaults.get(noSlowKey));
            corrected++;
        }

        // Model check settings that the defaults no longer have are removed.
        if (version < 57) {
            // Removal needs both conditions: the user still has the key and the defaults dropped
            // it.
            for (String removed : new String[]{"checks.model.maxBuffer", "checks.model.combatOnly"}) {
                if (config.isSet(removed) && !defaults.isSet(removed)) {
                    config.set(removed, null);
                    corrected++;
                }
            }
        }

        // ConfigUpgrade.to63 returns how many values it changed, and that number is added to the
        // count.
        if (version < 63) corrected += ConfigUpgrade.to63(config);

        for (Map.Entry<String, Object> entry : oldFactory.entrySet()) {
            String key = entry.getKey();
            // Keys the user deleted, or that the defaults no longer carry, are skipped rather than
            // re-created or overwritten.
            if (!config.isSet(key) || !defaults.isSet(key)) continue;

            Object current = config.get(key);
            Object old = entry.getValue();

            boolean isDefault;
            // Booleans and strings must match exactly, so the old alert-format matches only if its
            // colour codes and wording are unchanged.
            if (old instanceof Boolean || old instanceof String) {
                isDefault = old.equals(current);
            } else if (old instanceof List<?>) {
                // The current value is copied into an ArrayList so that List.equals compares
                // elements in order against the old list.
                isDefault = current instanceof List
                        && old.equals(new ArrayList<>((List<?>) current));
            } else {
                // Numbers compare as doubles within 1e-9. For example, threshold 0.01 in a pre-v29
                // file matches and takes the default, while 0.015 is kept; an integer 4 also
                // matches a stored 4.0.
                isDefault = current instanceof Number
                        && Math.abs(((Number) current).doubleValue() - ((Number) old).doubleValue()) < 1e-9;
            }
            if (isDefault) {
                // Still the old factory value: switch to the current default.
                Object fresh = defaults.get(key);
                config.set(key, fresh);
                corrected++;
            }
        }

        // Keys the file doesn't have yet are added, without their comments.
        int added = ConfigUpgrade.addMissing(config, defaults);

        // The version is stamped only after every step has run and is then written to disk; a
        // failure before this point leaves the file unstamped.
        config.set("config-version", CONFIG_VERSION);
        saveConfig();
        // The log reports the two versions, the correction and addition counts, and the backup
        // name.
        getLogger().info(Lang.t("config.yml aggiornato dalla versione ", "config.yml updated from version ")
                + version + Lang.t(" alla ", " to ") + CONFIG_VERSION + ": " + corrected
                + Lang.t(" valori corretti, ", " values corrected, ") + added
                + Lang.t(" chiavi nuove. Copia del vecchio: config-backup-v",
                " new keys. Copy of the old one: config-backup-v")
                + version
                + Lang.t(".yml. Per avere anche i commenti dei check nuovi, "
                        + "rinomina config.yml e riavvia.",
                        ".yml. To also get the comments of the new checks, "
                        + "rename config.yml and restart."));
    }

    /** Warns about checks whose section is missing from config.yml: they run
     *  with factory values and their thresholds can't be changed. */
    private void warnAboutMissingSections() {
        // A throwaway PlayerData, never registered in dataManager, used only to enumerate the
        // checks a player gets.
        dev.prisma.ac.data.PlayerData probe = new dev.prisma.ac.data.PlayerData(
                new java.util.UUID(0, 0), "probe");
        List<String> missing = new ArrayList<>();
        for (dev.prisma.ac.check.Check check : probe.getChecks()) {
            // A section counts as missing according to Settings.hasSection under the check's name.
            if (!settings.hasSection(check.getName())) missing.add(check.getName());
        }
        if (missing.isEmpty()) return;
        getLogger().warning(Lang.t("Questi check girano con i valori di fabbrica perche' ",
                "These checks are running with factory values because ")
                + Lang.t("il tuo config.yml non ha la loro sezione: ",
                "your config.yml does not have their section: ")
                + String.join(", ", missing));
        getLogger().warning(Lang.t("Sono ATTIVI lo stesso. Per poterne cambiare le soglie, ",
                "They are ACTIVE anyway. To be able to change their thresholds, ")
                + Lang.t("rinomina config.yml e riavvia: il plugin ne rigenera uno completo.",
                "rename config.yml and restart: the plugin regenerates a complete one."));
    }

    /** Runs every server tick: records player boxes and samples the world
     *  around each online player.
     *
     *  @see WorldSampler
     */
    private void groundTask() {
        // Incremented first, so the first run is tick 1; the every-5 and every-200 work keys off
        // this counter.
        serverTick++;

        // Every player's box is recorded for this tick before any sampling.
        for (Player online : Bukkit.getOnlinePlayers()) {
            // A player without a bounding box is skipped entirely for this first pass, with
            // nothing recorded.
            org.bukkit.util.BoundingBox box = online.getBoundingBox();
            if (box == null) {
                continue;
            }
            // Every box for this tick is recorded before any per-player sampling below, so checks
            // reading the history see all players at the same tick.
            entityHistory.record(online.getEntityId(),
                    box.getMinX(), box.getMinY(), box.getMinZ(),
                    box.getMaxX(), box.getMaxY(), box.getMaxZ());
            // Spectators, dead, invisible, vanished and Bedrock players are not
            // engageable targets.
            boolean engageable = online.getGameMode() != org.bukkit.GameMode.SPECTATOR
                    && !online.isDead()
                    && !online.isInvisible()
                    && (vanish == null || !vanish.isVanished(online))
                    && !dev.prisma.ac.compat.Floodgate.isBedrock(online.getUniqueId());
            // Besides width and height, it passes the time and two flags: one true when the player
            // is neither a spectator nor in a vehicle, and the engageable flag computed above.
            ClientEntityView.noteDimensions(online.getEntityId(),
                    box.getWidthX(), box.getHeight(),
                    Clock.millis(),
                    online.getGameMode() != org.bukkit.GameMode.SPECTATOR
                            && !online.isInsideVehicle(),
                    engageable);
        }
        // Closes this tick's records; it has to follow the recording loop.
        entityHistory.endTick();

        // The dimensions of the other living entities near players, every 5 ticks.
        if (serverTick % 5 == 0) {
            long nowMs = Clock.millis();
            for (Player online : Bukkit.getOnlinePlayers()) {
                // Only non-player living entities within 12 blocks horizontally and 8 vertically
                // of some player are noted; an entity near two players is noted once for each of
                // them.
                for (org.bukkit.entity.Entity near : online.getNearbyEntities(12, 8, 12)) {
                    if (!(near instanceof org.bukkit.entity.LivingEntity) || near instanceof Player) {
                        continue;
                    }
                    org.bukkit.util.BoundingBox box = near.getBoundingBox();
                    ClientEntityView.noteMobDimensions(
                            near.getEntityId(), box.getWidthX(), box.getHeight(), nowMs);
                }
            }
        }
        if (serverTick % 200 == 0) {
            // Every 200 ticks (10 s at 20 TPS), mob dimensions not refreshed in the last 60,000 ms
            // are dropped.
            ClientEntityView.pruneMobDimensions(Clock.millis(), 60_000);
        }

        // Drop the dimensions of players who are no longer online.
        if (serverTick % 200 == 0) {
            java.util.Set<Integer> online = new java.util.HashSet<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                online.add(player.getEntityId());
            }
            // DIMENSIONS is keyed by entity id, so retainAll keeps only the ids of players still
            // online.
            ClientEntityView.DIMENSIONS.keySet().retainAll(online);
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Players without PlayerData, such as a join not yet handled, get none of the sampling
            // below.
            PlayerData data = dataManager.get(online.getUniqueId());
            if (data == null) {
                continue;
            }

            // Captured before sampling, and used as the origin for the wall probe when a knockback
            // is pending.
            Location feet = online.getLocation();
            MovementContext context = data.getContext();

            try {
                // A failure is logged at FINE, hidden at the default log level, and the player's
                // remaining sampling still runs.
                sampler.sampleTick(online, data);
            } catch (Throwable error) {
                getLogger().log(Level.FINE,
                        Lang.t("campione saltato per ", "sample skipped for ") + online.getName(), error);
            }

            // Whether the body overlaps a solid block that the NoClip cells don't hold.
            context.insideBlock = isInsideBlock(online, context.noclipCells);
            // Since when the player has been inside a Nether portal (0 = not inside).
            context.portalSince = isInsidePortal(online)
                    ? (context.portalSince != 0L ? context.portalSince : Clock.millis())
                    : 0L;

            // While a knockback is pending, sample the walls around the player.
            if (context.velocityPending) {
                // The probe reach comes from the largest knockback not yet graded, not only the
                // newest one.
                sampleWalls(feet, context,
                        data.getPendingVelocities().maxUngraded());
            }

            // Feed the dig progress with the server's break speed for the target block.
            dev.prisma.ac.check.world.BreakCheck breaking = data.getBreakCheck();
            if (breaking.isDigging()) {
                // target holds x, y and z. Shifting by 4 gives the chunk coordinate, e.g. x = -17
                // gives chunk -2, so the block is read only when its chunk is already loaded.
                int[] target = breaking.getTarget();
                if (online.getWorld().isChunkLoaded(target[0] >> 4, target[2] >> 4)) {
                    org.bukkit.block.Block block = online.getWorld()
                            .getBlockAt(target[0], target[1], target[2]);
                    // Feeds the server's own break speed for this player and block into the dig
                    // progress.
                    breaking.sampleDamage(block.getBreakSpeed(online));
                }
            }

            // Which vehicle the player rides, and whether they control it.
            sampleVehicle(online, context);

            // A failed sample is reported as disturbed.
            try {
                // Each mount check is sampled inside its own try; a failure of any kind turns into
                // a disturbed sample for that check alone, so the others still run.
                sampleBoat(online, data);
            } catch (Throwable error) {
                data.getBoatPhysicsCheck().sample(null, true);
            }
            try {
                sampleHorse(online, data.getHorsePhysicsCheck(), HORSE);
            } catch (Throwable error) {
                data.getHorsePhysicsCheck().sample(null, true, null);
            }
            try {
                sampleHorse(online, data.getPigPhysicsCheck(), PIG);
            } catch (Throwable error) {
                data.getPigPhysicsCheck().sample(null, true, null);
            }
            try {
                sampleHorse(online, data.getStriderPhysicsCheck(), STRIDER);
            } catch (Throwable error) {
                data.getStriderPhysicsCheck().sample(null, true, null);
            }

            {
                // The auto-totem check ticks once per server tick with a platform handle around
                // the player.
                data.getAutoTotemCheck().tick(new BukkitPlayerHandle(online));
            }
            // Cactus contact judgement; failures are ignored.
            try {
                // Any exception here is swallowed, so the cactus judgement can never stop the rest
                // of this loop.
                dev.prisma.ac.listener.CactusShapes.judge(online, data);
            } catch (Throwable ignored) {
            }
            // Sent once per tick per player, after all of that player's sampling.
            data.getTransactions().send();
        }
    }

    /** Does the player have effective control of this entity, or is it merely
     *  riding it?
     *
     *  @return 1 he guides it, 0 he doesn't, -1 it isn't knowable from the
     *          server's API.
     */
    private int vehicleControl(Player player, org.bukkit.entity.Entity vehicle,
                               String type, MovementContext context) {
        // front is true only when this player is the first passenger; seat order is what the
        // branches below use for who steers.
        java.util.List<org.bukkit.entity.Entity> passengers = vehicle.getPassengers();
        boolean front = passengers != null && !passengers.isEmpty()
                && passengers.get(0).getEntityId() == player.getEntityId();

        // The catch turns any missing API type or method into the unknown answer, -1.
        try {
            // Boats and rafts: whoever sits in front steers.
            if (type.contains("BOAT") || type.contains("RAFT")) {
                context.vehicleMissing = Lang.t("il posto davanti", "the front seat");
                return front ? 1 : 0;
            }

            // Minecarts cannot be steered.
            if (type.contains("MINECART")) {
                context.vehicleMissing = Lang.t("controllo (i carrelli non si guidano)",
                        "control (minecarts cannot be steered)");
                return 0;
            }

            // Llamas cannot be steered.
            if (vehicle instanceof org.bukkit.entity.Llama) {
                context.vehicleMissing = Lang.t("controllo (i lama non si guidano)",
                        "control (llamas cannot be steered)");
                return 0;
            }

            // Pigs and striders: a saddle and the stick in hand.
            if (vehicle instanceof org.bukkit.entity.Steerable) {
                String stick = stickFor(type);
                if (!((org.bukkit.entity.Steerable) vehicle).hasSaddle()) {
                    context.vehicleMissing = Lang.t("sella", "a saddle");
                    return 0;
                }
                if (!holding(player, stick)) {
                    // The stick's material name is made readable, e.g. CARROT_ON_A_STICK becomes
                    // "carrot on a stick in hand".
                    context.vehicleMissing = stick.toLowerCase().replace('_', ' ')
                            + Lang.t(" in mano", " in hand");
                    return 0;
                }
                context.vehicleMissing = Lang.t("il posto davanti", "the front seat");
                return front ? 1 : 0;
            }

            // Horses, donkeys and mules: a saddle in their inventory or saddle slot.
            if (vehicle instanceof org.bukkit.entity.AbstractHorse) {
                // The horse inventory's saddle slot is asked first. Only when it holds no SADDLE
                // is the SADDLE equipment slot consulted, and equipmentHas answers false where
                // that slot does not exist.
                org.bukkit.inventory.ItemStack saddled =
                        ((org.bukkit.entity.AbstractHorse) vehicle).getInventory().getSaddle();
                boolean saddle = saddled != null && saddled.getType() != null
                        && saddled.getType().name().equals("SADDLE");
                if (!saddle) {
                    saddle = equipmentHas(vehicle, "SADDLE", "SADDLE");
                }
                if (!saddle) {
                    context.vehicleMissing = Lang.t("sella", "a saddle");
                    return 0;
                }
                context.vehicleMissing = Lang.t("il posto davanti", "the front seat");
                return front ? 1 : 0;
            }

            // Happy Ghast: a harness in the BODY slot.
            if (type.contains("HAPPY_GHAST")) {
                // A harness in the BODY slot is enough: 1 is returned without any seat-order
                // check.
                if (!equipmentHas(vehicle, "BODY", "HARNESS")) {
                    context.vehicleMissing = "imbracatura";
                    return 0;
                }
                return 1;
            }

            // Anything else without a saddle: unknown.
            if (!equipmentHas(vehicle, "SADDLE", "SADDLE")) {
                return -1;
            }
            context.vehicleMissing = Lang.t("il posto davanti", "the front seat");
            return front ? 1 : 0;
        } catch (Throwable missingApi) {
            return -1;
        }
    }

    /** The stick that steers this mount. */
    private static String stickFor(String type) {
        // Only the strider type gets the warped fungus stick; every other type gets the carrot
        // stick.
        return type.equals("STRIDER") ? "WARPED_FUNGUS_ON_A_STICK" : "CARROT_ON_A_STICK";
    }

    /** The bitmask of the slots holding the stick: 0x200 = off hand, 0-8 =
     *  hotbar. Zero also if there is no saddle or the player isn't the one
     *  in front. */
    private static int stickSlots(Player player, org.bukkit.entity.Entity vehicle, String type) {
        try {
            // The same saddle and front-seat conditions as vehicleControl; failing either yields
            // 0.
            if (!(vehicle instanceof org.bukkit.entity.Steerable)
                    || !((org.bukkit.entity.Steerable) vehicle).hasSaddle()) {
                return 0;
            }
            java.util.List<org.bukkit.entity.Entity> passengers = vehicle.getPassengers();
            if (passengers == null || passengers.isEmpty()
                    || passengers.get(0).getEntityId() != player.getEntityId()) {
                return 0;
            }
            String stick = stickFor(type);
            org.bukkit.inventory.PlayerInventory inventory = player.getInventory();
            int mask = 0;
            // Hotbar slot n sets bit n. With the stick in slots 0 and 3 and the off hand, the mask
            // is 1 | 8 | 0x200 = 0x209 (521).
            for (int slot = 0; slot < 9; slot++) {
                if (isItem(inventory.getItem(slot), stick)) {
                    mask |= 1 << slot;
                }
            }
            if (isItem(inventory.getItemInOffHand(), stick)) {
                mask |= 0x200;
            }
            return mask;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Compared by material name rather than enum constant, with null items and types treated as no
     * match.
     */
    private static boolean isItem(org.bukkit.inventory.ItemStack item, String material) {
        return item != null && item.getType() != null && item.getType().name().equals(material);
    }

    /** Is the player holding this item in either hand? */
    private static boolean holding(Player player, String material) {
        // Both hands are compared by material name, so either hand satisfies it.
        org.bukkit.inventory.ItemStack main = player.getInventory().getItemInMainHand();
        org.bukkit.inventory.ItemStack off = player.getInventory().getItemInOffHand();
        return (main != null && main.getType() != null && main.getType().name().equals(material))
                || (off != null && off.getType() != null && off.getType().name().equals(material));
    }

    /** Whether the entity's equipment slot named `slot` (e.g. "SADDLE",
     *  "BODY") holds an item whose material name contains `materialPart`.
     *  Anything that isn't a LivingEntity, or a server without that slot,
     *  answers false. */
    private static boolean equipmentHas(org.bukkit.entity.Entity vehicle,
                                        String slot, String materialPart) {
        // Non-living entities have no equipment to ask.
        if (!(vehicle instanceof org.bukkit.entity.LivingEntity)) {
            return false;
        }
        try {
            org.bukkit.inventory.EntityEquipment equipment =
                    ((org.bukkit.entity.LivingEntity) vehicle).getEquipment();
            if (equipment == null) {
                return false;
            }
            // valueOf throws for a slot name the server's enum lacks; the catch below turns that
            // into false.
            org.bukkit.inventory.EquipmentSlot equipmentSlot =
                    org.bukkit.inventory.EquipmentSlot.valueOf(slot);
            org.bukkit.inventory.ItemStack item = equipment.getItem(equipmentSlot);
            // A substring match, so materialPart "SADDLE" or "HARNESS" also accepts any material
            // name that contains it.
            return item != null && item.getType() != null
                    && item.getType().name().contains(materialPart);
        } catch (Throwable serverTooOldForTheSlot) {
            return false;
        }
    }

    /** Marks which horizontal directions are blocked by a wall within the
     *  reach of the pending knockback. */
    private void sampleWalls(Location location, MovementContext context, double[] velocityLimit) {
        // With no world the blocked flags and their timestamp keep their previous values.
        org.bukkit.World world = location.getWorld();
        if (world == null) {
            return;
        }
        // The horizontal reach is clamped to 0.75 to 2 blocks: a horizontal velocity of 0.4 gives
        // 0.75, 1.2 gives 1.55 and 3.0 gives 2. A vertical velocity of 0.4 gives a rise of 0.4.
        double x = location.getX();
        double y = location.getY();
        double z = location.getZ();
        // Horizontal reach from the knockback, between 0.75 and 2 blocks.
        double possible = Math.min(2.0, Math.max(0.75, 0.35 + velocityLimit[0]));
        // Vertical lift from the knockback, up to 1.5 blocks.
        double rise = Math.min(1.5, Math.max(0.0, velocityLimit[1]));
        // The four axis directions are probed separately, and the time of the probe is stored next
        // to the four results.
        context.blockedPosX = wallAt(world, x, y, z, 1, 0, possible, rise);
        context.blockedNegX = wallAt(world, x, y, z, -1, 0, possible, rise);
        context.blockedPosZ = wallAt(world, x, y, z, 0, 1, possible, rise);
        context.blockedNegZ = wallAt(world, x, y, z, 0, -1, possible, rise);
        context.blockedAt = Clock.millis();
    }

    /** Whether there is a wall in this direction: steps of 0.45 from 0.35
     *  outward, probing two points at ±0.29 across the direction, at feet and
     *  head height and, with enough lift, at the lifted heights too. */
    private boolean wallAt(org.bukkit.World world, double x, double y, double z,
                           int dx, int dz, double possible, double rise) {
        // Two probes sit 0.29 either side of the direction line, across the player's width.
        double[] offsets = {-0.29, 0.29};
        // reach goes 0.35, 0.8, 1.25 … while reach − 0.45 stays below possible. With possible =
        // 0.75 it probes 0.35 and 0.8, then stops, because 1.25 − 0.45 = 0.8 is not below 0.75.
        for (double reach = 0.35; reach - 0.45 < possible; reach += 0.45) {
            // Two heights, feet and head, are probed by default; when the rise exceeds 0.3, the
            // same two offsets are added above the lifted position.
            for (int step = 0; step < (rise > 0.3 ? 4 : 2); step++) {
                // Lifts are 0.1, 1.5, rise + 0.1 and rise + 1.5 above the feet; with rise 0.4 the
                // last two are 0.5 and 1.9.
                double lift = step == 0 ? 0.1 : step == 1 ? 1.5
                        : step == 2 ? rise + 0.1 : rise + 1.5;
                for (double offset : offsets) {
                    // The ±0.29 offset is applied only on the axis across the direction; along the
                    // direction only the reach moves the probe.
                    double probeX = x + dx * reach + (dx == 0 ? offset : 0);
                    double probeZ = z + dz * reach + (dz == 0 ? offset : 0);
                    int cellX = (int) Math.floor(probeX);
                    int foot = (int) Math.floor(y + lift);
                    int cellZ = (int) Math.floor(probeZ);
                    org.bukkit.block.Block block = world.getBlockAt(cellX, foot, cellZ);
                    // The first impassable block found ends the whole search with true.
                    if (block != null && !block.isPassable()) return true;
                    // Low in the cell: a fence, wall or gate below also reaches it.
                    if (y + lift - foot < 0.5
                            && tallBelow(world.getBlockAt(cellX, foot - 1, cellZ))) {
                        // For example, with y + lift = 64.3 the probe is 0.3 into cell 64, so a
                        // fence at 63, whose collision rises above its block, counts as a wall.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Fences, walls and fence gates: their collision reaches above the block
     *  they stand in. */
    private static boolean tallBelow(org.bukkit.block.Block block) {
        // Passable blocks never count; otherwise only the three tags listed below qualify.
        if (block == null || block.isPassable()) return false;
        org.bukkit.Material type = block.getType();
        return Tag.FENCES.isTagged(type) || Tag.WALLS.isTagged(type)
                || Tag.FENCE_GATES.isTagged(type);
    }

    /** Samples the walls around a player as soon as a knockback is sent. */
    public final class KnockbackWalls implements Listener {

        /**
         * MONITOR with ignoreCancelled runs after other plugins have set the final velocity and
         * skips cancelled knockbacks. Being an inner class, it reaches dataManager and sampleWalls
         * directly.
         */
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onVelocity(PlayerVelocityEvent event) {
            Player player = event.getPlayer();
            // Players without PlayerData are ignored.
            PlayerData data = dataManager.get(player.getUniqueId());
            if (data == null) {
                return;
            }
            Vector velocity = event.getVelocity();
            // The max with the knockbacks still pending, not just this one.
            double[] pending = data.getPendingVelocities().maxUngraded();
            // The horizontal part is the length of x and z, e.g. (0.3, 0.4) gives 0.5. Each
            // component is the larger of that value and the pending maximum, so a weaker new
            // knockback does not shrink the probe.
            sampleWalls(player.getLocation(), data.getContext(), new double[]{
                    Math.max(pending[0], Math.hypot(velocity.getX(), velocity.getZ())),
                    Math.max(pending[1], velocity.getY())
            });
        }
    }

    /** Whether the server is behind a proxy; null until first checked. */
    private Boolean behindProxy;
    /**
     * Counts syncTask runs; its parity decides which runs take a TCP measurement.
     */
    private int syncRuns;

    /** Every 10 ticks: vehicle state, fakelag samples, corrected ping and VL
     *  decay. Behind a proxy the TCP RTT is the proxy's, so fakelag gets -1. */
    private void syncTask() {
        // The proxy check runs once, on the first syncTask, and the answer is cached for the rest
        // of the session.
        if (behindProxy == null) {
            behindProxy = BukkitProxy.behindProxy();
            if (behindProxy) {
                getLogger().info(Lang.t("fakelag spento: il server e' dietro un proxy "
                        + "(il ping TCP e' quello del proxy).",
                        "fakelag off: the server is behind a proxy (the TCP ping is the proxy's)."));
            }
        }
        // Measure on every second run, and only while the TPS is near 20.
        boolean measure = (++syncRuns & 1) == 0;
        // Measuring happens on even runs only, i.e. every 20 ticks, and is skipped on any of those
        // runs where staff reports a TPS below 19.5.
        if (measure && getStaff() != null && getStaff().getTps() < 19.5d) {
            measure = false;
        }
        // Online players per wire address.
        java.util.Map<java.net.InetAddress, Integer> perAddress = new java.util.HashMap<>();
        // Built only on measuring runs without a proxy; otherwise it stays empty and is never
        // consulted.
        if (measure && !behindProxy) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                java.net.InetAddress wire = PacketEventsHook.wireAddress(online);
                if (wire != null) {
                    // merge counts the players per wire address, e.g. three connections from one
                    // address give 3.
                    perAddress.merge(wire, 1, Integer::sum);
                }
            }
        }
        // Every player's vehicle flag, corrected ping and VL decay are updated on each run,
        // measuring or not.
        for (Player online : Bukkit.getOnlinePlayers()) {
            PlayerData data = dataManager.get(online.getUniqueId());
            if (data == null) {
                continue;
            }
            data.setInVehicle(online.isInsideVehicle());
            if (measure) {
                // -1 tells the fakelag check there is no usable own RTT: behind a proxy, relayed
                // or shared, or without a channel.
                double ms = -1;
                if (!behindProxy) {
                    Object channel = PacketEventsHook.channel(online);
                    java.net.InetAddress wire = PacketEventsHook.wireAddress(online);
                    // The address Bukkit reports; when it differs from the wire address the
                    // connection is treated as relayed.
                    java.net.InetAddress real = online.getAddress() == null
                            ? null : online.getAddress().getAddress();
                    // Shared, local or relayed connections don't give the
                    // player's own TCP RTT.
                    boolean relayed = wire == null
                            || AltGuard.sharedOrLocal(wire)
                            || (real != null && !real.equals(wire))
                            || perAddress.getOrDefault(wire, 0) >= 3;
                    // With three or more online players on the same wire address the connection
                    // counts as relayed, so no TCP RTT is read.
                    ms = channel != null && !relayed ? TcpRtt.millis(channel) : -1;
                }
                // The fakelag check receives the TCP sample together with the smallest transaction
                // RTT, for comparison.
                data.getFakeLagCheck().onSample(ms, data.getTransactions().minRttMs());
            }
            // Ping is taken from PacketEvents and passed through the ping-spoof correction before
            // it is stored.
            data.setTransactionPing(data.getPingSpoofCheck().correctedPing(PacketEventsHook.ping(online)));
            // Every player's VL decays by the same 0.02 on each 10-tick run.
            data.decayVl(0.02);
        }
    }

    /** A sample every two ticks is enough — a smooth turn isn't instantaneous on
     *  the server either — and keeps the pass over the online players cheap. */
    private void targetTask() {
        // Runs every 2 ticks; movement flags and context are refreshed for every player with data
        // before any combat-only work.
        for (Player observer : Bukkit.getOnlinePlayers()) {
            PlayerData data = dataManager.get(observer.getUniqueId());
            if (data == null) {
                continue;
            }
            // Arguments in order: flight-capable (allowed, flying, creative or spectator),
            // gliding, liquid at the feet or eyes, a levitation, slow-falling or jump-boost
            // effect, and spectator.
            data.updateMovementFlags(
                    observer.getAllowFlight() || observer.isFlying()
                            || observer.getGameMode() == GameMode.CREATIVE
                            || observer.getGameMode() == GameMode.SPECTATOR,
                    observer.isGliding(),
                    observer.getLocation().getBlock().isLiquid()
                            || observer.getEyeLocation().getBlock().isLiquid(),
                    observer.hasPotionEffect(PotionEffectType.LEVITATION)
                            || observer.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                            || observer.hasPotionEffect(org.bukkit.potion.PotionEffectType.JUMP_BOOST),
                    observer.getGameMode() == GameMode.SPECTATOR);
            // The entity id is refreshed here on each run.
            data.setEntityId(observer.getEntityId());
            sampleMovementContext(observer, data);
            try {
                // A failure skips only the slow sample; the target work below still runs.
                sampler.sampleSlow(observer, data);
            } catch (Throwable error) {
                // The movement-attribute API can be absent on some servers:
                // the sample is skipped and the task goes on.
                getLogger().log(Level.FINE,
                        Lang.t("attributi non letti per ", "attributes not read for ") + observer.getName(), error);
            }

            // Outside the 1_000 combat window the stored target is cleared, and the rest of the
            // loop is skipped for that player.
            if (!data.isInCombat(1_000)) {
                data.clearTarget();
                continue;
            }
            // A negative id means no attacked entity is known; the current target is then kept as
            // it is.
            int entityId = data.getLastAttackedEntityId();
            if (entityId < 0) {
                continue;
            }

            Entity target = null;
            // The search covers only 8 blocks on each axis; a target further away is skipped this
            // run without clearing the stored one.
            for (Entity nearby : observer.getWorld().getNearbyEntities(observer.getLocation(), 8, 8, 8)) {
                if (nearby.getEntityId() == entityId) {
                    target = nearby;
                    break;
                }
            }
            if (target == null) {
                continue;
            }

            // Yaw and pitch from the eye to the middle of the target.
            Location eye = observer.getEyeLocation();
            Location aim = target.getLocation();
            double dx = aim.getX() - eye.getX();
            // Aimed at the target's mid-height: its feet y plus half its height.
            double dy = (aim.getY() + target.getHeight() * 0.5d) - eye.getY();
            double dz = aim.getZ() - eye.getZ();

            // With the target due east (dx = 1, dz = 0) the yaw is atan2(−1, 0) = −90°. A target 1
            // block up at 1 block of horizontal distance gives a pitch of −45°, so looking up is
            // negative.
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float pitch = (float) Math.toDegrees(Math.atan2(-dy, Math.sqrt(dx * dx + dz * dz)));
            // The computed angles go in with 150 as the third argument.
            data.updateTarget(yaw, pitch, 150);
            // Stores the same mid-height point that the angles were aimed at.
            data.pushTargetPosition(entityId,
                    aim.getX(), aim.getY() + target.getHeight() * 0.5d, aim.getZ());
        }
    }

    /** Reads the movement properties that affect the client's speed: sprint,
     *  sneak, item use, riptide, effects, enchantments, fluid, climbable and
     *  ice state, and the entities that can push the player. */
    private void sampleMovementContext(Player player, PlayerData data) {
        MovementContext context = data.getContext();
        context.sprinting = player.isSprinting();
        context.sneaking = player.isSneaking();
        // isHandRaised is what marks an item in use here.
        context.usingItem = player.isHandRaised();
        // When the current item use started; 0 while not using one.
        if (!context.usingItem) {
            context.usingSince = 0L;
        } else if (context.usingSince == 0L) {
            // Set only on the first sample of a new use and kept while the use lasts; a sample
            // without item use resets it to 0.
            context.usingSince = Clock.millis();
        }
        context.riptiding = player.isRiptiding();
        // Incremented on every call, whether or not the player is riptiding.
        context.riptideSamples++;
        try {
            // The catch guards servers whose PotionEffectType lacks this constant; the effect then
            // reads as absent.
            context.weaving = player.hasPotionEffect(org.bukkit.potion.PotionEffectType.WEAVING);
        } catch (Throwable absentTheConstant) {
            // A server too old for this effect simply doesn't carry it.
            context.weaving = false;
        }
        // Blocks are matched by name so that renamed types across versions still match.
        String feet = blockName(player.getLocation());
        String eyes = blockName(player.getEyeLocation());
        // Water counts at either the feet or the eyes, matched by substring of the block's type
        // name.
        context.inWater = feet.contains("WATER") || eyes.contains("WATER");
        context.onClimbable = feet.contains("LADDER") || feet.contains("VINE")
                || feet.contains("SCAFFOLDING") || feet.contains("TWISTING")
                || feet.contains("WEEPING");
        // Ice counts at the feet or in the block 0.500001 below them; standing at y = 64.0 reads y
        // = 63.499999, the block at 63.
        context.onIce = feet.contains("ICE")
                || blockName(player.getLocation().subtract(0, 0.500001, 0)).contains("ICE");
        // Stored as a level rather than a raw amplifier: 0 when absent, amplifier + 1 otherwise.
        context.speedAmplifier = amplifier(player, PotionEffectType.SPEED);
        context.slownessAmplifier = amplifier(player, PotionEffectType.SLOWNESS);
        context.jumpBoostAmplifier = amplifier(player, PotionEffectType.JUMP_BOOST);
        context.dolphinsGrace = player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE);
        // Enchantment levels come from the boots and leggings; a missing item reads as 0.
        context.depthStrider = depthStrider(player);
        context.swiftSneak = swiftSneak(player);

        // Living entities, boats, rafts and minecarts in the contact region
        // count as pushers; boats, rafts, shulkers and happy ghasts as hard
        // colliders.
        int pushers = 0;
        int hard = 0;
        Location here = player.getLocation();
        // EntityContact computes the contact region from the feet position and the top of the
        // bounding box; it is used both as the query box and for the overlap test.
        double[] region = dev.prisma.ac.physics.EntityContact.region(
                here.getX(), here.getY(), here.getZ(),
                player.getBoundingBox().getMaxY());
        for (org.bukkit.entity.Entity nearby : player.getWorld().getNearbyEntities(
                new org.bukkit.util.BoundingBox(region[0], region[1], region[2],
                        region[3], region[4], region[5]))) {
            // The player's own entity is skipped.
            if (nearby.getEntityId() == player.getEntityId()) {
                continue;
            }
            String kind = nearby.getType().name();
            // Anything neither living nor a boat, raft or minecart is skipped before either count.
            boolean living = nearby instanceof org.bukkit.entity.LivingEntity
                    || kind.contains("BOAT") || kind.contains("RAFT")
                    || kind.contains("MINECART");
            if (!living) {
                continue;
            }
            org.bukkit.util.BoundingBox box = nearby.getBoundingBox();
            // A pusher is counted only when its box overlaps the contact region, not merely when
            // the query returns it.
            if (dev.prisma.ac.physics.EntityContact.overlaps(region, new double[]{
                    box.getMinX(), box.getMinY(), box.getMinZ(),
                    box.getMaxX(), box.getMaxY(), box.getMaxZ()})) {
                pushers++;
            }
            // Hard colliders are counted for any matching type the region query returns,
            // independently of the overlap test above.
            if (kind.contains("BOAT") || kind.contains("RAFT") || kind.equals("SHULKER")
                    || kind.equals("HAPPY_GHAST")) {
                hard++;
            }
        }
        // The test bot isn't a world entity, so it is asked separately.
        AuraBot bot = AuraBot.of(player.getUniqueId());
        if (bot != null) {
            Location at = player.getLocation();
            if (bot.mayPush(at.getX(), at.getY(), at.getZ(), Clock.millis(),
                    Math.max(500L, data.getTransactionPing() + 400L))) {
                pushers++;
            }
        }
        // Both counts are overwritten each run, so they reflect only this sample.
        context.nearbyPushers = pushers;
        context.nearbyHardColliders = hard;
    }

    /** Samples the vehicle the player rides: control, stick slots and, for
     *  boats, the ground under it. */
    private void sampleVehicle(Player player, MovementContext context) {
        org.bukkit.entity.Entity vehicle = player.getVehicle();
        // Not riding resets the vehicle fields to their neutral values: supported, id −1, control
        // unknown, no stick, no ground.
        if (vehicle == null) {
            context.inBoat = false;
            context.vehicleSupported = true;
            context.vehicleId = -1;
            context.vehicleControl = -1;
            context.vehicleStickSlots = 0;
            context.vehicleGround = "";
            return;
        }

        String type = vehicle.getType().name();
        long now = Clock.millis();
        // A new vehicle: note when it was mounted.
        if (context.vehicleId != vehicle.getEntityId()) {
            context.vehicleMountedAt = now;
        }
        context.vehicleId = vehicle.getEntityId();
        context.lastVehicleAt = now;
        context.vehicleTypeName = type;
        // The time of control is updated only on a definite 1; a 0 or −1 leaves the last control
        // time as it was.
        int control = vehicleControl(player, vehicle, type, context);
        context.vehicleControl = control;
        if (control == 1) {
            context.vehicleControlAt = now;
        }
        context.vehicleStickSlots = stickSlots(player, vehicle, type);

        // Only boats and rafts get the ground scan below; every other mount reads as supported.
        if (!type.contains("BOAT") && !type.contains("RAFT")) {
            context.inBoat = false;
            context.vehicleSupported = true;
            context.vehicleGround = "";
            return;
        }

        // Without a box or world, support is stamped as now and the ground name is cleared.
        context.inBoat = true;
        context.vehicleY = vehicle.getLocation().getY();
        org.bukkit.util.BoundingBox box = vehicle.getBoundingBox();
        org.bukkit.World world = vehicle.getWorld();
        if (box == null || world == null) {
            context.vehicleSupportedAt = now;
            context.vehicleGround = "";
            return;
        }

        // A 3x3 grid under the boat: edges just inside the box, and the centre.
        double maxX = box.getMaxX() - 0.01d;
        double maxZ = box.getMaxZ() - 0.01d;
        double minX = box.getMinX() + 0.01d;
        double minZ = box.getMinZ() + 0.01d;
        // The centre names the ground under the boat.
        double midX = (box.getMinX() + box.getMaxX()) / 2.0;
        double midZ = (box.getMinZ() + box.getMaxZ()) / 2.0;
        String ground = "";
        boolean trustworthy = false;
        boolean water = false;
        boolean bouncy = false;
        for (double x : new double[]{minX, midX, maxX}) {
            for (double z : new double[]{minZ, midZ, maxZ}) {
                int blockX = (int) Math.floor(x);
                int blockZ = (int) Math.floor(z);
                org.bukkit.block.Block below = world.getBlockAt(
                        blockX, (int) Math.floor(box.getMinY() - 0.05d), blockZ);
                if (below != null) {
                    String name = below.getType().name();
                    // Exact equality is reliable because x and z are the very midX and midZ values
                    // taken from the arrays.
                    if (x == midX && z == midZ) {
                        ground = name;
                    }
                    // One impassable block under any of the nine points is enough to mark the boat
                    // supported by ground.
                    if (!below.isPassable()) {
                        trustworthy = true;
                    }
                    // Slime, beds and honey.
                    if (name.contains("SLIME") || name.contains("BED")
                            || name.contains("HONEY")) {
                        bouncy = true;
                    }
                }
                // Water around the boat's bottom.
                for (double dyOffset : new double[]{0.1d, -0.3d, -0.6d}) {
                    org.bukkit.block.Block sample = world.getBlockAt(
                            blockX, (int) Math.floor(box.getMinY() + dyOffset), blockZ);
                    if (sample != null) {
                        String sampleName = sample.getType().name();
                        if (sample.isLiquid() || sampleName.contains("WATER")
                                || sampleName.contains("BUBBLE") || sampleName.contains("KELP")
                                || sampleName.contains("SEAGRASS")) {
                            water = true;
                        }
                    }
                }
            }
        }
        context.vehicleGround = ground;

        // Supported means solid ground or water. Each time stamp is refreshed only when its
        // condition holds, so the stored times mark the last tick it was seen.
        context.vehicleSupported = trustworthy || water;
        if (trustworthy) {
            context.vehicleSupportedAt = now;
        }
        if (water) {
            context.vehicleWaterAt = now;
        }
        if (bouncy) {
            context.vehicleBounceAt = now;
        }
    }

    // Cleared once Leashable turns out to be missing on this server.
    private static volatile boolean leashApi = true;

    /**
     * Selects which physics check sampleHorse feeds and which sampler reads the mount's state.
     */
    private static final int HORSE = 0;
    private static final int PIG = 1;
    private static final int STRIDER = 2;

    /** Samples the ridden boat for its physics check: disturbed when leashed
     *  or when another entity is inside the check's range. */
    private void sampleBoat(Player player, PlayerData data) {
        BoatPhysicsCheck boat = data.getBoatPhysicsCheck();
        // A null range means this tick gets no boat sample at all, not even a disturbed one.
        double[] range = boat.range();
        if (range == null) {
            return;
        }
        Entity vehicle = player.getVehicle();
        if (vehicle == null) {
            // Not riding is reported as a disturbed sample with no block view.
            boat.sample(null, true);
            return;
        }

        World world = vehicle.getWorld();
        // A leashed boat is disturbed at once and the entity scan is skipped.
        boolean disturbed = leashed(vehicle);
        if (!disturbed) {
            for (Entity nearby : world.getNearbyEntities(new org.bukkit.util.BoundingBox(
                    range[0], range[1], range[2], range[3], range[4], range[5]))) {
                // The boat itself, its own riders and dead entities never disturb.
                if (nearby.getEntityId() == vehicle.getEntityId()
                        || vehicle.equals(nearby.getVehicle())
                        || nearby.isDead()) {
                    continue;
                }
                // Spectators don't disturb.
                if (nearby instanceof Player
                        && ((Player) nearby).getGameMode() == GameMode.SPECTATOR) {
                    continue;
                }
                String kind = nearby.getType().name();
                // Living entities, other vehicles and end crystals inside the range disturb; the
                // first one ends the scan.
                if (nearby instanceof org.bukkit.entity.LivingEntity
                        || kind.contains("BOAT") || kind.contains("RAFT")
                        || kind.contains("MINECART") || kind.equals("END_CRYSTAL")) {
                    disturbed = true;
                    break;
                }
            }
        }
        // A fresh block view of the boat's world is passed on each call.
        boat.sample(new BukkitBlocks(world), disturbed);
    }

    /** Samples the ridden horse, pig or strider for its physics check:
     *  disturbed when leashed or when another entity is inside the check's
     *  range. */
    private void sampleHorse(Player player, HorsePhysicsCheck check, int mount) {
        // The strider and pig extras are passed before the range check, so they are fed even on
        // ticks that get no sample. The casts require the check to match the mount id; otherwise
        // the caller's catch records a disturbed sample.
        if (mount == STRIDER) {
            Entity ridden = player.getVehicle();
            ((StriderPhysicsCheck) check).phantom(
                    ridden == null ? 0 : StriderSampler.phantomTotal(ridden),
                    ridden == null ? null : StriderSampler.speeds(ridden));
        }
        // When not riding, the pig check gets 0 and NaN for the movement speed.
        if (mount == PIG) {
            Entity ridden = player.getVehicle();
            ((PigPhysicsCheck) check).phantom(
                    ridden == null ? 0 : PigSampler.phantomTotal(ridden),
                    ridden == null ? Double.NaN : PigSampler.movementSpeed(ridden));
        }
        // A null range means no sample this tick, as for the boat.
        double[] range = check.range();
        if (range == null) {
            return;
        }
        Entity vehicle = player.getVehicle();
        if (vehicle == null) {
            check.sample(null, true, null);
            return;
        }

        World world = vehicle.getWorld();
        boolean disturbed = leashed(vehicle);
        if (!disturbed) {
            for (Entity nearby : world.getNearbyEntities(new org.bukkit.util.BoundingBox(
                    range[0], range[1], range[2], range[3], range[4], range[5]))) {
                if (nearby.getEntityId() == vehicle.getEntityId()
                        || vehicle.equals(nearby.getVehicle())
                        || nearby.isDead()) {
                    continue;
                }
                // Spectators don't disturb.
                if (nearby instanceof Player
                        && ((Player) nearby).getGameMode() == GameMode.SPECTATOR) {
                    continue;
                }
                // Mobs, other vehicles and end crystals do.
                String kind = nearby.getType().name();
                if (nearby instanceof org.bukkit.entity.LivingEntity
                        || kind.contains("BOAT") || kind.contains("RAFT")
                        || kind.contains("MINECART") || kind.equals("END_CRYSTAL")) {
                    disturbed = true;
                    break;
                }
            }
        }
        // The mount id chooses the reader for the vehicle's state: strider, pig, or horse for
        // everything else.
        check.sample(new BukkitBlocks(world), disturbed,
                mount == STRIDER ? StriderSampler.read(vehicle)
                        : mount == PIG ? PigSampler.read(vehicle)
                        : HorseSampler.read(vehicle));
    }

    /** Whether the vehicle is leashed; false when the server can't tell. */
    private static boolean leashed(Entity vehicle) {
        // After the first LinkageError, every call answers false without touching Leashable.
        if (!leashApi) {
            return false;
        }
        try {
            // LinkageError covers the class being absent at run time; other exceptions are not
            // caught here.
            return vehicle instanceof Leashable && ((Leashable) vehicle).isLeashed();
        } catch (LinkageError missingApi) {
            // Leashable is missing on this server: stop asking.
            leashApi = false;
            return false;
        }
    }

    /**
     * Answers whether a solid block overlaps the box NoClipCheck judges while the cells do not
     * account for it; groundTask stores the result in the movement context every tick.
     */
    private boolean isInsideBlock(Player player, dev.prisma.ac.check.movement.NoClipCells cells) {
        org.bukkit.World world = player.getWorld();
        if (world == null) {
            return false;
        }
        org.bukkit.util.BoundingBox box = player.getBoundingBox();
        // Scanning uses the player box shrunk by 1/16 on every side, so blocks that only touch the
        // outer surface are not visited as overlaps.
        double shrink = 0.0625d;
        org.bukkit.util.BoundingBox physics = new org.bukkit.util.BoundingBox(
                box.getMinX() + shrink, box.getMinY() + shrink, box.getMinZ() + shrink,
                box.getMaxX() - shrink, box.getMaxY() - shrink, box.getMaxZ() - shrink);
        // The box the NoClip check judges.
        double[] judged = NoClipCheck.judgedBox(
                box.getMinX(), box.getMinY(), box.getMinZ(),
                box.getMaxX(), box.getMaxY(), box.getMaxZ());
        // A second box, the one the NoClip check itself judges, is what a block must overlap to
        // count as inside.
        org.bukkit.util.BoundingBox held = new org.bukkit.util.BoundingBox(
                judged[0], judged[1], judged[2], judged[3], judged[4], judged[5]);

        boolean inside = false;
        // Solid blocks (scaffolding and powder snow excluded) that overlap the
        // judged box and aren't held by the NoClip cells.
        cells.begin(world);
        try {
            for (int blockX = (int) Math.floor(physics.getMinX());
                 blockX <= (int) Math.floor(physics.getMaxX()); blockX++) {
                // The y range starts one block lower, so a tall block below, such as a fence,
                // whose collision rises into the box is also tested.
                for (int blockY = (int) Math.floor(physics.getMinY()) - 1;
                     blockY <= (int) Math.floor(physics.getMaxY()); blockY++) {
                    for (int blockZ = (int) Math.floor(physics.getMinZ());
                         blockZ <= (int) Math.floor(physics.getMaxZ()); blockZ++) {
                        org.bukkit.block.Block block = world.getBlockAt(blockX, blockY, blockZ);
                        boolean overlapsPhysics = false;
                        boolean overlapsJudged = false;
                        String name = block.getType().name();
                        // Passable blocks, scaffolding and powder snow never overlap; their cells
                        // are still passed to the cells below with false.
                        if (!block.isPassable()
                                && !name.contains("SCAFFOLDING")
                                && !name.contains("POWDER_SNOW")) {
                            org.bukkit.util.VoxelShape shape = block.getCollisionShape();
                            // Collision shapes are in block-local coordinates, so the boxes are
                            // shifted by the negated block position before each test.
                            org.bukkit.util.BoundingBox translatedPhysics = physics.clone().shift(
                                    -blockX, -blockY, -blockZ);
                            // The judged box is tested only after the shrunk box overlaps.
                            overlapsPhysics = shape.overlaps(translatedPhysics);
                            if (overlapsPhysics) {
                                org.bukkit.util.BoundingBox translatedJudged = held.clone().shift(
                                        -blockX, -blockY, -blockZ);
                                overlapsJudged = shape.overlaps(translatedJudged);
                            }
                        }
                        // held is consulted for every block in the scan, passable ones included,
                        // and the scan continues after a hit so every cell is seen. Inside is set
                        // only when the judged box overlaps and the cells do not hold the block.
                        if (!cells.held(blockX, blockY, blockZ, block.getBlockData(),
                                overlapsPhysics) && overlapsJudged) {
                            inside = true;
                        }
                    }
                }
            }
        } finally {
            // end runs in finally, so each begin is paired with an end even when a block read
            // throws.
            cells.end();
        }
        return inside;
    }

    /** Whether the player's box overlaps a Nether portal block in a loaded chunk. */
    private boolean isInsidePortal(Player player) {
        org.bukkit.World world = player.getWorld();
        if (world == null) {
            return false;
        }
        org.bukkit.util.BoundingBox box = player.getBoundingBox();
        // Every block cell the unshrunk player box touches is checked.
        for (int blockX = (int) Math.floor(box.getMinX());
             blockX <= (int) Math.floor(box.getMaxX()); blockX++) {
            for (int blockY = (int) Math.floor(box.getMinY());
                 blockY <= (int) Math.floor(box.getMaxY()); blockY++) {
                for (int blockZ = (int) Math.floor(box.getMinZ());
                     blockZ <= (int) Math.floor(box.getMaxZ()); blockZ++) {
                    // Cells in unloaded chunks are skipped, so a portal there is not seen.
                    if (!world.isChunkLoaded(blockX >> 4, blockZ >> 4)) {
                        continue;
                    }
                    org.bukkit.block.Block block = world.getBlockAt(blockX, blockY, blockZ);
                    if (block.getType() == org.bukkit.Material.NETHER_PORTAL) {
                        // No usable shape counts as inside; otherwise the shape must overlap.
                        org.bukkit.util.BoundingBox shape = block.getBoundingBox();
                        if (shape == null || shape.getVolume() <= 0d
                                || shape.overlaps(box)) {
                            // The first matching portal cell ends the search with true.
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** Block's name at a position, empty string if absent. */
    private String blockName(Location location) {
        org.bukkit.block.Block block = location.getBlock();
        // A missing block yields an empty name, which matches no substring test in the callers.
        return block == null ? "" : block.getType().name();
    }

    private int depthStrider(Player player) {
        org.bukkit.inventory.ItemStack boots = player.getInventory().getBoots();
        if (boots == null) {
            return 0;
        }
        // 0 without boots, otherwise the Depth Strider level on them.
        return boots.getEnchantmentLevel(org.bukkit.enchantments.Enchantment.DEPTH_STRIDER);
    }

    /** The Swift Sneak level of the leggings. */
    private int swiftSneak(Player player) {
        org.bukkit.inventory.ItemStack leggings = player.getInventory().getLeggings();
        if (leggings == null) {
            return 0;
        }
        // 0 without leggings, otherwise the enchantment level.
        return leggings.getEnchantmentLevel(org.bukkit.enchantments.Enchantment.SWIFT_SNEAK);
    }

    /** Level of an effect (amplifier + 1), or 0 if absent. */
    private int amplifier(Player player, PotionEffectType type) {
        org.bukkit.potion.PotionEffect effect = player.getPotionEffect(type);
        // For example, Speed II has amplifier 1 and is returned as 2.
        return effect == null ? 0 : effect.getAmplifier() + 1;
    }

    /**
     * Entry point for a failed check: builds the alert text on the calling thread, hands delivery
     * and flag logging to the main thread, then reports to suspicion and punishments directly.
     */
    public void handleViolation(PlayerData data, Check check, String info) {
        // Violations reported after disable are dropped, scheduled work included.
        if (!isEnabled()) {
            return;
        }
        Player online = Bukkit.getPlayer(data.getUuid());
        // Players with prisma.bypass produce nothing: no alert, no suspicion, no punishment. An
        // offline player is not bypassed.
        if (online != null && online.hasPermission("prisma.bypass")) {
            return;
        }

        // The placeholders are filled from the configured format; %vl% is the total VL rounded to
        // one decimal by MathUtil.round.
        String message = ChatColor.translateAlternateColorCodes('&',
                settings.getAlertFormat()
                        .replace("%player%", data.getName())
                        .replace("%check%", check.getCategory() + " " + check.getName())
                        .replace("%info%", info)
                        .replace("%vl%", String.valueOf(MathUtil.round(data.getTotalVl(), 1))));

        // Delivery runs on the main thread in a later tick; staff and tools are read when the task
        // runs, not when it is scheduled.
        Bukkit.getScheduler().runTask(this, () -> {
            // StaffModule delivers the alert when it is there; otherwise send it here.
            if (staff != null) {
                staff.onViolation(data, check, info);
            } else {
                for (UUID uuid : alertViewers) {
                    Player viewer = Bukkit.getPlayer(uuid);
                    if (viewer != null) {
                        viewer.sendMessage(message);
                    }
                }
            }
            // The flag goes to StaffTools, or to the server log without them.
            if (tools != null) {
                tools.onFlag(data, check, info);
            } else {
                getLogger().info("[flag] " + data.getName() + " -> " + check.getName() + " (" + info + ")");
            }
        });

        // Suspicion and punishments are called right away on the calling thread, not in the
        // scheduled task.
        if (suspicion != null) {
            suspicion.onViolation(data, check, info);
        }
        // Evaluated for every non-bypassed violation while enabled; a boot that never got here
        // would fail this call, which is why isEnabled guards it.
        punishments.evaluate(data, check);
    }

    /** Informs the alert viewers about a player without counting toward the
     *  punishments. */
    public void sendNotice(PlayerData data, String label, String info) {
        // Same enabled and bypass gates as handleViolation, but suspicion and punishments are
        // never told.
        if (!isEnabled()) {
            return;
        }
        Player online = Bukkit.getPlayer(data.getUuid());
        if (online != null && online.hasPermission("prisma.bypass")) {
            return;
        }
        // `notice-format` takes the same placeholders as `alert-format`, plus %ping%.
        String format = getConfig().getString("notice-format",
                "&8[&bPrisma&8] &f%player% &7- &f%check% &8(&7%info%&8) &8%ping%ms");
        // %check% takes the label as given, with no category, and %ping% is the stored transaction
        // ping.
        String message = ChatColor.translateAlternateColorCodes('&',
                format.replace("%player%", data.getName())
                        .replace("%check%", label)
                        .replace("%info%", info)
                        .replace("%vl%", String.valueOf(MathUtil.round(data.getTotalVl(), 1)))
                        .replace("%ping%", String.valueOf(data.getTransactionPing())));
        // Viewers and the server log both receive the notice on the main thread; the log line is
        // tagged [info].
        Bukkit.getScheduler().runTask(this, () -> {
            for (UUID uuid : alertViewers) {
                Player viewer = Bukkit.getPlayer(uuid);
                if (viewer != null) {
                    viewer.sendMessage(message);
                }
            }
            getLogger().info("[info] " + data.getName() + " -> " + label + " (" + info + ")");
        });
    }

    /**
     * Sends immediately on the calling thread, to this player's debug viewers only, with no
     * enabled or bypass check.
     */
    public void sendDebug(PlayerData data, String message) {
        String formatted = ChatColor.translateAlternateColorCodes('&',
                "&8[&bD&8] &f" + data.getName() + " &8| " + message);
        // Viewers who are no longer online are skipped.
        for (UUID uuid : data.getDebugViewers()) {
            Player viewer = Bukkit.getPlayer(uuid);
            if (viewer != null) {
                viewer.sendMessage(formatted);
            }
        }
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public Settings getSettings() {
        return settings;
    }

    public WorldSampler getSampler() {
        return sampler;
    }

    public EntityHistory getEntityHistory() {
        return entityHistory;
    }

    /**
     * The number of groundTask runs so far, not the server's own tick count.
     */
    public long getServerTick() {
        return serverTick;
    }

    /**
     * Null until onEnable creates the recorder.
     */
    public RecorderService getRecorder() {
        return recorder;
    }

    public AimModel getModel() {
        return model;
    }

    public PunishmentService getPunishments() {
        return punishments;
    }

    public AntiXrayService getAntiXray() {
        return antiXray;
    }

    public FakeStatsFilter getFakeStats() {
        return fakeStats;
    }

    public dev.prisma.ac.modcheck.ModCheckService getModCheck() {
        return modCheck;
    }

    public VisibilityService getVisibility() {
        return visibility;
    }

    public StaffAppointments getAppointments() {
        return appointments;
    }

    /**
     * The live set, so adding or removing a UUID changes who receives alerts and notices.
     */
    public Set<UUID> getAlertViewers() {
        return alertViewers;
    }

    /**
     * Null until onEnable; handleViolation then logs flags to the server log instead.
     */
    public StaffTools getTools() {
        return tools;
    }

    /**
     * Null until onEnable; syncTask then skips the TPS gate, and handleViolation sends to
     * alertViewers directly.
     */
    public StaffModule getStaff() {
        return staff;
    }

    public StrafeTargets getStrafeTargets() {
        return strafeTargets;
    }

    /**
     * Null until onEnable; groundTask treats a null vanish service as no one vanished.
     */
    public dev.prisma.ac.vanish.VanishService getVanish() {
        return vanish;
    }

    /**
     * Null until onEnable; handleViolation then skips the suspicion report.
     */
    public dev.prisma.ac.sus.SuspicionService getSuspicion() {
        return suspicion;
    }

    public dev.prisma.ac.sus.SusCommand getSusCommand() {
        return susCommand;
    }
}
