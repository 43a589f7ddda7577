package dev.prisma.ac.staff;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.log.DataFiles;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Account secondari: per ogni ingresso si tiene un'impronta dell'indirizzo (HMAC con un sale
 * segreto, mai l'indirizzo in chiaro) e gli account visti da quell'impronta, in account-ip.yml.
 * Chi entra da un indirizzo gia' usato da un account bannato viene segnalato allo staff e,
 * con {@code alts.watch}, messo fra i sorvegliati. Le voci scadono dopo {@code alts.keepDays}.
 */
public final class AltGuard implements Listener {

    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("dd/MM/yyyy").withZone(ZoneId.systemDefault());

    /** One account seen from a fingerprint. */
    private record Seen(String name, long seen) { }

    private final PrismaPlugin plugin;
    private final File file;
    /** fingerprint -> account -> last seen. Main thread only. */
    private final Map<String, Map<UUID, Seen>> prints = new HashMap<>();
    private byte[] salt;
    private boolean readOnly;
    private boolean dirty;

    private boolean enabled = true;
    private long keepMs = 90L * 86_400_000L;
    private boolean notify = true;
    private boolean watch = true;

    public AltGuard(PrismaPlugin plugin) {
        this.plugin = plugin;
        this.file = DataFiles.pick(plugin.getDataFolder(), DataFiles.ALTS);
    }

    public void load(FileConfiguration config) {
        enabled = config.getBoolean("alts.enabled", true);
        // At least one day; 90 days gives 7776000000 ms.
        keepMs = (long) (Math.max(1, config.getDouble("alts.keepDays", 90)) * 86_400_000L);
        notify = config.getBoolean("alts.notify", true);
        watch = config.getBoolean("alts.watch", true);
    }

    public void enable() {
        loadFile();
        prune();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Expired entries are dropped and changes written at most once a minute, off the main
        // thread.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            prune();
            save(true);
        }, 1200L, 1200L);
    }

    public void disable() {
        save(false);
    }

    private void loadFile() {
        prints.clear();
        readOnly = false;
        YamlConfiguration yml = new YamlConfiguration();
        if (file.isFile()) {
            try {
                yml = DataYaml.load(file, DataFiles.Kind.ALT_ACCOUNTS);
            } catch (Exception error) {
                // A broken file keeps its salt and entries: it is not rewritten until fixed.
                readOnly = true;
                plugin.getLogger().severe(Lang.t("Non riesco a leggere ", "Cannot read ") + file.getName() + ": "
                        + error.getMessage() + Lang.t(" (non verra' riscritto finche' non lo correggi)",
                        " (it will not be rewritten until you fix it)"));
            }
        }
        salt = null;
        try {
            byte[] read = HexFormat.of().parseHex(yml.getString("salt", "").trim());
            if (read.length >= 16) salt = read;
        } catch (IllegalArgumentException ignored) {
            // not hex: a new salt is made below
        }
        if (salt == null) {
            // A new salt makes every old fingerprint unmatchable, so they are dropped with it.
            salt = new byte[32];
            new SecureRandom().nextBytes(salt);
            dirty = true;
            return;
        }
        ConfigurationSection root = yml.getConfigurationSection("fingerprints");
        if (root == null) return;
        for (String fp : root.getKeys(false)) {
            ConfigurationSection accounts = root.getConfigurationSection(fp);
            if (accounts == null) continue;
            for (String id : accounts.getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(id);
                    prints.computeIfAbsent(fp, k -> new HashMap<>()).put(uuid,
                            new Seen(accounts.getString(id + ".name", "?"), accounts.getLong(id + ".seen", 0L)));
                } catch (IllegalArgumentException ignored) {
                    // not a UUID: skipped
                }
            }
        }
    }

    /** Writes account-ip.yml if something changed; async from the timer, sync on disable. */
    private void save(boolean async) {
        if (!dirty || readOnly) return;
        dirty = false;
        YamlConfiguration yml = new YamlConfiguration();
        yml.options().setHeader(List.of(
                Lang.t("PrismaAC: impronte degli indirizzi (HMAC col sale qui sotto, mai l'indirizzo) e account visti.",
                        "PrismaAC: address fingerprints (HMAC with the salt below, never the address) and the accounts seen."),
                Lang.t("Non condividere il sale. /prisma alts forget <giocatore> cancella le voci di qualcuno.",
                        "Do not share the salt. /prisma alts forget <player> deletes someone's entries.")));
        yml.set("salt", HexFormat.of().formatHex(salt));
        for (Map.Entry<String, Map<UUID, Seen>> fp : prints.entrySet()) {
            for (Map.Entry<UUID, Seen> a : fp.getValue().entrySet()) {
                String path = "fingerprints." + fp.getKey() + "." + a.getKey();
                yml.set(path + ".name", a.getValue().name());
                yml.set(path + ".seen", a.getValue().seen());
            }
        }
        // The text is built here on the main thread; only the write happens elsewhere.
        String text = yml.saveToString();
        Runnable write = () -> {
            try {
                Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
            } catch (IOException e) {
                plugin.getLogger().warning(file.getName() + Lang.t(" non salvato: ", " not saved: ") + e.getMessage());
            }
        };
        if (async) Bukkit.getScheduler().runTaskAsynchronously(plugin, write);
        else write.run();
    }

    /** Drops accounts not seen within keepDays, and fingerprints left empty. */
    private void prune() {
        long cutoff = System.currentTimeMillis() - keepMs;
        for (Iterator<Map<UUID, Seen>> it = prints.values().iterator(); it.hasNext(); ) {
            Map<UUID, Seen> accounts = it.next();
            if (accounts.values().removeIf(s -> s.seen() < cutoff)) dirty = true;
            if (accounts.isEmpty()) it.remove();
        }
    }

    // ===== join =====

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        if (!enabled) return;
        Player player = event.getPlayer();
        InetSocketAddress socket = player.getAddress();
        InetAddress address = socket == null ? null : socket.getAddress();
        // Proxies, LANs and carrier NAT are shared by strangers: they say nothing about alts.
        if (address == null || sharedOrLocal(address)) return;
        String fp = fingerprint(address);
        if (fp == null) return;
        long now = System.currentTimeMillis();
        Map<UUID, Seen> accounts = prints.computeIfAbsent(fp, k -> new HashMap<>());
        accounts.put(player.getUniqueId(), new Seen(player.getName(), now));
        dirty = true;
        if (plugin.getStaff() == null || (!notify && !watch)) return;
        List<String> banned = new ArrayList<>();
        for (Map.Entry<UUID, Seen> a : accounts.entrySet()) {
            if (a.getKey().equals(player.getUniqueId()) || now - a.getValue().seen() > keepMs) continue;
            if (plugin.getStaff().getPunishments().activeBan(a.getValue().name()) != null) banned.add(a.getValue().name());
        }
        if (banned.isEmpty()) return;
        String list = String.join(", ", banned);
        if (notify) {
            plugin.getStaff().getAlerts().report(null, true, "&6[A] &e" + player.getName()
                    + Lang.t(" &7entra da un indirizzo usato da account bannati: &c", " &7joins from an address used by banned accounts: &c")
                    + list + " &8(/prisma alts " + player.getName() + ")");
        }
        Watchlist wl = plugin.getStaff().getWatchlist();
        if (watch && wl.isEnabled() && !wl.isWatched(player.getUniqueId()) && !wl.isDismissed(player.getUniqueId())
                && !player.hasPermission("prisma.bypass")) {
            String why = Lang.t("stesso indirizzo di bannati: ", "same address as banned: ") + list;
            wl.add(player.getName(), "PrismaAC", why.length() > 120 ? why.substring(0, 120) : why);
        }
    }

    /** HMAC-SHA256 of the address; an IPv6 address counts by its /64, which one line keeps. */
    private String fingerprint(InetAddress address) {
        byte[] raw = address.getAddress();
        if (address instanceof Inet6Address) raw = Arrays.copyOf(raw, 8);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(salt, "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(raw), 0, 12);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * Indirizzi che non sono del giocatore: loopback, rete locale, link-local, multicast, NAT del
     * gestore (100.64/10) e IPv6 unique-local (fc00::/7).
     */
    public static boolean sharedOrLocal(InetAddress address) {
        if (address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isSiteLocalAddress()
                || address.isLinkLocalAddress() || address.isMulticastAddress()) {
            return true;
        }
        byte[] b = address.getAddress();
        if (address instanceof Inet4Address) {
            return (b[0] & 0xFF) == 100 && (b[1] & 0xC0) == 64;
        }
        return (b[0] & 0xFE) == 0xFC;
    }

    // ===== queries =====

    /** Every account id last seen under this name, newest first. */
    private List<UUID> idsOf(String name) {
        Map<UUID, Long> found = new LinkedHashMap<>();
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) found.put(online.getUniqueId(), Long.MAX_VALUE);
        for (Map<UUID, Seen> accounts : prints.values()) {
            for (Map.Entry<UUID, Seen> a : accounts.entrySet()) {
                if (a.getValue().name().equalsIgnoreCase(name)) found.merge(a.getKey(), a.getValue().seen(), Math::max);
            }
        }
        List<UUID> ids = new ArrayList<>(found.keySet());
        ids.sort((x, y) -> Long.compare(found.get(y), found.get(x)));
        return ids;
    }

    /** L'UUID dell'ultimo account visto con quel nome, o null. */
    public UUID uuidOf(String name) {
        List<UUID> ids = idsOf(name);
        return ids.isEmpty() ? null : ids.get(0);
    }

    /** The other accounts seen from the fingerprints of these accounts, within the retention. */
    private Map<UUID, Seen> others(List<UUID> ids, boolean[] known) {
        long cutoff = System.currentTimeMillis() - keepMs;
        Map<UUID, Seen> out = new LinkedHashMap<>();
        for (Map<UUID, Seen> accounts : prints.values()) {
            boolean mine = false;
            for (UUID id : ids) {
                Seen s = accounts.get(id);
                if (s != null && s.seen() >= cutoff) mine = true;
            }
            if (!mine) continue;
            known[0] = true;
            for (Map.Entry<UUID, Seen> a : accounts.entrySet()) {
                if (ids.contains(a.getKey()) || a.getValue().seen() < cutoff) continue;
                Seen old = out.get(a.getKey());
                if (old == null || old.seen() < a.getValue().seen()) out.put(a.getKey(), a.getValue());
            }
        }
        return out;
    }

    /** Le righe di /prisma alts: gli altri account dagli stessi indirizzi, i bannati in rosso. Null se mai visto. */
    public List<String> lines(String name) {
        boolean[] known = {false};
        Map<UUID, Seen> others = others(idsOf(name), known);
        if (!known[0]) return null;
        List<String> out = new ArrayList<>();
        for (Map.Entry<UUID, Seen> a : others.entrySet()) {
            String other = a.getValue().name();
            boolean banned = plugin.getStaff() != null && plugin.getStaff().getPunishments().activeBan(other) != null;
            boolean online = Bukkit.getPlayer(a.getKey()) != null;
            out.add((banned ? "&c\u25cf " : online ? "&a\u25cf " : "&7\u25cf ") + (banned ? "&c" : "&f") + other
                    + (banned ? Lang.t(" &c(bannato)", " &c(banned)") : "")
                    + Lang.t(" &8visto il ", " &8seen ") + DATE.format(Instant.ofEpochMilli(a.getValue().seen())));
        }
        return out;
    }

    /** Riassunto per /prisma info, o null se nessun altro account condivide l'indirizzo. */
    public String describe(UUID uuid) {
        Map<UUID, Seen> others = others(List.of(uuid), new boolean[1]);
        if (others.isEmpty()) return null;
        int banned = 0;
        for (Seen s : others.values()) {
            if (plugin.getStaff() != null && plugin.getStaff().getPunishments().activeBan(s.name()) != null) banned++;
        }
        return "&f" + others.size() + (banned > 0 ? " &c(" + banned + Lang.t(" bannati)", " banned)") : "");
    }

    /** Cancella le impronte di quel nome; restituisce quante, o -1 se il nome non e' mai stato visto. */
    public int forget(String name) {
        List<UUID> ids = new ArrayList<>();
        for (Map<UUID, Seen> accounts : prints.values()) {
            for (Map.Entry<UUID, Seen> a : accounts.entrySet()) {
                if (a.getValue().name().equalsIgnoreCase(name) && !ids.contains(a.getKey())) ids.add(a.getKey());
            }
        }
        if (ids.isEmpty()) return -1;
        int removed = 0;
        for (Iterator<Map<UUID, Seen>> it = prints.values().iterator(); it.hasNext(); ) {
            Map<UUID, Seen> accounts = it.next();
            if (accounts.keySet().removeAll(ids)) removed++;
            if (accounts.isEmpty()) it.remove();
        }
        dirty = true;
        save(true);
        return removed;
    }
}
