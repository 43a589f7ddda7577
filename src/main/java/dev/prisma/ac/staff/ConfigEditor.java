package dev.prisma.ac.staff;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.log.StaffAudit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Access to {@code config.yml} for the in-game editor. Reads fall back to the
 * factory defaults when a key has not been set, so the GUI shows an effective
 * value for every known key.
 * <p>Every write is logged old-value -> new-value; admin edits can be undone.
 */
public final class ConfigEditor {

    /**
     * Category is "?" for a check found only under the checks section of config.yml.
     */
    public record CheckInfo(String name, String category) {}

    private final PrismaPlugin plugin;
    private YamlConfiguration defaults = new YamlConfiguration();
    /** Italian annotations, used when the language is not English. */
    private YamlConfiguration italianComments = new YamlConfiguration();
    private List<CheckInfo> checks = Collections.emptyList();
    /**
     * Set by touch() for any antiEsp path and cleared in saveAndApply(). It is an unsynchronised
     * field, so it is only meant for the thread that edits and applies.
     */
    private boolean visibilityDirty;

    public ConfigEditor(PrismaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Load the factory defaults and discover the registered checks. */
    public void load() {
        // A missing resource leaves defaults empty, so every read then falls through to the live
        // config or the caller's fallback.
        InputStream in = plugin.getResource("config.yml");
        if (in != null) defaults = YamlConfiguration.loadConfiguration(
                new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        InputStream itIn = plugin.getResource("lang/config-it.yml");
        if (itIn != null) italianComments = YamlConfiguration.loadConfiguration(
                new java.io.InputStreamReader(itIn, StandardCharsets.UTF_8));

        List<CheckInfo> list = new ArrayList<>();
        try {
            // A throwaway player instance lists the checks it registers.
            PlayerData probe = new PlayerData(new UUID(0L, 1L), "gui-probe");
            // Checks are de-duplicated by name in registration order, and the first registration
            // supplies the category.
            Set<String> seen = new LinkedHashSet<>();
            for (Check c : probe.getChecks()) {
                if (seen.add(c.getName()))
                    list.add(new CheckInfo(c.getName(), c.getCategory()));
            }
        } catch (Throwable error) {
            plugin.getLogger().warning(Lang.t("GUI: non riesco a elencare i check dal codice (",
                    "GUI: cannot list the checks from the code (") + error + Lang.t("), uso quelli del config.",
                    "), using the ones from the config."));
        }
        // Anything present only in config.yml is still exposed (category unknown).
        ConfigurationSection section = cfg().getConfigurationSection("checks");
        // Names only in config.yml are appended after the registered ones, so registered checks
        // keep their order.
        if (section != null) {
            for (String name : section.getKeys(false))
                if (list.stream().noneMatch(c -> c.name().equals(name)))
                    list.add(new CheckInfo(name, "?"));
        }
        // The field is replaced as a whole. getChecks() hands out this same list rather than a
        // copy.
        this.checks = list;
    }

    // ---------------------------------------------------------------- queries

    public FileConfiguration cfg() { return plugin.getConfig(); }

    public List<CheckInfo> getChecks() { return checks; }

    /**
     * Never returns null. An unknown name gets a fresh entry with category "?".
     */
    public CheckInfo getCheck(String name) {
        for (CheckInfo c : checks) if (c.name().equals(name)) return c;
        return new CheckInfo(name, "?");
    }

    /** The factory default exists AND applies to this path (the punish ladder
     *  steps never fall back to it). */
    private boolean factoryApplies(String path) {
        // A ladder step that is absent from the live config reads as the caller's fallback, never
        // as a factory step.
        return !path.startsWith("punish.ladder.") && defaults.isSet(path);
    }

    /** Effective value: the edited config when set, otherwise the factory
     *  default where it applies, otherwise the fallback. */
    public double getDouble(String path, double fallback) {
        // The live value wins whenever the path is set there, even if its type does not match. The
        // getter's own fallback then applies.
        if (cfg().isSet(path)) return cfg().getDouble(path, fallback);
        return factoryApplies(path) ? defaults.getDouble(path, fallback) : fallback;
    }

    public boolean getBoolean(String path, boolean fallback) {
        if (cfg().isSet(path)) return cfg().getBoolean(path, fallback);
        return factoryApplies(path) ? defaults.getBoolean(path, fallback) : fallback;
    }

    public String getString(String path, String fallback) {
        if (cfg().isSet(path)) return cfg().getString(path, fallback);
        return factoryApplies(path) ? defaults.getString(path, fallback) : fallback;
    }

    /** Whether {@code punish.ladder.<key>} exists in the live config. */
    public boolean hasLadderStep(String key) {
        ConfigurationSection s = cfg().getConfigurationSection("punish.ladder");
        return s != null && s.getKeys(false).contains(key);
    }

    /** True factory default (null when the key has none). */
    public Double factoryValue(String path) {
        // Booleans map to 1 and 0. Strings, lists and sections give null, as do missing keys.
        if (!defaults.isSet(path)) return null;
        Object o = defaults.get(path);
        if (o instanceof Number n) return n.doubleValue();
        if (o instanceof Boolean b) return b ? 1D : 0D;
        return null;
    }

    public boolean isInteger(String path) {
        // Unlike the getters, this looks at the factory type without factoryApplies, so it also
        // does so under punish.ladder.
        if (cfg().isSet(path)) return cfg().isInt(path) || cfg().isLong(path);
        return defaults.isInt(path) || defaults.isLong(path);
    }

    public enum Kind { SECTION, BOOLEAN, NUMBER, LIST, STRING, NONE }

    /** Type of the effective (possibly factory) node. */
    public Kind kind(String path) {
        // The live node decides the kind when it is set. Otherwise the factory node decides, where
        // it applies. Otherwise the kind is NONE.
        Configuration cfg = cfg().isSet(path) ? cfg()
                : (factoryApplies(path) ? defaults : null);
        if (cfg == null) return Kind.NONE;
        // Sections are tested first and booleans before numbers. The first match decides.
        if (cfg.isConfigurationSection(path)) return Kind.SECTION;
        if (cfg.isBoolean(path)) return Kind.BOOLEAN;
        if (cfg.isInt(path) || cfg.isLong(path) || cfg.isDouble(path)) return Kind.NUMBER;
        if (cfg.isList(path)) return Kind.LIST;
        if (cfg.isString(path)) return Kind.STRING;
        return Kind.NONE;
    }

    /** Keys of a section - factory defaults plus anything only in live config. */
    public List<String> keys(String sectionPath) {
        // Factory keys come first in file order, then live-only keys. Duplicates collapse, and
        // factory keys are listed even under punish.ladder.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        ConfigurationSection d = defaults.getConfigurationSection(sectionPath);
        if (d != null) out.addAll(d.getKeys(false));
        if (cfg().isSet(sectionPath)) {
            ConfigurationSection s = cfg().getConfigurationSection(sectionPath);
            if (s != null) out.addAll(s.getKeys(false));
        }
        return new ArrayList<>(out);
    }

    /** Effective string list (falls back to the factory default). */
    public List<String> getStringList(String path) {
        // Never null. An unset path with no applicable factory value yields a new empty list.
        if (cfg().isSet(path)) return cfg().getStringList(path);
        return factoryApplies(path) ? defaults.getStringList(path) : new ArrayList<>();
    }

    // --------------------------------------------------------- key categories

    /** Boolean keys the editor exposes as toggles. */
    private static final Set<String> TOGGLES = Set.of(
            "combatOnly", "cancel", "challenge", "setback", "punishable", "autoPunish",
            "alerts", "alertProtection", "alertNoResponse", "tickOrder", "damage",
            "invisible", "standalone", "ignoreAfterDamage");

    /** Keys the GUI manages. */
    private static final Set<String> MANAGED = Set.of("enabled", "alerts", "sensitivity",
            "punishable", "autoPunish", "hitCancelMs", "vlWeight", "punishAfter");

    /**
     * For example, "checkReach" counts as a toggle, while "checker" and a bare "check" do not. The
     * length test keeps charAt(5) in range.
     */
    public boolean isToggle(String key) {
        return TOGGLES.contains(key) || key.length() > 5 && key.startsWith("check")
                && Character.isUpperCase(key.charAt(5)); // checkFoo-style toggles
    }

    public boolean isManaged(String key) {
        return MANAGED.contains(key);
    }

    /** Direct numeric children of a section, factory default plus live overlay. */
    public List<String> numericKeys(String sectionPath) {
        // Used as an ordered set: factory keys first, then numeric keys that exist only in the
        // live config.
        Map<String, Boolean> out = new LinkedHashMap<>();
        collectNumeric(defaults.getConfigurationSection(sectionPath), out);
        if (cfg().isSet(sectionPath))
            collectNumeric(cfg().getConfigurationSection(sectionPath), out);
        return new ArrayList<>(out.keySet());
    }

    private static void collectNumeric(ConfigurationSection s, Map<String, Boolean> out) {
        // A missing section contributes nothing.
        if (s == null) return;
        for (String k : s.getKeys(false))
            if (s.isInt(k) || s.isLong(k) || s.isDouble(k)) out.put(k, Boolean.TRUE);
    }

    // ---------------------------------------------------------------- comments

    /**
     * Comments of a path in the user's language, with separator rulers and
     * surrounding blank lines removed. Italian tries the bundled
     * {@code lang/config-it.yml} first, then the live file and the factory
     * default; English tries the factory default, then the live file, so an
     * Italian block in the live file does not win over the English one.
     */
    public List<String> comments(String path) {
        // The first source whose cleaned comments are non-empty wins. A block made only of rulers
        // counts as empty.
        for (ConfigurationSection src : commentSources()) {
            List<String> c = cleanComments(safeComments(src, path));
            if (!c.isEmpty()) return c;
        }
        return Collections.emptyList();
    }

    private List<ConfigurationSection> commentSources() {
        return Lang.english()
                ? List.<ConfigurationSection>of(defaults, cfg())
                : List.<ConfigurationSection>of(italianComments, cfg(), defaults);
    }

    /**
     * Comments of one key under a check: its own block plus its inline
     * comment; when both are empty, the lines of the check's own comment block
     * that start with the key name and the deeper-indented lines below them.
     */
    public List<String> keyHelp(String checkPath, String key) {
        List<String> result = new ArrayList<>();
        List<String> own = comments(checkPath + "." + key);
        result.addAll(own);

        List<String> inline = Collections.emptyList();
        for (ConfigurationSection src : commentSources()) {
            inline = cleanComments(safeInline(src, checkPath + "." + key));
            if (!inline.isEmpty()) break;
        }
        for (String c : inline) result.add(c.trim());
        if (!result.isEmpty()) return result;

        List<String> all = comments(checkPath);
        // Locale.ROOT keeps the lowercasing independent of the server locale, for example Turkish
        // dotted and dotless i.
        String needle = key.toLowerCase(java.util.Locale.ROOT);
        int keyIndent = -1;
        for (String line : all) {
            String trimmed = line.trim();
            int indent = line.length() - line.stripLeading().length();
            String lower = trimmed.toLowerCase(java.util.Locale.ROOT);
            // The key must be followed by a space or a colon, so "range" does not match a line
            // starting with "rangeMax".
            if (keyIndent < 0 && (lower.startsWith(needle + " ")
                    || lower.startsWith(needle + ":"))) {
                // The leading colons and whitespace after the key are dropped. For example,
                // "range: max blocks" becomes "max blocks".
                String rest = trimmed.substring(key.length()).replaceFirst("^[:\\s]+", "");
                if (!rest.isEmpty()) result.add(rest);
                // From here on only continuation lines are taken, so later lines that mention the
                // key again are ignored.
                keyIndent = indent;
            } else if (keyIndent >= 0 && !trimmed.isEmpty() && indent > keyIndent
                    && result.size() < 6) {
                result.add(trimmed); // wrapped annotation lines, same deeper indent
            } else if (keyIndent >= 0) {
                // The first shallower or blank line ends the key's block.
                break;
            }
        }
        return result;
    }

    /**
     * Throwable is caught because a server without getComments raises NoSuchMethodError, which is
     * an Error and not an Exception.
     */
    private static List<String> safeComments(ConfigurationSection cfg, String path) {
        try {
            List<String> c = cfg.getComments(path);
            return c == null ? Collections.emptyList() : c;
        } catch (Throwable error) {
            return Collections.emptyList(); // comment API absent on this server
        }
    }

    private static List<String> safeInline(ConfigurationSection cfg, String path) {
        try {
            List<String> c = cfg.getInlineComments(path);
            return c == null ? Collections.emptyList() : c;
        } catch (Throwable error) {
            return Collections.emptyList();
        }
    }

    private static List<String> cleanComments(List<String> raw) {
        List<String> out = new ArrayList<>();
        for (String s : raw) {
            // A null line becomes empty. A tab counts as two spaces, so the indent comparisons in
            // keyHelp stay consistent.
            String line = s == null ? "" : s.replace("\t", "  ");
            // An empty or whitespace-only line also passes the ruler test (allMatch on no
            // characters is true), so blank lines are dropped here as well.
            String stripped = line.trim();
            if (stripped.chars().allMatch(c -> c == '-' || c == '=')) continue; // # ----- rulers
            out.add(line);
        }
        while (!out.isEmpty() && out.get(0).isBlank()) out.remove(0);
        while (!out.isEmpty() && out.get(out.size() - 1).isBlank()) out.remove(out.size() - 1);
        return out;
    }

    // ----------------------------------------------------------------- writes

    /** Set a numeric value, snapping to a clean integer/rounded decimal so
     *  repeated clicks don't accumulate floating-point noise in the file. */
    public void setNumber(String path, double v) {
        // The snapshot must be taken before the write, or record() finds nothing changed.
        Map<String, Object> before = leaves(path);
        touch(path);
        // The current type decides, live first. For example, 2.6 is stored as 3 (a long) on an
        // integer key.
        if (isInteger(path)) {
            cfg().set(path, Math.round(v));
        } else {
            // For example, 0.30000000000000004 is stored as 0.3. Values are rounded half-up to at
            // most 6 decimals.
            cfg().set(path, java.math.BigDecimal.valueOf(v).setScale(6,
                    java.math.RoundingMode.HALF_UP).stripTrailingZeros().doubleValue());
        }
        record(path, before);
    }

    public void set(String path, Object v) {
        // Setting null removes the key. The removal is recorded with null as its after-value.
        Map<String, Object> before = leaves(path);
        touch(path);
        cfg().set(path, v);
        record(path, before);
    }

    /**
     * Flags changes to the antiEsp keys, whose apply step in
     * {@code saveAndApply} also reloads the visibility layer. Single
     * chokepoint so every write / reset / undo path flags it alike.
     */
    private void touch(String path) {
        // This is a prefix test, so any path beginning with antiEsp sets the flag.
        if (path.startsWith("antiEsp")) visibilityDirty = true;
    }

    /**
     * Reset one key OR a whole section to the factory defaults. In a section,
     * custom keys the factory lacks are kept unless they are managed keys.
     */
    public void resetToFactory(String path) {
        Map<String, Object> before = leaves(path);
        resetLeaves(path);
        record(path, before);
    }

    /** The reset mutation itself: puts the plain factory defaults back. */
    private void resetLeaves(String path) {
        touch(path);
        // Every factory leaf at any depth is written back. Subsection nodes themselves are
        // skipped.
        if (defaults.isConfigurationSection(path)) {
            ConfigurationSection d = defaults.getConfigurationSection(path);
            for (String key : d.getKeys(true)) {
                if (!d.isConfigurationSection(key))
                    cfg().set(path + "." + key, d.get(key));
            }
            // Drop direct children the factory section lacks, managed keys only.
            ConfigurationSection live = cfg().getConfigurationSection(path);
            // Only direct children are considered, and only managed ones are removed. Custom
            // non-managed keys and deeper extras stay.
            if (live != null) for (String k : live.getKeys(false))
                if (!d.contains(k) && isManaged(k)) cfg().set(path + "." + k, null);
        } else if (defaults.isSet(path)) {
            cfg().set(path, defaults.get(path));
        } else {
            // A path with no factory value is removed from the live config.
            cfg().set(path, null);
        }
    }

    public void saveAndApply() {
        // Debounced save, then reload the managers from the in-memory config
        // instead of re-reading config.yml from disk.
        scheduleSave();
        dev.prisma.ac.compat.BukkitPlatform.loadSettings(plugin.getSettings(), cfg());
        plugin.getPunishments().load(cfg());
        // The visibility, anti-xray and fake-stats reload runs only after an antiEsp key changed
        // since the last apply.
        if (visibilityDirty) {
            visibilityDirty = false;
            plugin.getVisibility().showAll();
            plugin.getVisibility().load(cfg());
            plugin.getAntiXray().load(cfg());
            plugin.getFakeStats().load(new dev.prisma.ac.compat.BukkitConfigView(cfg()));
        }
        if (plugin.getStaff() != null) plugin.getStaff().applyConfig();
    }

    /** Serializes config.yml writes: a scheduled async save and a flushSave on
     *  another thread must not touch the file concurrently. {@code writtenVersion}
     *  is the newest version on disk, so an older state never lands over a newer one. */
    private final Object fileLock = new Object();
    /**
     * Guarded by fileLock. 0 means no write from this instance has completed.
     */
    private long writtenVersion;

    private static final int HISTORY = 50;
    private static final int UNDO_DEPTH = 20;
    /**
     * Delay that coalesces a burst of edits into one {@code saveToString} and
     * one write; {@link #flushSave} writes a pending save at once.
     */
    private static final long SAVE_DELAY_TICKS = 20L;
    /**
     * Read and written only on the server thread, because runTaskLater runs its task there.
     */
    private org.bukkit.scheduler.BukkitTask pendingSave;
    private long saveVersion; // bumped on the caller thread

    private void scheduleSave() {
        if (pendingSave != null) return; // already queued: the scheduled task
        // serialises the FRESH draft when it fires, so later edits ride along
        try {
            // save(true) runs on the server thread, so serialising happens there and only the file
            // write goes async.
            pendingSave = org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> {
                pendingSave = null;
                save(true);
            }, SAVE_DELAY_TICKS);
        } catch (RuntimeException disabled) {
            // the plugin is already shutting down: no scheduler, write now
            save(false);
        }
    }

    public void flushSave() {
        // Cancels the queued save and writes on the calling thread instead.
        boolean queued = pendingSave != null;
        if (queued) { pendingSave.cancel(); pendingSave = null; }
        // Also write when the newest saved version has not reached the disk yet.
        boolean behind;
        // Behind means the last async write is still in flight or failed. A fresh write gets a
        // higher version, and the older write then returns early.
        synchronized (fileLock) { behind = writtenVersion < saveVersion; }
        if (queued || behind) save(false);
    }

    /** The config is serialised on the caller and, when {@code async}, written
     *  off the server thread. Each write carries a version stamp so an older
     *  write never overwrites a newer one. */
    private void save(boolean async) {
        // The config is read only on the caller's thread. The async task receives a finished
        // string.
        String yml = cfg().saveToString();
        // The stamp rises by one per save: 1, 2, 3 and so on.
        long version = ++saveVersion;
        File dest = new File(plugin.getDataFolder(), "config.yml");
        Runnable write = () -> writeConfig(dest, yml, version);
        if (async) runAsync(write); else write.run();
    }

    private void writeConfig(File dest, String yml, long version) {
        synchronized (fileLock) {
            // For example, if version 4 landed first, a late version 3 is dropped.
            if (version <= writtenVersion) return; // a newer edit already on disk
            java.nio.file.Path out = dest.toPath();
            try {
                java.nio.file.Files.createDirectories(out.getParent());
                // The text is written to a sibling .tmp file and then moved over the target, so
                // readers never see a half-written config.yml.
                java.nio.file.Path tmp = out.resolveSibling(out.getFileName() + ".tmp");
                java.nio.file.Files.writeString(tmp, yml, StandardCharsets.UTF_8);
                try {
                    java.nio.file.Files.move(tmp, out,
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                            java.nio.file.StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException moveFailed) {
                    // The fallback is a direct overwrite, which is not atomic.
                    java.nio.file.Files.writeString(out, yml, StandardCharsets.UTF_8);
                    java.nio.file.Files.deleteIfExists(tmp); // no orphan on ATOMIC non-support
                }
                // A failed write leaves writtenVersion behind, so the next flushSave retries.
                writtenVersion = version; // only a COMPLETED write claims the version
            } catch (IOException error) {
                plugin.getLogger().warning(Lang.t("Non riesco a salvare config.yml: ", "Could not save config.yml: ")
                        + error.getMessage());
            }
        }
    }

    private void runAsync(Runnable task) {
        // A disabled plugin cannot schedule tasks, so the work runs synchronously instead.
        if (plugin.isEnabled()) {
            try {
                org.bukkit.Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
                return;
            } catch (RuntimeException ignored) {
                // plugin disabled mid-call: run it synchronously
            }
        }
        task.run();
    }

    // ----------------------------------------------------------------- history

    /** One changed key, carrying its values for the log and for undo. */
    public record Change(String path, Object before, Object after) {}

    /** One edit session (a single GUI click can touch several keys). */
    public record Edit(long at, java.util.UUID actorId, String actor,
                       List<Change> changes, boolean undo) {}

    /**
     * Capped at HISTORY (50) edits overall. Each undo stack is capped at UNDO_DEPTH (20).
     */
    private final Deque<Edit> history = new ArrayDeque<>(); // newest first
    /**
     * Keyed by actor UUID. Edits without an actor id never get a stack.
     */
    private final Map<java.util.UUID, Deque<Edit>> undoStacks = new HashMap<>();
    /** Guards the shared log file once writes move off the main thread. */
    private final Object logLock = new Object();

    private java.util.UUID actorId;
    private String actorName;
    private List<Change> open;

    /** Open one click's edit session - {@link #endEdit} commits it. */
    public void beginEdit(Player actor) {
        // An unfinished session is committed first, so its changes are not lost.
        endEdit();
        this.actorId = actor == null ? null : actor.getUniqueId();
        // A null actor is recorded as "console" with no id, so its edits cannot be undone.
        this.actorName = actor == null ? "console" : actor.getName();
        this.open = new ArrayList<>();
    }

    public void endEdit() {
        List<Change> changes = open;
        java.util.UUID id = actorId;
        String name = actorName;
        open = null;
        actorId = null;
        actorName = null;
        // An empty session leaves no history entry, log line or audit line.
        if (changes == null || changes.isEmpty()) return;
        commit(new Edit(System.currentTimeMillis(), id, name, changes, false));
    }

    /**
     * A snapshot copy, newest first.
     */
    public List<Edit> getHistory() { return new ArrayList<>(history); }

    /** The edit an actor would undo next (newest first), without consuming it. */
    public Edit lastEditOf(java.util.UUID actor) {
        Deque<Edit> stack = undoStacks.get(actor);
        return stack == null ? null : stack.peekFirst();
    }

    /**
     * Undo an actor's last edit. A key is reverted only when its current value
     * still matches what the edit wrote - otherwise a later edit changed it and
     * it is left untouched. Returns {@code { reverted, skipped }}, or
     * {@code null} when there is nothing to undo.
     */
    public int[] undoLast(Player actor) {
        // The actor must be non-null.
        Deque<Edit> stack = undoStacks.get(actor.getUniqueId());
        Edit last = stack == null ? null : stack.pollFirst();
        if (last == null) return null;

        List<Change> reverted = new ArrayList<>();
        int skipped = 0;
        List<Change> changes = new ArrayList<>(last.changes());
        Collections.reverse(changes); // a key appears once, but be order-safe
        for (Change change : changes) {
            // get(path, null) compares only the live value, not an attached default.
            if (!same(cfg().get(change.path(), null), change.after())) { skipped++; continue; }
            touch(change.path());
            // The list is copied so the stored change does not alias the live config.
            cfg().set(change.path(), copy(change.before()));
            // Before and after are swapped, so the log shows the revert direction.
            reverted.add(new Change(change.path(), change.after(), change.before()));
        }
        // Committed with undo=true, which puts it in the history and the logs but never on an undo
        // stack.
        if (!reverted.isEmpty())
            commit(new Edit(System.currentTimeMillis(), actor.getUniqueId(),
                    actor.getName(), reverted, true));
        // The undone edit is not pushed back, even when keys were skipped.
        return new int[] { reverted.size(), skipped };
    }

    /** Diff a path's leaves against a snapshot taken before the mutation. */
    private void record(String path, Map<String, Object> before) {
        // A key only in before was removed (now null), and a key only in after was added (was
        // null).
        Map<String, Object> after = leaves(path);
        Set<String> keys = new LinkedHashSet<>(before.keySet());
        keys.addAll(after.keySet());
        List<Change> changes = new ArrayList<>();
        for (String key : keys) {
            Object was = before.get(key);
            Object now = after.get(key);
            // Numbers compare by value, so 5, 5L and 5.0 count as the same.
            if (!same(was, now)) changes.add(new Change(key, was, now));
        }
        if (changes.isEmpty()) return;
        if (open != null) {
            open.addAll(changes); // folded into the current click
        } else {
            // Outside an edit session: no undo entry, and flagged `plugin` so
            // the audit trail does not blame a person. The .log/history still record it.
            commit(new Edit(System.currentTimeMillis(), null, "plugin", changes, false));
        }
    }

    private void commit(Edit edit) {
        history.addFirst(edit);
        while (history.size() > HISTORY) history.removeLast();
        // Undo edits and edits without an actor id never reach an undo stack.
        if (!edit.undo() && edit.actorId() != null) {
            Deque<Edit> stack = undoStacks.computeIfAbsent(
                    edit.actorId(), k -> new ArrayDeque<>());
            stack.addFirst(edit);
            while (stack.size() > UNDO_DEPTH) stack.removeLast();
        }
        log(edit);
        audit(edit);
    }

    /**
     * Push the edit to the staff audit trail, skipping edits flagged
     * {@code plugin}. After ten lines only risky changes are listed one by
     * one; the rest are counted in a single summary line.
     */
    private void audit(Edit edit) {
        // Only the null-id "plugin" edits are skipped. Console edits are still audited.
        if (edit.actorId() == null && "plugin".equals(edit.actor())) return;
        // The first 10 changes are always listed. After that only risky ones are. For example, 15
        // changes with one risky among the last five give 11 lines plus "4 more".
        int budget = 10;
        int skipped = 0;
        for (Change c : edit.changes()) {
            String detail = c.path() + ": " + show(c.path(), c.before())
                    + " -> " + show(c.path(), c.after())
                    + (edit.undo() ? " [undo]" : "");
            StaffAudit.Entry entry = new StaffAudit.Entry(edit.at(), edit.actor(),
                    edit.actorId(), "config", "-", detail);
            if (budget < 1 && !StaffAudit.risky(entry)) {
                skipped++; // the full list always lands in config-changes.log
                continue;
            }
            StaffAudit.log(edit.actor(), edit.actorId(), "config", "-", detail);
            budget--;
        }
        if (skipped > 0)
            StaffAudit.log(edit.actor(), edit.actorId(), "config", "-",
                    Lang.t("altre ", "") + skipped
                    + Lang.t(" chiavi cambiate nello stesso click (config-changes.log)",
                            " more keys changed in the same click (config-changes.log)"));
    }

    private void log(Edit edit) {
        // One timestamp is shared by every line of the edit.
        String when = java.time.LocalDateTime.now().format(
                java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        StringBuilder sb = new StringBuilder();
        for (Change c : edit.changes()) {
            sb.append(when).append(' ').append(edit.actor())
              .append(edit.undo() ? Lang.t(" [annulla] ", " [undo] ") : " ").append(c.path()).append(": ")
              .append(show(c.path(), c.before())).append(" -> ")
              .append(show(c.path(), c.after())).append(System.lineSeparator());
        }
        // Append-only change log, written off the main thread when possible.
        java.io.File out = new java.io.File(plugin.getDataFolder(), "config-changes.log");
        // The text is built on the caller's thread. Only the append runs off it.
        String lines = sb.toString();
        runAsync(() -> {
            synchronized (logLock) { // one append at a time, no torn lines
                try {
                    java.nio.file.Files.write(out.toPath(),
                            lines.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                            java.nio.file.StandardOpenOption.CREATE,
                            java.nio.file.StandardOpenOption.APPEND);
                } catch (java.io.IOException error) {
                    plugin.getLogger().warning(Lang.t("Non riesco a scrivere ", "Could not write ")
                            + out.getName() + ": " + error.getMessage());
                }
            }
        });
    }

    /** Human-rendered value for the log/history lines. Secret-looking keys are
     *  hidden from the audit copy (the config itself keeps its values) and
     *  numbers keep their short form instead of raw double noise. */
    public static String show(String path, Object value) {
        // Masking matches a substring of the lowercased path, for example "alerts.discordWebhook".
        // It affects only the log and audit text.
        if (value == null) return "(vuoto)";
        String p = path.toLowerCase(Locale.ROOT);
        if (p.contains("webhook") || p.contains("token") || p.contains("password")
                || p.contains("secret"))
            return "(nascosto)";
        String v = value instanceof Number n
                ? Text.number(n.doubleValue())
                : String.valueOf(value);
        // Long values are cut to 57 characters plus "...", which is 60 characters in total.
        return v.length() > 60 ? v.substring(0, 57) + "..." : v;
    }

    /** Leaf snapshot of a path: scalar keys map to themselves, lists are copied. */
    private Map<String, Object> leaves(String path) {
        Map<String, Object> out = new LinkedHashMap<>();
        // get(path, null) keeps attached defaults out of the snapshot.
        Object value = cfg().get(path, null);
        // Keys of a section snapshot are full paths, and only leaves are stored.
        if (value instanceof ConfigurationSection s) {
            for (String key : s.getKeys(true)) {
                Object leaf = s.get(key, null);
                if (!(leaf instanceof ConfigurationSection))
                    out.put(path + "." + key, copy(leaf));
            }
        } else if (value != null) {
            out.put(path, copy(value));
        }
        return out;
    }

    /** Defensive copy - the live config hands back the backing list itself, and
     *  a snapshot that aliases it would mutate as the config does. */
    private static Object copy(Object value) {
        // The copy is shallow: only the top-level list is copied.
        return value instanceof List<?> list ? new ArrayList<>(list) : value;
    }

    private static boolean same(Object a, Object b) {
        // Numbers within 1e-12 of each other count as equal, so int/long/double round trips do not
        // show up as changes.
        if (a instanceof Number na && b instanceof Number nb)
            return Math.abs(na.doubleValue() - nb.doubleValue()) < 1e-12;
        return Objects.equals(a, b);
    }

    /** Order-of-magnitude base for numeric steps. */
    public static double niceStep(double value, boolean integer) {
        double v = Math.abs(value);
        // For example, 37 gives 10^1 / 2 = 5, and 0.3 gives 0.05. Zero gives 0.01, or 1 for
        // integers.
        double step = v < 1e-9 ? (integer ? 1 : 0.01) : Math.pow(10, Math.floor(Math.log10(v))) / 2;
        // Integer steps are at least 1. For example, 3 gives 0.5, which rounds to 1.
        if (integer) step = Math.max(1, Math.round(step));
        return step;
    }
}
