package dev.prisma.ac.punish;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.staff.Banwave;
import dev.prisma.ac.staff.BanwaveQueue;
import dev.prisma.ac.staff.PunishReason;
import dev.prisma.ac.util.Clock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Punishes detected players through a ladder of steps. When enabled, a
 * decaying weighted score picks the step to execute automatically; otherwise
 * the reached step is suggested to staff. In <b>dry-run</b> mode
 * ({@code punish.dryRun: true}, default) automatic punishments are only
 * logged. Automatic actions, dry-run included, are written to
 * {@code punishments.log}.
 */
public final class PunishmentService {

    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared instance can format off the
     * main thread.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** A ladder step: a PrismaAC {@code reasonId}, a {@code builtInBan} or a
     *  console command; precedence in that order in {@link #execute}. */
    public static final class Step {
        final String key;
        final double vl;
        final String command;

        final boolean builtInBan;
        final String banReason;
        final long banMinutes;

        final String reasonId;

        Step(String key, double vl, String command, boolean builtInBan, String banReason, long banMinutes,
             String reasonId) {
            this.key = key;
            this.vl = vl;
            this.command = command;
            this.builtInBan = builtInBan;
            this.banReason = banReason;
            this.banMinutes = banMinutes;
            this.reasonId = reasonId;
        }

        public String getKey() { return key; }
        public double getVl() { return vl; }
        /** PrismaAC reasonId of the step, or null if absent. */
        public String getReasonId() { return reasonId; }

        /** Human-readable description of what the step does. */
        public String describe() {
            if (reasonId != null && !reasonId.isEmpty()) return Lang.t("motivo '", "reason '") + reasonId + "'";
            if (builtInBan) return banMinutes > 0 ? "ban " + banMinutes + " min"
                    : Lang.t("ban permanente", "permanent ban");
            return command != null && !command.isEmpty() ? "/" + command : Lang.t("nessuna azione", "no action");
        }
    }

    private final PrismaPlugin plugin;
    private final File logFile;

    /**
     * Millis of the last automatic punishment per player; drives the global cooldown in
     * punishAutomatically.
     */
    private final Map<UUID, Long> lastPunishment = new ConcurrentHashMap<>();

    /**
     * Per player {step vl, millis} of the last suggestion, used to rate-limit suggestions.
     */
    private final Map<UUID, double[]> lastSuggestion = new ConcurrentHashMap<>();

    /**
     * Per player {score, millis of last update}; the array doubles as the lock for its own update.
     */
    private final java.util.Map<UUID, double[]> autoScore = new ConcurrentHashMap<>();

    /**
     * Per player {step vl, millis} of the last automatic step, used for the ten-minute per-step
     * dedup.
     */
    private final java.util.Map<UUID, double[]> lastExecuted = new ConcurrentHashMap<>();
    /** Ladder from config, sorted by descending vl. */
    private volatile List<Step> ladder = new ArrayList<>();
    private volatile boolean enabled;
    private volatile boolean dryRun = true;
    private volatile long cooldownMillis = 30_000L;

    public PunishmentService(PrismaPlugin plugin) {
        this.plugin = plugin;
        this.logFile = new File(plugin.getDataFolder(), "punishments.log");
    }

    /** Reads the ladder and the automatic punishment options. */
    public void load(FileConfiguration cfg) {
        this.enabled = cfg.getBoolean("punish.enabled", false);
        this.dryRun = cfg.getBoolean("punish.dryRun", true);
        // Seconds to millis, truncated: 2.5 becomes 2500.
        this.cooldownMillis = (long) (cfg.getDouble("punish.cooldownSeconds", 30) * 1000);

        List<Step> loaded = new ArrayList<>();
        ConfigurationSection sec = cfg.getConfigurationSection("punish.ladder");
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                ConfigurationSection step = sec.getConfigurationSection(key);
                // Keys that are plain values rather than sections are skipped.
                if (step == null) continue;
                loaded.add(new Step(key,
                        step.getDouble("vl", 20),
                        step.getString("command", ""),
                        step.getBoolean("builtInBan", false),
                        step.getString("reason", Lang.t("Comportamento sospetto",
                                "Suspicious behavior")),
                        (long) step.getDouble("banMinutes", 0),
                        dev.prisma.ac.compat.ConfigUpgrade.stepReasonId(step)));
            }
        }
        // Descending order lets highest return the first step reached, which is the highest
        // threshold. List.sort is stable, so equal vl keep config order.
        loaded.sort((a, b) -> Double.compare(b.vl, a.vl));
        // The list is fully built before it is published, so readers never see a half-loaded
        // ladder.
        this.ladder = loaded;
    }

    /**
     * Evaluates a check's violation: punishes automatically (if enabled and
     * the automatic score reaches a step), otherwise suggests the step reached
     * by the punish vl to staff.
     */

    public void evaluate(PlayerData data, Check check) {
        // A local copy keeps one ladder for the whole call even if load swaps it concurrently.
        List<Step> steps = this.ladder;
        if (steps.isEmpty()) return;

        // Checks not marked punishable never lead to a punishment.
        dev.prisma.ac.Settings settings = plugin.getSettings();
        // The default 0.0 makes checks non-punishable unless configured; 0.5 turns the numeric
        // setting into a boolean.
        if (settings.getCheckValue(check.getName(), "punishable", 0.0) < 0.5) return;
        boolean autoPunishable = settings.getCheckValue(check.getName(), "autoPunish", 1.0) >= 0.5;
        long now = Clock.millis();

        // The score is updated and decays even when automatic punishment is disabled or the check
        // adds weight 0.
        double autoVl = updateAutoScore(data.getUuid(),
                autoPunishable ? settings.getCheckValue(check.getName(), "vlWeight", 1.0) : 0.0, now);

        if (enabled) {
            // When a step is reached automatically, no suggestion is made, even if the cooldown or
            // dedup then drops the punishment.
            Step auto = highest(steps, autoVl);
            if (auto != null) {
                punishAutomatically(data, check, auto, autoVl, now);
                return;
            }
        }

        // Suggestions use the player's punish vl, not the automatic score.
        double vl = data.getPunishVl();
        Step step = highest(steps, vl);
        if (step != null) {
            suggest(data, check, step, vl);
        }
    }

    /** Returns the highest step reached by 'vl', or null if it reached none. */
    private static Step highest(List<Step> steps, double vl) {
        for (Step step : steps) {
            // With ladder 50, 20: vl 30 returns the 20 step, vl 10 returns null.
            if (vl >= step.vl) return step;
        }
        return null;
    }

    /** Weighted score, decaying at 0.01/s, used for automatic punishment. */
    private double updateAutoScore(UUID uuid, double add, long now) {
        // computeIfAbsent creates the state once per player; the synchronized block makes decay
        // and add atomic per player. Millis fit exactly in a double.
        double[] state = autoScore.computeIfAbsent(uuid, k -> new double[]{0.0, now});
        synchronized (state) {
            // Clamped so a clock going backwards never raises the score.
            double elapsed = Math.max(0L, now - (long) state[1]) / 1000.0;
            // Floor at 0 before adding: score 5 after 100 s loses 1.0, giving 4 plus the weight;
            // score 0.5 after 100 s gives 0 plus the weight.
            state[0] = Math.max(0.0, state[0] - elapsed * 0.010) + add;
            state[1] = now;
            return state[0];
        }
    }

    /**
     * Automatic punishment: applies the cooldown and the per-step dedup, then
     * logs and executes on the main thread.
     */
    private void punishAutomatically(PlayerData data, Check check, Step step, double vl, long now) {
        Long last = lastPunishment.get(data.getUuid());
        // The cooldown applies across all steps.
        if (last != null && now - last < cooldownMillis) return;
        double[] exec = lastExecuted.get(data.getUuid());

        // A step at or below the last executed one is skipped for ten minutes; a higher step still
        // goes through.
        if (exec != null && exec[0] >= step.vl && now - (long) exec[1] < 600_000L) return;
        // Recorded before the task runs, so dry runs also start the cooldown and dedup.
        lastPunishment.put(data.getUuid(), now);
        lastExecuted.put(data.getUuid(), new double[]{step.vl, now});

        // vl rounded to one decimal: 12.345 becomes 12.3.
        String line = LocalDateTime.now().format(STAMP)
                + " | " + data.getName()
                + " | " + check.getCategory() + " " + check.getName()
                + " | vl=" + (Math.round(vl * 10) / 10.0)
                + Lang.t(" | soglia=", " | threshold=") + step.vl
                + (dryRun ? Lang.t(" | PROVA A VUOTO", " | DRY RUN")
                : (plugin.getStaff() != null && plugin.getStaff().getBanwave().isEnabled()
                ? Lang.t(" | ESEGUITA (se e' un ban: in coda banwave)",
                " | EXECUTED (if it is a ban: queued in the banwave)") : Lang.t(" | ESEGUITA", " | EXECUTED")));

        // Logging and execution run on the main thread, where the Bukkit API calls in execute are
        // made; this also serialises writes to the log.
        Bukkit.getScheduler().runTask(plugin, () -> {
            log(line);
            // dryRun is read again when the task runs, so a reload in between can make the log
            // text and the action disagree.
            if (dryRun) {
                plugin.getLogger().info(Lang.t(
                        "[prova a vuoto] avrei punito ", "[dry run] would have punished ") + data.getName()
                        + " (" + check.getName() + ", vl " + Math.round(vl) + ")");
                return;
            }
            execute(data, step);
        });
    }

    /** Drops the state of a player. */
    public void forget(UUID uuid) {
        // Clears all four per-player maps, so a returning player starts with a zero score and no
        // cooldowns.
        autoScore.remove(uuid);
        lastExecuted.remove(uuid);
        lastSuggestion.remove(uuid);
        lastPunishment.remove(uuid);
    }

    /** Shows the suggestion to staff without executing. Cooldown per step. */
    private void suggest(PlayerData data, Check check, Step step, double vl) {
        if (!plugin.getSettings().isSuggestPunishments() || plugin.getStaff() == null) return;
        long now = Clock.millis();
        double[] last = lastSuggestion.get(data.getUuid());

        // Five-minute rate limit for the same or a lower step; a higher step is suggested at once.
        if (last != null && last[0] >= step.vl && now - (long) last[1] < 300_000L) return;
        lastSuggestion.put(data.getUuid(), new double[]{step.vl, now});

        Bukkit.getScheduler().runTask(plugin,
                () -> plugin.getStaff().getAlerts().suggestPunishment(data, check, step, vl));
    }

    private void execute(PlayerData data, Step step) {
        // Null when the player is offline; the immunity check below then does not apply.
        Player online = Bukkit.getPlayer(data.getUuid());

        // Skip if the player was punished in the last few seconds.
        if (plugin.getStaff() != null
                && plugin.getStaff().getPunishments().punishedRecently(data.getName(), 10_000L)) {
            plugin.getLogger().info(Lang.t(
                    "Punizione automatica su ", "Automatic punishment of ") + data.getName()
                    + Lang.t(" saltata: e' appena stato punito.",
                    " skipped: they were just punished."));
            return;
        }

        // Immunity permission.
        if (online != null && online.hasPermission("prisma.immune")) {
            plugin.getLogger().info(Lang.t(
                    "Punizione automatica su ", "Automatic punishment of ") + data.getName()
                    + Lang.t(" saltata: ha prisma.immune.", " skipped: they have prisma.immune."));
            return;
        }
        Banwave wave = plugin.getStaff() != null ? plugin.getStaff().getBanwave() : null;
        String source = Lang.t("scala: ", "ladder: ") + step.key;

        // A PrismaAC reason of the step wins over builtInBan/command; it is
        // offered to the wave first when one is available.
        if (step.reasonId != null && !step.reasonId.isEmpty() && plugin.getStaff() != null) {
            PunishReason reason = plugin.getStaff().getPunishments().getReason(step.reasonId);
            // When the wave accepts the reason, nothing is applied now.
            if (reason != null && wave != null
                    && wave.offerReason(data.getUuid(), data.getName(), reason, source)) {
                return;
            }
            // An existing reason never falls back to builtInBan or command, even when apply
            // reports an error.
            if (reason != null) {
                String err = plugin.getStaff().getPunishments().apply(
                        data.getName(), reason, "PrismaAC");
                if (err != null) {
                    plugin.getLogger().warning(Lang.t(
                            "Punizione automatica su ", "Automatic punishment of ") + data.getName()
                            + Lang.t(" non applicata: ", " not applied: ") + err);
                }
                return;
            }
            // The reason does not exist: fall through to builtInBan/command.
            plugin.getLogger().warning(Lang.t(
                    "Il gradino '", "Step '") + step.key
                    + Lang.t("' usa il motivo '", "' uses reason '") + step.reasonId
                    + Lang.t("' che non esiste in punishments.yml: uso il comando/ban del gradino.",
                    "' which does not exist in punishments.yml: using the step's command/ban."));
        }

        // Built-in ban: offered to the wave first, otherwise added to the
        // Bukkit ban list directly.
        if (step.builtInBan && wave != null
                && wave.offerBan(data.getUuid(), data.getName(), step.banReason,
                step.banMinutes * 60000L, source)) {
            return;
        }
        if (step.builtInBan) {
            // Record in the punishment ledger.
            if (plugin.getTools() != null) {
                plugin.getTools().onPunish(data.getUuid(), data.getName(), step.banReason,
                        "PrismaAC (" + source + ")", true);
            }
            // Minutes to millis: 60 gives 3,600,000. A null expiry makes the ban permanent.
            java.util.Date expires = step.banMinutes > 0
                    ? new java.util.Date(Clock.millis() + step.banMinutes * 60000L) : null;
            // The ban is by name, so it is applied whether or not the player is online.
            Bukkit.getBanList(BanList.Type.NAME).addBan(data.getName(), step.banReason, expires, "PrismaAC");
            if (wave != null) {
                // Tells the wave about a ban it did not queue itself.
                wave.bannedElsewhere(data.getUuid(), data.getName(), step.banMinutes * 60000L);
            }
            // Looked up again so a player who is online now is kicked.
            Player player = Bukkit.getPlayer(data.getUuid());
            if (player != null) player.kickPlayer(step.banReason);
            plugin.getLogger().info(Lang.t("Bannato ", "Banned ") + data.getName() + ": " + step.banReason);
            return;
        }
        // A step with no command and no ban does nothing.
        if (step.command == null || step.command.isEmpty()) return;

        // The command is offered to the wave first, if one is available.
        if (wave != null && wave.offerCommand(data.getUuid(), data.getName(), step.command, source)) {
            return;
        }
        String cmd = dev.prisma.ac.util.ConsoleCommands.withPlayer(step.command, data.getName(),
                plugin.getLogger(), Lang.t("scala di punizioni", "punishment ladder"));
        // A null result means nothing is dispatched or recorded.
        if (cmd == null) return;
        // Commands that look like a ban or a kick are recorded in the punishment ledger.
        if (plugin.getTools() != null) {
            // The ban test uses the raw configured command; the kick test uses the substituted
            // one.
            boolean isBan = BanwaveQueue.looksLikeBan(step.command);
            if (isBan || cmd.toLowerCase(Locale.ROOT).startsWith("kick")) {
                plugin.getTools().onPunish(data.getUuid(), data.getName(), cmd,
                        "PrismaAC (" + source + ")", isBan);
            }
        }
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        // Command bans are reported to the wave with duration 0.
        if (wave != null && BanwaveQueue.looksLikeBan(step.command)) {
            wave.bannedElsewhere(data.getUuid(), data.getName(), 0);
        }
        plugin.getLogger().info(Lang.t("Eseguito su ", "Executed on ") + data.getName() + ": " + cmd);
    }

    /** Appends a line to punishments.log. */
    public void log(String line) {
        try {
            // CREATE plus APPEND makes the file on first use and never truncates it; a failure is
            // only logged as a warning.
            Files.write(logFile.toPath(), (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            plugin.getLogger().warning(Lang.t(
                    "Non riesco a scrivere punishments.log: ",
                    "Cannot write punishments.log: ") + e.getMessage());
        }
    }

    /**
     * load replaces this list rather than changing it, so the returned ladder stays the same until
     * the next load.
     */
    public List<Step> getLadder() { return ladder; }
    public boolean isDryRun() { return dryRun; }
    public boolean isEnabled() { return enabled; }
}
