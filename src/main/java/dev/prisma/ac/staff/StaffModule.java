/*
 * Wires the staff-side services together, registers their listeners and commands, and turns each
 * reported violation into alerts, an optional Discord message, test hooks and per-check flag
 * counting. Counting can end in an automatic punishment, a banwave entry or a suggestion shown to
 * staff. The checkFlags and lastFlag maps are written by onViolation and cleared by the idle-reset
 * timer and forget. A one-tick timer fills a ring of timestamps that getTps reads. enable must run
 * before violations arrive, and command labels are first applied one scheduler tick after
 * enabling.
 */
package dev.prisma.ac.staff;

import com.github.retrooper.packetevents.PacketEvents;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.check.Check;
import dev.prisma.ac.client.ClientChannelService;
import dev.prisma.ac.compat.BukkitConfigView;
import dev.prisma.ac.compat.BukkitPlatform;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.esp.DepthTracker;
import dev.prisma.ac.gui.ChatInput;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.gui.Levels;
import dev.prisma.ac.gui.Menu;
import dev.prisma.ac.gui.MenuListener;
import dev.prisma.ac.staff.test.ActiveTests;
import dev.prisma.ac.staff.test.BotCommand;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;

public final class StaffModule {

    /**
     * Formats the timestamp that starts each punishment log line.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final PrismaPlugin plugin;
    private final ConfigEditor editor;
    private final StaffPunishments punishments;
    private final Alerts alerts;
    private final ActiveTests tests;
    private final ChatInput chat;
    private final StaffChat staffChat;
    private final FreezeService freeze;
    private final DiscordWebhook discord;

    private final ClientBrands brands;
    private final ClientChannelService channels;
    private final Reports reports;
    private final Banwave banwave;
    private final Watchlist watchlist;
    private final AltGuard alts;
    private final StaffCommandLabels labels;
    /**
     * Per player, per check name, the number of flags since the last time that check's punishAfter
     * threshold was reached; reset to 0 on reaching it and dropped when the player goes idle or is
     * forgotten.
     */
    private final Map<UUID, Map<String, Integer>> checkFlags = new HashMap<>();

    /**
     * Wall-clock millis of each player's latest violation; resetIdleViolations uses it to decide
     * who has been quiet long enough.
     */
    private final Map<UUID, Long> lastFlag = new HashMap<>();

    /**
     * Ring buffer of System.nanoTime stamps for the last 100 server ticks, read by getTps.
     */
    private final long[] ticks = new long[100];
    /**
     * Slot the next tick stamp goes into; the slot before it holds the newest stamp.
     */
    private int tickIndex;
    /**
     * Number of filled slots, capped at the buffer length.
     */
    private int tickCount;
    /**
     * Stays false until the first scheduled task after enable runs, so loadConfig during enable
     * skips labels.apply and later reloads reapply them.
     */
    private boolean labelsReady;

    /**
     * Only constructs the subsystems; no file is read and nothing is registered until enable.
     */
    public StaffModule(PrismaPlugin plugin) {
        this.plugin = plugin;
        this.editor = new ConfigEditor(plugin);
        this.punishments = new StaffPunishments(plugin);
        this.alerts = new Alerts(plugin);
        this.tests = new ActiveTests(plugin);
        this.chat = new ChatInput(plugin);
        this.staffChat = new StaffChat(plugin);
        this.freeze = new FreezeService(plugin);
        this.discord = new DiscordWebhook(plugin);
        this.brands = new ClientBrands(plugin);
        this.channels = new ClientChannelService(plugin);
        this.reports = new Reports(plugin);
        this.banwave = new Banwave(plugin);
        this.watchlist = new Watchlist(plugin);
        this.alts = new AltGuard(plugin);
        this.labels = new StaffCommandLabels(plugin);
    }

    /**
     * Stored data is loaded first, config values are pushed next, then services are enabled,
     * listeners registered and commands bound.
     */
    public void enable() {
        editor.load();
        punishments.load();
        banwave.loadFile();
        loadConfig(plugin.getConfig());
        tests.enable();
        banwave.enable();
        freeze.enable();
        watchlist.enable();
        alts.enable();
        Bukkit.getPluginManager().registerEvents(new MenuListener(), plugin);
        Bukkit.getPluginManager().registerEvents(chat, plugin);
        Bukkit.getPluginManager().registerEvents(new BanScreenListener(plugin), plugin);
        Bukkit.getPluginManager().registerEvents(new StaffListener(plugin), plugin);
        Bukkit.getPluginManager().registerEvents(staffChat, plugin);
        Bukkit.getPluginManager().registerEvents(freeze, plugin);
        Bukkit.getPluginManager().registerEvents(brands, plugin);
        // ClientBrands is registered both as a Bukkit listener and as a PacketEvents packet
        // listener.
        PacketEvents.getAPI().getEventManager().registerListener(brands);
        channels.enable();
        reports.enable();
        PunishCommands punish = new PunishCommands(plugin);
        register("pban", punish, punish);
        register("punban", punish, punish);
        register("pkick", punish, punish);
        register("pstaffchat", staffChat, staffChat);
        register("pfreeze", freeze, freeze);
        register("banwave", banwave, banwave);
        BotCommand botCommand = new BotCommand(plugin);
        register("bot", botCommand, botCommand);
        register("segnala", reports, reports);
        // The depth tracker is only started when an anti-xray component exists.
        if (plugin.getAntiXray() != null) {
            new DepthTracker(plugin).enable();
        }
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        // Idle reset runs every 600 ticks, about 30 seconds at 20 TPS.
        Bukkit.getScheduler().runTaskTimer(plugin, this::resetIdleViolations, 600L, 600L);
        // Runs on the first scheduler tick after enable; from then on every loadConfig call
        // reapplies labels too.
        Bukkit.getScheduler().runTask(plugin, () -> {
            labelsReady = true;
            labels.apply(plugin.getConfig());
        });
    }

    /**
     * A command missing from plugin.yml is logged as a warning rather than throwing, so the
     * remaining commands still get bound.
     */
    private void register(String name, CommandExecutor executor,
                          TabCompleter completer) {
        PluginCommand command = plugin.getCommand(name);
        if (command != null) {
            command.setExecutor(executor);
            command.setTabCompleter(completer);
        } else {
            plugin.getLogger().warning(Lang.t("Comando /", "Command /") + name
                    + Lang.t(" mancante in plugin.yml", " missing from plugin.yml"));
        }
    }

    /**
     * Pushes the given config into each service; tools are optional and skipped when absent.
     */
    private void loadConfig(FileConfiguration config) {
        tests.load(config);
        staffChat.load(config);
        freeze.load(config);
        discord.load(config);
        brands.load(config);
        channels.load(config);
        reports.load(config);
        banwave.load(config);
        watchlist.load(config);
        alts.load(config);
        if (labelsReady) {
            labels.apply(config);
        }
        if (plugin.getTools() != null) {
            plugin.getTools().load(config);
        }
    }

    /**
     * Pending editor changes are flushed first, before the other services shut down and open menus
     * close.
     */
    public void disable() {
        editor.flushSave();
        tests.disable();
        alts.disable();
        channels.disable();
        labels.disable();
        discord.stop();
        Menu.closeAll();
    }

    /**
     * Rereads the staff data files and reapplies the in-memory config, but does not reread
     * config.yml from disk; reloadAll does that.
     */
    public void reload() {
        editor.load();
        punishments.load();
        banwave.loadFile();
        watchlist.loadFile();
        loadConfig(plugin.getConfig());
    }

    /**
     * Reapplies the current in-memory config without touching any data file.
     */
    public void applyConfig() {
        loadConfig(plugin.getConfig());
    }

    /**
     * Editor changes are flushed before the config is reread from disk, then core settings, the
     * model, punishments, visibility, anti-xray and fake stats are reloaded before the staff
     * reload.
     */
    public void reloadAll() {
        editor.flushSave();
        plugin.reloadConfig();
        BukkitPlatform.loadSettings(plugin.getSettings(), plugin.getConfig());
        plugin.getModel().load(new File(plugin.getDataFolder(), "model.yml"), plugin.getLogger());
        plugin.getPunishments().load(plugin.getConfig());
        // Everything is shown again before the visibility config is reloaded.
        plugin.getVisibility().showAll();
        plugin.getVisibility().load(plugin.getConfig());
        if (plugin.getAntiXray() != null) {
            plugin.getAntiXray().load(plugin.getConfig());
        }
        plugin.getFakeStats().load(new BukkitConfigView(plugin.getConfig()));
        reload();
    }

    /**
     * Every violation is stamped for the idle reset and alerted; the Discord message is sent only
     * when the check's alerts value is at least 0.5 (default 1.0). Test hooks are skipped in
     * silent mode.
     */
    public void onViolation(PlayerData data, Check check, String info) {
        UUID uuid = data.getUuid();
        lastFlag.put(uuid, System.currentTimeMillis());
        alerts.alert(data, check, info, alerts.format(data, check, info));
        if (plugin.getSettings()
                .getCheckValue(check.getName(), "alerts", 1.0) >= 0.5) {
            discord.alert(data.getName(), check.getCategory() + " " + check.getName(),
                    info, data.getTotalVl(), data.getTransactionPing());
        }
        if (!plugin.getSettings().isSilent()) {
            tests.onViolation(data, check);
        }
        checkPunishment(data, check);
    }

    /**
     * Counts flags per check and acts on every punishAfter-th flag. With punishAfter 3, the third
     * flag brings the count to 3, resets it to 0 and continues. A punishAfter of 0 or less, or a
     * mode of 0, returns before counting, so such checks never build up flags.
     */
    private void checkPunishment(PlayerData data, Check check) {
        String name = check.getName();
        String base = "checks." + name + ".";
        FileConfiguration cfg = plugin.getConfig();
        int after = (int) Math.round(plugin.getSettings().getCheckValue(name, "punishAfter",
                0.0));
        if (after <= 0) {
            return;
        }
        int mode = Levels.punishMode(plugin.getSettings().getCheckValue(name, "punishable",
                0.0), plugin.getSettings().getCheckValue(name, "autoPunish",
                1.0));
        if (mode == 0) {
            return;
        }
        Map<String, Integer> counts = checkFlags.computeIfAbsent(data.getUuid(), k -> new HashMap<>());
        int count = counts.merge(name, 1, Integer::sum);
        if (count < after) {
            return;
        }
        counts.put(name, 0);
        // The reason id comes from checks.<name>.punishReason, falling back to defaultReason; an
        // unknown id can yield null, which routes to the staff suggestion.
        PunishReason reason = punishments.getReason(cfg.getString(base + "punishReason",
                StaffModule.defaultReason(check)));
        // Mode 2 together with globally enabled punishments makes the action automatic; any other
        // case only suggests the punishment to staff.
        boolean automatic = mode == 2 && plugin.getPunishments().isEnabled();
        if (automatic && reason != null) {
            // Ban reasons go into the banwave queue when banwave is on and this is not a dry run;
            // such entries are not written to the punishment log here.
            boolean wave = banwave.isEnabled() && reason.getType() == PunishReason.Type.BAN;
            if (wave && !plugin.getPunishments().isDryRun()) {
                banwave.offerReason(data.getUuid(), data.getName(), reason,
                        name + ", " + count + Lang.t(" flag", " flags"));
                return;
            }
            // Example line: "<stamp> | Steve | Combat reach | 5 flags | reason=reach | EXECUTED".
            String line = LocalDateTime.now().format(STAMP) + " | " + data.getName() + " | "
                    + check.getCategory() + " " + name + " | " + count
                    + Lang.t(" flag | motivo=", " flags | reason=") + reason.getId()
                    + (plugin.getPunishments().isDryRun() ? Lang.t(" | PROVA A VUOTO", " | DRY RUN") : Lang.t(" | ESEGUITA", " | EXECUTED"));
            plugin.getPunishments().log(line);
            if (plugin.getPunishments().isDryRun()) {
                plugin.getLogger().info(Lang.t("[prova a vuoto] avrei applicato '", "[dry run] would have applied '") + reason.getId()
                        + Lang.t("' a ", "' to ") + data.getName() + " (" + count + Lang.t(" flag di ", " flags from ") + name + ")");
                return;
            }
            // Offline players and names punished within the last 10 seconds are skipped; the log
            // line above has still been written.
            if (Bukkit.getPlayer(data.getUuid()) == null
                    || punishments.punishedRecently(data.getName(), 10_000L)) {
                return;
            }
            // A non-null result is an error message, which is only logged.
            String error = punishments.apply(data.getName(), reason, "PrismaAC");
            if (error != null) {
                plugin.getLogger().warning(Lang.t("Punizione di ", "Punishment from ") + name + Lang.t(" su ", " on ")
                        + data.getName() + Lang.t(" non applicata: ", " not applied: ") + error);
            }
        } else {
            alerts.suggestCheck(data, check, count, reason);
        }
    }

    /**
     * Picks the reason id used when a check has no punishReason configured.
     */
    public static String defaultReason(Check check) {
        return defaultReason(check.getName(), check.getCategory());
    }

    /**
     * The check name wins first, then the category: "velocity" gives "antiknockback", an unlisted
     * name in "Movement" gives "movement", and any unlisted category falls back to "killaura".
     */
    public static String defaultReason(String name, String category) {
        return switch (name) {
            case "autocrystal", "autoanchor" -> "crystal";
            case "baritone", "autofish" -> "bot";
            case "scaffold", "breaking", "nuker", "airplace", "abortbreaking" -> "scaffold";
            case "reach", "hitbox" -> "reach";
            case "velocity", "jumpreset" -> "antiknockback";
            case "autoclicker" -> "autoclicker";
            case "autototem" -> "autototem";
            case "blink", "pingspoof", "fakelag", "autorespawn", "derp",
                    "vehicleonehit" -> "bug-abuse";
            case "modcheck" -> "client";
            default -> switch (category) {
                case "Combat", "Aim" -> "killaura";
                case "Movement" -> "movement";
                case "Scaffold", "World" -> "scaffold";
                default -> "killaura";
            };
        };
    }

    /**
     * Players with no flag for the configured idle time lose their flag counts, get their
     * violation level decayed and are forgotten by the punishment manager.
     */
    private void resetIdleViolations() {
        FileConfiguration cfg = plugin.getConfig();
        if (!cfg.getBoolean("violation-reset.enabled", true)) {
            return;
        }
        // Minutes default to 8 and are clamped to at least 1; 8 minutes gives 480000 ms.
        long idle = (long) (Math.max(1.0, cfg.getDouble("violation-reset.minutes", 8.0)) * 60_000.0);
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Long>> it = lastFlag.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> entry = it.next();
            if (now - entry.getValue() < idle) {
                continue;
            }
            // Removing through the iterator keeps the loop valid while entries are dropped.
            it.remove();
            UUID uuid = entry.getKey();
            checkFlags.remove(uuid);
            PlayerData data = plugin.getDataManager().get(uuid);
            // The player's data may already be gone, so the decay is skipped then.
            if (data != null) {
                data.decayVl(4.4942328371557893E307);
            }
            plugin.getPunishments().forget(uuid);
        }
    }

    /**
     * Clears both flag maps for one player without touching the violation level.
     */
    void forget(UUID uuid) {
        checkFlags.remove(uuid);
        lastFlag.remove(uuid);
    }

    /**
     * Called every tick; overwrites the oldest stamp once the buffer is full.
     */
    private void tick() {
        ticks[tickIndex] = System.nanoTime();
        tickIndex = (tickIndex + 1) % ticks.length;
        if (tickCount < ticks.length) {
            tickCount++;
        }
    }

    /**
     * TPS is intervals divided by elapsed seconds across the buffer. With 100 stamps spanning 4.95
     * s, the result is 99 / 4.95 = 20. Before the buffer fills, the oldest stamp sits at slot 0;
     * after that it is the slot about to be overwritten. The result is capped at 20, and fewer
     * than 2 stamps or a non-positive span also give 20.
     */
    public double getTps() {
        if (tickCount < 2) {
            return 20.0;
        }
        int newest = (tickIndex - 1 + ticks.length) % ticks.length;
        int oldest = tickCount < ticks.length ? 0 : tickIndex;
        double seconds = (ticks[newest] - ticks[oldest]) / 1_000_000_000.0;
        if (seconds <= 0) {
            return 20.0;
        }
        return Math.min(20.0, (tickCount - 1) / seconds);
    }

    /**
     * The getters expose the subsystems built in the constructor so other parts of the plugin can
     * reach them.
     */
    public ConfigEditor getEditor() {
        return editor;
    }

    public StaffPunishments getPunishments() {
        return punishments;
    }

    public Alerts getAlerts() {
        return alerts;
    }

    public ActiveTests getTests() {
        return tests;
    }

    public ChatInput getChat() {
        return chat;
    }

    public StaffChat getStaffChat() {
        return staffChat;
    }

    public Banwave getBanwave() {
        return banwave;
    }

    public FreezeService getFreeze() {
        return freeze;
    }

    public DiscordWebhook getDiscord() {
        return discord;
    }

    public Watchlist getWatchlist() {
        return watchlist;
    }

    public AltGuard getAlts() {
        return alts;
    }

    public ClientBrands getBrands() {
        return brands;
    }

    public ClientChannelService getChannels() {
        return channels;
    }

    public Reports getReports() {
        return reports;
    }
}
