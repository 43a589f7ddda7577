package dev.prisma.ac.sus;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.Settings;
import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.util.Clock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Grado di sospetto per giocatore, alimentato dalle flag di TUTTI i check.
 *
 * Il sospetto conteggia ogni violazione (ponderabile per check, bonus per i punibili) e
 * decade col tempo, così solo chi sbaglia davvero resta "caldo". Sopra una soglia
 * avvisa lo staff in chat; lo staff può poi teletrasportarvisi.
 *
 * Niente sanzioni: puro segnale di osservazione.
 */
public final class SuspicionService {

    // Solo in-memory (si perde al riavvio). Il decadimento è ricalcolato al volo, niente
    // tick O(n). Le finestre sono limitate (deque ≤200). prune() evita l'accumulo di chi
    // ha smesso di sbagliare.

    /** Flag recente mostrata nel popup info. */
    public static final class Flag {
        public final long at;
        public final String check;
        public final String category;
        public final String info;

        Flag(long at, String check, String category, String info) {
            this.at = at;
            this.check = check;
            this.category = category;
            this.info = info;
        }
    }

    /** Stato aggregato di un sospetto (vista per GUI/comandi, già con decay applicato). */
    public static final class Suspect {
        public final UUID uuid;
        public final String name;
        public final double score;
        public final long lastFlagAt;
        /** Ultime flag (max 8), più recenti prima. */
        public final List<Flag> recent;
        /** Conteggio flag per check nella finestra, ordinato per frequenza. */
        public final Map<String, Integer> counts;
        public final long offlineSince;

        Suspect(UUID uuid, String name, double score, long lastFlagAt, List<Flag> recent,
                Map<String, Integer> counts, long offlineSince) {
            this.uuid = uuid;
            this.name = name;
            this.score = score;
            this.lastFlagAt = lastFlagAt;
            this.recent = recent;
            this.counts = counts;
            this.offlineSince = offlineSince;
        }

        public boolean isOnline() {
            return offlineSince == 0L;
        }
    }

    /** Stato mutabile per giocatore. */
    private static final class Entry {
        final UUID uuid;
        String name;
        double score;      // valore a updatedAt, prima del decay proiettato
        long updatedAt;
        long lastFlagAt;
        long notifiedAt;
        long offlineSince; // 0 = online
        final Deque<Flag> recent = new ArrayDeque<>();
        final Deque<Flag> window = new ArrayDeque<>(); // sorgente del conteggio per check

        Entry(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }
    }

    private final PrismaPlugin plugin;
    private final Map<UUID, Entry> entries = new HashMap<>();

    // Config (volatili: ricaricati da load()).
    private volatile double halfLifeMillis = 10 * 60_000.0;
    private volatile double minScore = 4;
    private volatile double mediumScore = 12;
    private volatile double highScore = 25;
    private volatile double notifyScore = 25;
    private volatile long notifyCooldown = 5 * 60_000L;
    private volatile long keepOffline = 15 * 60_000L;
    private volatile double punishableBonus = 1.5;
    private volatile Map<String, Double> multipliers = new HashMap<>();

    public SuspicionService(PrismaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load(FileConfiguration c) {
        // Clamped to at least half a minute (30000 ms), so decayed() never divides by zero or by a
        // negative half-life.
        halfLifeMillis = Math.max(0.5, c.getDouble("sus.halfLifeMinutes", 10)) * 60_000.0;
        minScore = c.getDouble("sus.minScore", 4);
        mediumScore = c.getDouble("sus.mediumScore", 12);
        highScore = c.getDouble("sus.highScore", 25);
        notifyScore = c.getDouble("sus.notifyScore", 25);
        // The cast truncates to whole milliseconds.
        notifyCooldown = (long) (c.getDouble("sus.notifyCooldownMinutes", 5) * 60_000);
        keepOffline = (long) (c.getDouble("sus.keepOfflineMinutes", 15) * 60_000);
        punishableBonus = c.getDouble("sus.punishableBonus", 1.5);
        Map<String, Double> m = new HashMap<>();
        ConfigurationSection ms = c.getConfigurationSection("sus.multipliers");
        if (ms != null) for (String k : ms.getKeys(false)) m.put(k, ms.getDouble(k, 1.0));
        // Replaced as a whole map, so onViolation reads either the old set or the new one, never a
        // half-filled map.
        multipliers = m;
    }

    /** Alimentata da ogni violazione. Notifica lo staff sull'attraversamento soglia. */
    public void onViolation(PlayerData data, Check check, String info) {
        // Un giocatore in vanish non accumula sospetto.
        if (plugin != null && plugin.getVanish() != null && plugin.getVanish().isVanished(data.getUuid()))
            return;
        // Falls back to a default Settings instance when there is no plugin.
        Settings cs = (plugin != null) ? plugin.getSettings() : FACTORY;
        double w = cs.getCheckValue(check.getName(), "vlWeight", 1.0);
        // punishable is read as a number, and 0.5 or more counts as true. Example: vlWeight 1.0,
        // punishable and a multiplier of 2 give a weight of 1.0 × 1.5 × 2 = 3.0.
        if (cs.getCheckValue(check.getName(), "punishable", 0) >= 0.5) w *= punishableBonus;
        Double mult = multipliers.get(check.getName());
        if (mult != null) w *= mult;
        // Returns before any entry is created, so an ignored check leaves no flag, window or
        // recent trace.
        if (w <= 0) return; // check volutamente ignorato dal sospetto

        long now = Clock.millis();
        double newScore;
        String name;
        boolean cross;
        synchronized (this) {
            Entry e = entries.computeIfAbsent(data.getUuid(), k -> new Entry(k, data.getName()));
            e.name = data.getName();
            // Decay up to now is folded into the stored score here, and decay then restarts from
            // now.
            double cur = decayed(e, now);
            Flag f = new Flag(now, check.getName(), check.getCategory(),
                    info == null ? "" : info);
            e.window.addLast(f);
            // Trimmed after adding, so diversity() sees the current flag and a first flag always
            // yields x1.0.
            trim(e, now);
            e.recent.addFirst(f);
            while (e.recent.size() > 8) e.recent.removeLast();
            // Più categorie di check diverse = segnale più forte.
            // 1 categoria → x1.0, 2 → x1.3, 3 → x1.6, ... (max x2.0).
            newScore = cur + w * diversity(e, now);
            e.score = newScore;
            e.updatedAt = now;
            e.lastFlagAt = now;
            name = e.name;
            // This notifies only when this single flag lifts the score from below notifyScore to
            // at or above it. A player who is already above stays quiet until decay drops them
            // under again. notifiedAt starts at 0, so the first crossing passes the cooldown.
            cross = cur < notifyScore && newScore >= notifyScore
                    && now - e.notifiedAt > notifyCooldown;
            // Set inside the lock so that two concurrent flags cannot both notify.
            if (cross) e.notifiedAt = now;
        }
        // Scheduling a task for a disabled plugin throws. Chat is sent on the main thread, so the
        // message is handed to the scheduler after the lock is released.
        if (cross && plugin != null && plugin.isEnabled()) {
            final double s = newScore;
            final String who = name;
            Bukkit.getScheduler().runTask(plugin, () -> notifyStaff(who, s));
        }
    }

    // ---------- decay ----------

    /** Moltiplicatore in base a quante categorie di check diverse ha attivato negli ultimi 5 minuti. */
    private double diversity(Entry e, long now) {
        Set<String> cats = new HashSet<>();
        for (Flag f : e.window) {
            if (now - f.at > 5 * 60_000L) continue;
            cats.add(f.category);
        }
        // Counts only the last 5 minutes of the 10 minute window. Example: 4 categories give 1.9,
        // while 5 or more would give 2.2 and are capped at 2.0.
        return Math.min(2.0, 1.0 + 0.3 * Math.max(0, cats.size() - 1));
    }

    /** Scarta dalla finestra le flag troppo vecchie o in eccesso. */
    private void trim(Entry e, long now) {
        // Flags are appended at the back, so the oldest sit at the front.
        while (!e.window.isEmpty() && now - e.window.peekFirst().at > KEEP_WINDOW_MS)
            e.window.removeFirst();
        while (e.window.size() > KEEP_WINDOW_CAP) e.window.removeFirst();
    }

    /** Finestra conteggio: flag degli ultimi 10 minuti, al massimo 200. */
    private static final long KEEP_WINDOW_MS = 10 * 60_000L;
    private static final int KEEP_WINDOW_CAP = 200;

    private double decayed(Entry e, long now) {
        // updatedAt is 0 only before the first scored flag, so an untouched entry reads as 0.
        if (e.updatedAt == 0L) return 0;
        // Clamped so that a timestamp later than now cannot raise the score above its stored
        // value.
        double dt = Math.max(0, now - e.updatedAt);
        // The score halves once per half-life. With the default of 10 minutes, a score of 20 reads
        // 10 after 10 minutes and 5 after 20.
        return e.score * Math.pow(0.5, dt / halfLifeMillis);
    }

    // ---------- viste per GUI/comandi ----------

    /** Tutti i sospetti sopra minScore (già decaduti), online prima, poi per score desc. */
    public synchronized List<Suspect> snapshot() {
        long now = Clock.millis();
        List<Suspect> out = new ArrayList<>();
        for (Iterator<Entry> it = entries.values().iterator(); it.hasNext(); ) {
            Entry e = it.next();
            double s = decayed(e, now);
            boolean gone = e.offlineSince != 0L && now - e.offlineSince > keepOffline;
            // This view also deletes entries that are offline past keepOffline or that have
            // decayed under 0.25. Entries between 0.25 and minScore stay tracked but are not
            // returned.
            if (gone || s < 0.25) {
                it.remove();
                continue;
            }
            if (s < minScore) continue;
            trim(e, now);
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (Flag f : e.window) counts.merge(f.check, 1, Integer::sum);
            List<Map.Entry<String, Integer>> cl = new ArrayList<>(counts.entrySet());
            // List.sort is stable, so checks with equal counts keep their first-seen order in the
            // window.
            cl.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
            Map<String, Integer> sorted = new LinkedHashMap<>();
            for (Map.Entry<String, Integer> me : cl) sorted.put(me.getKey(), me.getValue());
            out.add(new Suspect(e.uuid, e.name, s, e.lastFlagAt,
                    new ArrayList<>(e.recent), sorted, e.offlineSince));
        }
        // false sorts before true, so online players come first, then higher scores.
        out.sort(Comparator.comparing((Suspect x) -> !x.isOnline())
                .thenComparing(x -> -x.score));
        return out;
    }

    /** Rimuove dalla memoria solo le entry inattive (offline oltre la scadenza o decadute
     *  a ~0). Niente svuotamento di routine: il grado è derivato dal decay. */
    public synchronized void prune() {
        long now = Clock.millis();
        for (Iterator<Entry> it = entries.values().iterator(); it.hasNext(); ) {
            Entry e = it.next();
            boolean gone = e.offlineSince != 0L && now - e.offlineSince > keepOffline;
            if (gone || decayed(e, now) < 0.25) it.remove();
            else trim(e, now); // tiene la finestra limitata anche per chi resta
        }
    }

    /** Grado corrente (già decaduto) di un giocatore, 0 se non tracciato. */
    public synchronized double scoreOf(UUID uuid) {
        Entry e = entries.get(uuid);
        return e == null ? 0 : decayed(e, Clock.millis());
    }

    public synchronized Suspect find(UUID uuid) {
        // This goes through snapshot(), so it prunes as a side effect and returns null for players
        // tracked below minScore.
        for (Suspect s : snapshot()) if (s.uuid.equals(uuid)) return s;
        return null;
    }

    public synchronized void onQuit(UUID uuid) {
        Entry e = entries.get(uuid);
        // Only players that already have an entry are marked; others start fresh on their next
        // flag.
        if (e != null) e.offlineSince = Clock.millis();
    }

    public synchronized void onJoin(UUID uuid) {
        Entry e = entries.get(uuid);
        if (e != null) e.offlineSince = 0L;
    }

    /** Rimuove dalla lista (es. dopo aver dismesso il caso): il grado riparte da un nuovo
     *  comportamento. */
    public synchronized boolean clear(UUID uuid) {
        // This also drops notifiedAt, so the next crossing notifies without waiting for the
        // cooldown.
        return entries.remove(uuid) != null;
    }

    public synchronized int clearAll() {
        int n = entries.size();
        entries.clear();
        return n;
    }

    // ---------- presentazione ----------

    public String level(double s) {
        // Thresholds are inclusive: a score equal to highScore counts as high.
        if (s >= highScore) return Lang.t("alto", "high");
        if (s >= mediumScore) return Lang.t("medio", "medium");
        return Lang.t("basso", "low");
    }

    public String color(double s) {
        if (s >= highScore) return "&c";
        if (s >= mediumScore) return "&6";
        return "&e";
    }

    // ---------- notifica staff + teleport ----------

    private void notifyStaff(String name, double s) {
        String head = ChatColor.translateAlternateColorCodes('&',
                "&8[&cSus&8] &f" + name + Lang.t(" &7e' salito a ", " &7has risen to ")
                        + color(s) + round(s) + " &8(" + level(s) + ") ");
        for (UUID u : plugin.getAlertViewers()) {
            Player p = Bukkit.getPlayer(u);
            // Permission is checked at send time, so viewers who lost it are skipped.
            if (p == null || !p.hasPermission("prisma.sus")) continue;
            p.spigot().sendMessage(line(head, name));
        }
        // Logged even when no viewer received the message.
        plugin.getLogger().info("[sus] " + name + Lang.t(" sospetto ", " suspicion ") + round(s));
    }

    /** Riga clickabile: [TP] → /sus tp <player>, [INFO] → /sus info <player>. */
    public BaseComponent[] line(String head, String name) {
        TextComponent base = new TextComponent(TextComponent.fromLegacyText(head));
        TextComponent tp = legacy("&a[TP]");
        tp.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/sus tp " + name));
        tp.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                (Content) new Text(ChatColor.translateAlternateColorCodes('&',
                        Lang.t("&7Teletrasportati da &f", "&7Teleport to &f") + name
                        + (plugin.getConfig().getBoolean("sus.vanishOnTeleport", true)
                                ? " &7(in vanish)" : "")))));
        TextComponent space = new TextComponent(" ");
        TextComponent info = legacy("&b[INFO]");
        info.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/sus info " + name));
        info.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                (Content) new Text(ChatColor.translateAlternateColorCodes('&',
                        Lang.t("&7Flag recenti e stato di &f", "&7Recent flags and status of &f") + name))));
        return new BaseComponent[]{base, tp, space, info};
    }

    public static TextComponent legacy(String s) {
        return new TextComponent(TextComponent.fromLegacyText(
                ChatColor.translateAlternateColorCodes('&', s)));
    }

    public static String round(double d) {
        // Rounds to one decimal: 12.345 becomes "12.3".
        return String.valueOf(Math.round(d * 10) / 10.0);
    }

    public static String ago(long at) {
        // Clamped for times in the future. Integer division floors, so 119 seconds shows as "1
        // min".
        long sec = Math.max(0, (Clock.millis() - at) / 1000);
        if (sec < 60) return sec + Lang.t("s fa", "s ago");
        if (sec < 3600) return (sec / 60) + Lang.t(" min fa", " min ago");
        return (sec / 3600) + Lang.t(" h fa", " h ago");
    }

    public double getMinScore() {
        return minScore;
    }

    public double getHalfLifeMinutes() {
        return halfLifeMillis / 60_000.0;
    }

    private static final Settings FACTORY = new Settings();
}
