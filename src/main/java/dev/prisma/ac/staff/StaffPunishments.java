/*
 * Stores punishment reasons and a per-player punishment history, and carries out bans, kicks,
 * warnings and unbans. load() reads punishments.yml (reasons, messages, external-command settings)
 * and punishment-history.yml. A file that fails to parse is copied aside and flagged read-only, so
 * later saves skip it. apply() chooses kick, warn or ban from the reason's type, and a ban's
 * length depends on how many unrevoked entries for that reason the history already holds. Each
 * action runs either a configured console command through dispatch() or the server's name ban list
 * and kickPlayer, then writes to the history, the punishment log and Audit, and notifies staff.
 */
package dev.prisma.ac.staff;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.log.DataFiles;
import dev.prisma.ac.util.ConsoleCommands;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Motivi di punizione, storico progressivo, ban con scadenza, kick, avvisi, sban. */
public final class StaffPunishments {

    /**
     * Timestamp format for the line that record() appends to the punishment log.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Una punizione nello storico di un player. */
    public record Entry(long when, String staff, String type, String duration,
                        String reasonId, String reason, boolean revoked) {}

    private final PrismaPlugin plugin;
    private final File file;
    private final File historyFile;
    /**
     * Holds reasons, messages, public-broadcast and external-commands; load() replaces it. Until
     * load() runs it is empty, so message() returns "" and no external command is enabled.
     */
    private YamlConfiguration yml = new YamlConfiguration();
    /**
     * Layout: players.<key>.name, players.<key>.entries (a list of maps), and _names.<nameKey>
     * mapping a lowercased name to a UUID string.
     */
    private YamlConfiguration history = new YamlConfiguration();
    /**
     * Keyed by lowercased id; insertion order is kept, so getReasons() and saveReasons() follow
     * the order of the file.
     */
    private final Map<String, PunishReason> reasons = new LinkedHashMap<>();

    /** Vero se al caricamento il file dei motivi era rotto: non viene riscritto. */
    private boolean reasonsReadOnly;

    /**
     * Same rule as reasonsReadOnly, for the history file; it is reset to false when that file does
     * not exist.
     */
    private boolean historyReadOnly;

    /**
     * Only resolves the two file locations through DataFiles.pick; nothing is read until load() is
     * called.
     */
    public StaffPunishments(PrismaPlugin plugin) {
        this.plugin = plugin;
        this.file = DataFiles.pick(plugin.getDataFolder(), "punishments.yml");
        this.historyFile = DataFiles.pick(plugin.getDataFolder(), "punishment-history.yml");
    }

    public void load() {
        // The bundled copy is written only when the file is missing, so a file the admin edited is
        // never replaced.
        if (!file.exists()) plugin.saveResource("punishments.yml", false);
        YamlConfiguration loaded = loadSafely(file, DataFiles.Kind.REASONS);
        reasonsReadOnly = loaded == null;              // rotto → non si riscrive
        yml = loaded != null ? loaded : new YamlConfiguration();
        InputStream def = plugin.getResource("punishments.yml");
        // Keys absent from the file are read from the bundled punishments.yml, so message() and
        // the setting getters still return values for keys the admin never wrote.
        if (def != null) yml.setDefaults(YamlConfiguration.loadConfiguration(
                new InputStreamReader(def, StandardCharsets.UTF_8)));

        reasons.clear();
        ConfigurationSection sec = yml.getConfigurationSection("reasons");
        if (sec != null) {
            // Ids are lowercased at the next step, so two keys that differ only in case end up
            // under one id, and the later key wins at put.
            for (String id : sec.getKeys(false)) {
                ConfigurationSection m = sec.getConfigurationSection(id);
                if (m == null) continue;
                // Fallbacks: name defaults to the key, reason defaults to name, type to "BAN",
                // durations to "" and icon to "PAPER".
                PunishReason r = new PunishReason(id.toLowerCase(Locale.ROOT),
                        m.getString("name", id),
                        PunishReason.Type.parse(m.getString("type", "BAN")),
                        m.getString("durations", ""),
                        m.getString("reason", m.getString("name", id)),
                        m.getString("icon", "PAPER"));
                // A reason with bad durations is still loaded. The warning shows its key and the
                // raw durations text.
                if (r.hasInvalidDurations())
                    plugin.getLogger().warning(file.getName() + Lang.t(": il motivo '", ": the reason '") + id
                            + Lang.t("' ha durate non valide (", "' has invalid durations (")
                            + m.getString("durations", "") + Lang.t("): uso 7d, 30d, perm finche' non le correggi.", "): using 7d, 30d, perm until you fix them."));
                reasons.put(r.getId(), r);
            }
        }

        // Without a history file the history starts empty and stays writable, so the first
        // punishment creates the file.
        if (historyFile.exists()) {
            YamlConfiguration h = loadSafely(historyFile, DataFiles.Kind.HISTORY);
            historyReadOnly = h == null;               // rotto → non si riscrive
            history = h != null ? h : new YamlConfiguration();
        } else {
            historyReadOnly = false;
            history = new YamlConfiguration();
        }
    }

    /**
     * Carica un file; se il YAML e' rotto ne salva una copia ".broken-..." e restituisce null,
     * cosi' il file non viene riscritto.
     */
    private YamlConfiguration loadSafely(File source, DataFiles.Kind kind) {
        try {
            // Any exception from the parser counts as a broken file, not only I/O errors.
            return DataYaml.load(source, kind);
        } catch (Exception error) {
            // The millisecond suffix gives each failed load its own backup name, so repeated
            // reloads of a broken file do not collide.
            File copy = new File(source.getParentFile(), source.getName() + ".broken-" + System.currentTimeMillis());
            // If the backup copy fails, null is still returned, so the file is still flagged
            // read-only even without a copy.
            try { Files.copy(source.toPath(), copy.toPath()); }
            catch (IOException ignored) { }
            plugin.getLogger().severe(Lang.t("Non riesco a leggere ", "Cannot read ") + source.getName() + ": "
                    + error.getMessage());
            plugin.getLogger().severe(Lang.t("Il file NON verra' riscritto finche' non lo correggi (copia: ", "The file will NOT be rewritten until you fix it (copy: ") + copy.getName() + Lang.t("). Poi /prisma reload.", "). Then /prisma reload."));
            return null;
        }
    }

    /**
     * Clears the whole reasons section and rebuilds it from the map, so deleted reasons vanish
     * from the file and every key is written lowercased. Writing goes through saveFile(), so
     * nothing is written while reasonsReadOnly is set.
     */
    public void saveReasons() {
        yml.set("reasons", null);
        for (PunishReason r : reasons.values()) {
            String p = "reasons." + r.getId();
            yml.set(p + ".name", r.getName());
            yml.set(p + ".type", r.getType().name());
            yml.set(p + ".durations", r.getDurationsText());
            yml.set(p + ".reason", r.getReason());
            yml.set(p + ".icon", r.getIcon());
        }
        saveFile();
    }

    /** Salva le modifiche ai messaggi/comandi esterni (i motivi hanno già saveReasons). */
    public void saveFile() {
        // Every setter below saves through here. While the flag is set, changes to messages and
        // external commands stay in memory only until the next load().
        if (reasonsReadOnly) {
            // il file era rotto al caricamento: riscriverlo perderebbe i motivi di punizione
            plugin.getLogger().warning(file.getName() + Lang.t(" non salvato: al caricamento era rotto (vedi sopra).", " not saved: it was broken when loaded (see above)."));
            return;
        }
        try {
            // Writes the whole configuration: reasons, messages and external-command settings
            // together.
            yml.save(file);
        } catch (IOException ex) {
            plugin.getLogger().warning(Lang.t("Non riesco a salvare ", "Cannot save ") + file.getName() + ": " + ex.getMessage());
        }
    }

    private void saveHistory() {
        // Set when the history failed to parse at load. Skipping the save keeps the broken file on
        // disk instead of overwriting it with the partial in-memory history.
        if (historyReadOnly) {
            plugin.getLogger().warning(historyFile.getName() + Lang.t(" non salvato: al caricamento era rotto (vedi sopra).", " not saved: it was broken when loaded (see above)."));
            return;
        }
        try {
            history.save(historyFile);
        } catch (IOException ex) {
            plugin.getLogger().warning(Lang.t("Non riesco a salvare ", "Cannot save ") + historyFile.getName() + ": " + ex.getMessage());
        }
    }

    // --- motivi -----------------------------------------------------------

    public Collection<PunishReason> getReasons() { return Collections.unmodifiableCollection(reasons.values()); }

    /**
     * The id matching rules belong to PunishReason.find.
     */
    public PunishReason getReason(String id) { return PunishReason.find(reasons, id); }

    public PunishReason createReason(String name) {
        // Builds the id from the name. Example: "Kill Aura!" becomes "kill aura!", then
        // "kill-aura-", then "kill-aura". A name with no letters or digits, such as "!!!", ends as
        // "" and falls back to "reason".
        String base = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", "");
        if (base.isEmpty()) base = "reason";
        String id = base;
        int i = 2;
        // id gia' usati o riservati: si aggiunge un numero progressivo
        while (reasons.containsKey(id) || id.equals("custom") || id.equals("personalizzato") || id.equals("unban")) id = base + "-" + i++;
        // A new reason starts as a BAN with the steps 7d, 30d and perm, and is saved immediately.
        PunishReason r = new PunishReason(id, name, PunishReason.Type.BAN, "7d, 30d, perm", name, "PAPER");
        reasons.put(id, r);
        saveReasons();
        return r;
    }

    /**
     * The id must match the lowercased map key exactly. History entries that carry the id are
     * kept, and nothing is saved when no reason was removed.
     */
    public void deleteReason(String id) { if (reasons.remove(id) != null) saveReasons(); }

    // --- messaggi ---------------------------------------------------------

    public String message(String key) { String v = yml.getString("messages." + key); return v == null ? "" : v; }

    /**
     * Each setter rewrites the whole file at once, so a burst of edits means one save per edit.
     */
    public void setMessage(String key, String value) { yml.set("messages." + key, value); saveFile(); }

    public boolean isPublicBroadcast() { return yml.getBoolean("public-broadcast"); }
    public void setPublicBroadcast(boolean value) { yml.set("public-broadcast", value); saveFile(); }

    /**
     * Usa il comando esterno solo se e' attivo e il nome si puo' mettere in un comando della
     * console; altrimenti resta il metodo interno (ban list di Minecraft, kick).
     */
    private boolean useExternal(String nick) {
        // External commands are used only when enabled and when ConsoleCommands.safeName accepts
        // the name; otherwise the caller falls back to the ban list and kickPlayer.
        if (!isExternalCommands()) return false;
        if (ConsoleCommands.safeName(nick)) return true;
        plugin.getLogger().warning(Lang.t("[sicurezza] il nome \"", "[security] the name \"") + ConsoleCommands.printable(nick)
                + Lang.t("\" non si puo' mettere in un comando della console: uso il metodo interno (ban list di Minecraft, kick) al posto del", "\" cannot be put in a console command: using the built-in method (Minecraft ban list, kick) instead of the")
                + Lang.t(" comando esterno.", " external command."));
        return false;
    }

    public boolean isExternalCommands() { return yml.getBoolean("external-commands.enabled"); }
    public void setExternalCommands(boolean value) { yml.set("external-commands.enabled", value); saveFile(); }

    public String externalCommand(String kind) { String v = yml.getString("external-commands." + kind); return v == null ? "" : v; }
    public void setExternalCommand(String kind, String value) { yml.set("external-commands." + kind, value); saveFile(); }

    // --- storico ----------------------------------------------------------

    /** Quante volte il motivo è stato applicato a questo player (per la scadenza progressiva). */
    public int countFor(String target, String reasonId) {
        // Revoked entries are skipped, so a ban that was lifted does not push the next one up a
        // step. Entries of any type count when their reasonId matches, ignoring case.
        int n = 0;
        for (Entry e : history(target)) if (!e.revoked() && reasonId.equalsIgnoreCase(e.reasonId())) n++;
        return n;
    }

    /** Durata (ms) del prossimo ban per quel motivo e player. */
    public long nextDuration(String target, PunishReason reason) {
        // The count is how many times the reason has already been applied. Example: two earlier
        // unrevoked uses give durationFor(2); PunishReason maps that index to a length.
        return reason.durationFor(countFor(target, reason.getId()));
    }

    // --- azioni -----------------------------------------------------------

    /** Esegue la punizione secondo il tipo del motivo. Restituisce errore o null. */
    public String apply(String target, PunishReason reason, String staff) {
        // Every type other than KICK and WARNING is handled as a ban. The result is null on
        // success or an error text for the staff member.
        return switch (reason.getType()) {
            case KICK -> kick(target, reason.getReason(), staff, reason.getId());
            case WARNING -> warn(target, reason.getReason(), staff, reason.getId());
            default -> ban(target, reason.getReason(), nextDuration(target, reason), staff, reason.getId());
        };
    }

    /** @param duration ms, 0 = permanente */
    public String ban(String target, String reason, long duration, String staff, String reasonId) {
        // Exact-name lookup. An offline target is banned under the name as typed.
        Player online = Bukkit.getPlayerExact(target);
        String nick = online != null ? online.getName() : target;
        // The immunity check needs a Player, so only an online target can be recognised as immune.
        String immune = immune(online, staff);
        if (immune != null) return immune;
        String human = Text.formatDuration(duration);
        // 0 means permanent and becomes a null expiration on the ban list. Example: duration
        // 86_400_000 gives now plus one day.
        long until = duration > 0 ? System.currentTimeMillis() + duration : 0;

        if (useExternal(nick)) {
            // The tempban template is used when the duration is positive, the ban template when it
            // is 0.
            String cmd = duration > 0 ? externalCommand("tempban") : externalCommand("ban");
            String err = dispatch(cmd, nick, reason, duration);
            if (err != null) return err;
        } else {
            // The source field records the staff member as "PrismaAC:" plus their name.
            BanEntry<?> entry = Bukkit.getBanList(BanList.Type.NAME)
                    .addBan(nick, reason, until > 0 ? new Date(until) : null, "PrismaAC:" + staff);
            // A null entry from addBan is reported as an unknown player, and nothing is recorded.
            if (entry == null) return Lang.t("Giocatore sconosciuto: ", "Unknown player: ") + nick + Lang.t(" non e' mai entrato nel server.", " has never joined the server.");
            // The kick comes after the ban so the player sees the ban screen with its expiry.
            if (online != null) online.kickPlayer(banScreen(reason, human, until, staff));
        }
        // Reached only on success. Every failure above has already returned, so a failed command
        // leaves no history, log or notification.
        markPunished(nick);
        // knownUuid may return null for a name never seen online; the tools hook gets that null as
        // it is.
        if (plugin.getTools() != null)
            plugin.getTools().onPunish(online != null ? online.getUniqueId() : knownUuid(nick), nick,
                    reason + " (" + human + ")", staff, true);
        if (plugin.getStaff() != null)
            plugin.getStaff().getBanwave().bannedElsewhere(
                    online != null ? online.getUniqueId() : knownUuid(nick), nick, duration);
        record(nick, staff, PunishReason.Type.BAN, human, reasonId, reason);
        announce(nick, staff, PunishReason.Type.BAN, reason, human);
        return null;
    }

    /**
     * Kicks need the player online, because the target must be resolved to a Player.
     */
    public String kick(String target, String reason, String staff, String reasonId) {
        Player online = Bukkit.getPlayerExact(target);
        if (online == null) return target + Lang.t(" non e' online.", " is not online.");
        String immune = immune(online, staff);
        if (immune != null) return immune;
        if (useExternal(online.getName())) {
            String err = dispatch(externalCommand("kick"), online.getName(), reason, 0);
            if (err != null) return err;
        } else {
            // In the kick-screen message, "|" becomes a line break.
            online.kickPlayer(Text.color(message("kick-screen")
                    .replace("%reason%", reason).replace("%staff%", staff).replace("|", "\n")));
        }
        markPunished(online.getName());
        if (plugin.getTools() != null)
            plugin.getTools().onPunish(online.getUniqueId(), online.getName(), reason, staff, false);
        record(online.getName(), staff, PunishReason.Type.KICK, "-", reasonId, reason);
        announce(online.getName(), staff, PunishReason.Type.KICK, reason, "-");
        return null;
    }

    public String warn(String target, String reason, String staff, String reasonId) {
        Player online = Bukkit.getPlayerExact(target);
        if (online == null) return target + Lang.t(" non e' online: l'avviso deve leggerlo.", " is not online: they have to read the warning.");
        // A warning is only shown to the player. It sets no lastPunished mark and goes through
        // notifyStaff instead of announce, so it never reaches the public broadcast.
        online.sendMessage(Text.color(message("warning")
                .replace("%reason%", reason).replace("%staff%", staff)));
        try {
            // Title times are ticks: 10 to fade in, 80 to stay, 20 to fade out. Any failure is
            // swallowed so the record below still happens.
            online.sendTitle(Text.color(Lang.t("&c&lAVVISO", "&c&lWARNING")), Text.color("&f" + reason), 10, 80, 20);
        } catch (Throwable ignored) { }
        record(online.getName(), staff, PunishReason.Type.WARNING, "-", reasonId, reason);
        notifyStaff(online.getName(), staff, PunishReason.Type.WARNING, reason, "-");
        return null;
    }

    /** Toglie il ban del player (comando esterno o ban list di Minecraft). */
    public String unban(String target, String staff) {
        // The target is used as typed; it is not resolved to an online player's exact name.
        if (useExternal(target)) {
            String err = dispatch(externalCommand("unban"), target, "", 0);
            if (err != null) return err;
        } else {
            BanEntry<?> entry = activeBan(target);
            if (entry == null) return target + Lang.t(" non risulta bannato.", " does not appear to be banned.");
            // Pardons by the name stored on the entry, which can differ in case from the typed
            // target.
            Bukkit.getBanList(BanList.Type.NAME).pardon(entry.getTarget());
        }
        // lo storico segna il ban come tolto: altrimenti la scadenza progressiva lo conta ancora
        revokeLastBan(target);
        // A null type is stored as "UNBAN" with reasonId "unban". This record also saves the
        // history, which persists the revoke made by revokeLastBan.
        record(target, staff, null, "-", "unban", Lang.t("Ban tolto", "Ban lifted"));
        String msg = "&8[&bPrisma&8] &f" + target + Lang.t(" &asbannato da &f", " &aunbanned by &f") + staff;
        for (Player pl : Bukkit.getOnlinePlayers()) if (pl.hasPermission("prisma.punish")) pl.sendMessage(Text.color(msg));
        plugin.getLogger().info(target + Lang.t(" sbannato da ", " unbanned by ") + staff);
        plugin.getStaff().getDiscord().unban(target, staff);
        return null;
    }

    /**
     * Returns the first ban entry whose name matches ignoring case and that is permanent or not
     * yet expired; expired entries are skipped.
     */
    public BanEntry<?> activeBan(String target) {
        long now = System.currentTimeMillis();
        for (BanEntry<?> entry : Bukkit.getBanList(BanList.Type.NAME).getBanEntries()) {
            String ban = entry.getTarget();
            if (ban == null || !ban.equalsIgnoreCase(target)) continue;
            Date exp = entry.getExpiration();
            if (exp == null || exp.getTime() > now) return entry;
        }
        return null;
    }

    /** Schermata che vede il player bannato: motivo + appello. */
    public String banScreen(String reason, String duration, long until, String staff) {
        // Example: ban-screen "Banned|%reason%" with an appeal text gives
        // "Banned|<reason>||<appeal>". Each "|" becomes a line break, so a blank line separates
        // the appeal.
        String text = message("ban-screen")
                .replace("%reason%", reason).replace("%duration%", duration)
                .replace("%expires%", until > 0 ? Text.formatDate(until) : Lang.t("mai", "never"))
                .replace("%staff%", staff);
        String appeal = message("appeal");
        if (appeal != null && !appeal.isBlank()) text += "||" + appeal;
        return Text.color(text.replace("|", "\n"));
    }

    /**
     * Going through key() means an online target's name-to-UUID index is updated, in memory only.
     */
    public List<Entry> history(String target) {
        List<Entry> list = new ArrayList<>();
        for (Map<?, ?> m : history.getMapList("players." + key(target) + ".entries")) {
            Object when = m.get("when");
            // A missing or non-numeric "when" becomes 0. A missing field becomes the string "null"
            // through String.valueOf.
            list.add(new Entry(when instanceof Number n ? n.longValue() : 0,
                    String.valueOf(m.get("staff")), String.valueOf(m.get("type")), String.valueOf(m.get("duration")),
                    String.valueOf(m.get("reasonId")), String.valueOf(m.get("reason")), Boolean.TRUE.equals(m.get("revoked"))));
        }
        return list;
    }

    private void record(String target, String staff, PunishReason.Type type, String duration,
                        String reasonId, String reason) {
        String path = "players." + key(target);
        // Appends to a new list built from the stored one and writes it back whole. The stored
        // name is overwritten with the latest spelling.
        List<Map<?, ?>> list = new ArrayList<>(history.getMapList(path + ".entries"));
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("when", System.currentTimeMillis());
        e.put("staff", staff);
        e.put("type", type == null ? "UNBAN" : type.name());
        e.put("duration", duration);
        e.put("reasonId", reasonId == null ? "custom" : reasonId);
        e.put("reason", reason);
        list.add(e);
        history.set(path + ".name", target);
        history.set(path + ".entries", list);
        // Saving here also persists any index or revoke changes made in memory beforehand.
        saveHistory();
        // copia anche nel log delle punizioni
        plugin.getPunishments().log(LocalDateTime.now().format(STAMP) + " | " + target + " | "
                + (type == null ? "UNBAN" : type.name()) + " " + duration + " | " + reason + " | staff=" + staff);
        // Audit action names: no type means "unban", and every type other than KICK and WARNING
        // means "ban".
        String action = type == null ? "unban"
                : type == PunishReason.Type.KICK ? "kick" : type == PunishReason.Type.WARNING ? "warn" : "ban";
        // Audit detail is "duration: reason" for bans, empty for unbans, and the reason alone
        // otherwise.
        Audit.log(staff, action, target, type == PunishReason.Type.BAN ? duration + ": " + reason
                : type == null ? "" : reason);
    }

    /**
     * Marks only the newest unrevoked BAN entry. It does not save; the record() call that follows
     * in unban() writes it out.
     */
    private void revokeLastBan(String target) {
        String path = "players." + key(target) + ".entries";
        List<Map<?, ?>> list = new ArrayList<>(history.getMapList(path));
        for (int i = list.size() - 1; i >= 0; i--) {
            Map<?, ?> m = list.get(i);
            if (!"BAN".equals(String.valueOf(m.get("type"))) || Boolean.TRUE.equals(m.get("revoked"))) continue;
            // The entry is copied into a new map because getMapList yields Map<?, ?>, which cannot
            // take a put.
            Map<Object, Object> v = new LinkedHashMap<>(m);
            v.put("revoked", true);
            list.set(i, v);
            history.set(path, list);
            return;
        }
    }

    /**
     * Chiave dello storico: l'UUID se il player e' online o gia' noto, altrimenti "name-" + nome.
     * Per i player online aggiorna anche l'indice nome -> UUID.
     */
    private String key(String target) {
        // An online player is keyed by UUID. The _names index is set in memory and written by the
        // next history save.
        Player online = Bukkit.getPlayerExact(target);
        if (online != null) {
            remember(online.getName(), online.getUniqueId());
            history.set("_names." + nameKey(online.getName()), online.getUniqueId().toString());
            return online.getUniqueId().toString();
        }
        String uuid = history.getString("_names." + nameKey(target));
        // Example: offline "Steve.X" with no index entry is keyed "name-steve_x".
        return uuid != null ? uuid : "name-" + nameKey(target);
    }

    /** L'UUID noto di un player, anche se oggi e' offline. */
    public UUID knownUuid(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online.getUniqueId();
        String uuid = history.getString("_names." + nameKey(name));
        if (uuid == null) return null;
        // A malformed UUID string in the index gives null rather than an exception.
        try { return UUID.fromString(uuid); } catch (IllegalArgumentException e) { return null; }
    }

    /** Ricorda che quel nome appartiene a quell'UUID (per reggere ai cambi di nome). */
    public void remember(String name, UUID uuid) {
        String nameKey = nameKey(name);
        String id = uuid.toString();
        String known = history.getString("_names." + nameKey);
        // An already-known mapping returns without writing anything.
        if (id.equals(known)) return;
        // nessun salvataggio per chi non ha storico: altrimenti ogni login riscriverebbe il file
        boolean hasHistory = history.isSet("players." + id);
        boolean hasOrphan = history.isSet("players.name-" + nameKey);
        // A name with no index entry and no history is not stored, so a plain login writes
        // nothing.
        if (known == null && !hasHistory && !hasOrphan) return;
        history.set("_names." + nameKey, id);
        // chi era stato punito per nome prima di essere visto online riceve il suo storico
        String orphan = "players.name-" + nameKey;
        // Entries recorded under the name are appended after the UUID's own entries, so the merged
        // list is not in time order.
        List<Map<?, ?>> pending = history.getMapList(orphan + ".entries");
        if (!pending.isEmpty()) {
            List<Map<?, ?>> merged = new ArrayList<>(history.getMapList("players." + id + ".entries"));
            merged.addAll(pending);
            history.set("players." + id + ".entries", merged);
            history.set(orphan, null);
        }
        // The display name is stored only when entries exist under the UUID or the name.
        if (hasHistory || hasOrphan) history.set("players." + id + ".name", name);
        saveHistory();
    }

    private static String nameKey(String name) {
        // "." is the Bukkit configuration path separator, so it is replaced; lowercasing makes
        // lookups ignore case. Example: "Steve.X" becomes "steve_x".
        return name.toLowerCase(Locale.ROOT).replace('.', '_');
    }

    /** Messaggio di rifiuto se il player e' protetto (prisma.immune). */
    private String immune(Player target, String staff) {
        if (target != null && target.hasPermission("prisma.immune"))
            return target.getName() + Lang.t(" e' protetto (prisma.immune): non puo' essere punito.", " is protected (prisma.immune): cannot be punished.");
        return null;
    }

    /**
     * Lowercased name mapped to the millisecond time of the last ban or kick.
     */
    private final Map<String, Long> lastPunished = new ConcurrentHashMap<>();

    /** Il player e' stato punito da meno di questi millisecondi? */
    public boolean punishedRecently(String name, long ms) {
        // Example: marked 30 000 ms ago with ms = 60 000 gives true; with ms = 20 000 it gives
        // false.
        Long at = lastPunished.get(name.toLowerCase(Locale.ROOT));
        return at != null && System.currentTimeMillis() - at < ms;
    }

    private void markPunished(String name) {
        long now = System.currentTimeMillis();
        lastPunished.put(name.toLowerCase(Locale.ROOT), now);
        // Sweeping starts only above 500 names and removes marks older than 60 s. A query with a
        // window over 60 s can therefore miss a mark after a sweep.
        if (lastPunished.size() > 500)
            lastPunished.values().removeIf(t -> now - t > 60_000); // spazza le voci scadute
    }

    // --- comandi ----------------------------------------------------------

    /**
     * Se l'etichetta senza namespace e' anche un comando di PrismaAC, la riga viene girata al
     * comando omonimo di un altro plugin attivo (plugin:etichetta), altrimenti a minecraft:etichetta.
     */
    private String notOurs(String cmd) {
        // Example: "ban Steve x" where "ban" is also a PrismaAC label becomes "<plugin>:ban Steve
        // x" for the first other enabled plugin that owns that command, or "minecraft:ban Steve
        // x". A line already carrying a namespace is returned unchanged.
        String[] parts = cmd.split(" ", 2);
        String root = parts[0].toLowerCase(Locale.ROOT);
        if (root.contains(":")) return cmd;
        if (!StaffCommandLabels.isOurs(root, plugin)) return cmd; // libero
        String rest = parts.length > 1 ? " " + parts[1] : "";
        for (Plugin owner : Bukkit.getPluginManager().getPlugins()) {
            // si salta PrismaAC stesso, altrimenti il comando richiamerebbe se stesso
            if (owner == plugin || !owner.isEnabled()) continue;
            // The plugin name is lowercased with spaces turned into underscores to form the
            // command namespace.
            String prefixed = owner.getName().toLowerCase(Locale.ROOT).replace(' ', '_') + ":" + root;
            PluginCommand theirs = Bukkit.getPluginCommand(prefixed);
            // The command must belong to that same plugin, so an alias registered by another
            // plugin under that prefix is not chosen.
            if (theirs != null && theirs.getPlugin() == owner) return prefixed + rest;
        }
        return "minecraft:" + root + rest;
    }

    /**
     * Set only for the duration of dispatchCommand. A punishment reached again from inside the
     * external command hits this flag and is refused instead of looping.
     */
    private boolean dispatching; // vero mentre si esegue un comando di punizione

    private String dispatch(String template, String nick, String reason, long duration) {
        if (template == null || template.isBlank())
            return Lang.t("Nessun comando impostato per questa azione (Punizioni -> comandi esterni).", "No command set for this action (Punishments -> external commands).");
        // il comando esterno ha richiamato PrismaAC: si evita il ciclo
        if (dispatching)
            return Lang.t("Il comando esterno richiama PrismaAC: scegli il comando dell'altro plugin", "The external command calls PrismaAC again: choose the other plugin's command")
                    + Lang.t(" (es. litebans:ban) in Punizioni -> comandi esterni.", " (e.g. litebans:ban) in Punishments -> external commands.");
        // Null means ConsoleCommands.withPlayer refused the name; the command then does not run.
        String safe = ConsoleCommands.withPlayer(template, nick, plugin.getLogger(),
                Lang.t("comando esterno", "external command"));
        if (safe == null)
            // il nome non si puo' inserire in sicurezza: il comando non si esegue
            return Lang.t("Il nome '", "The name '") + nick + Lang.t("' non si puo' mettere in un comando della console (es. @a = tutti):", "' cannot be put in a console command (e.g. @a = everyone):") + Lang.t(" comando non eseguito.", " command not run.");
        // %reason% and %duration% are filled in after the player name is inserted;
        // Text.shortDuration gives the duration text.
        String cmd = safe
                .replace("%reason%", reason)
                .replace("%duration%", Text.shortDuration(duration));
        // dispatchCommand takes the line without its leading slash.
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        cmd = notOurs(cmd);
        dispatching = true;
        boolean executed;
        // Runs as the console. A RuntimeException counts as a failed command, and the finally
        // block always clears the reentry flag.
        try { executed = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd); }
        catch (RuntimeException ex) { executed = false; }
        finally { dispatching = false; }
        // false = comando sconosciuto o fallito: non si registra nulla
        if (!executed)
            return Lang.t("Il comando '/", "The command '/") + cmd + Lang.t("' non e' andato a buon fine: il plugin di ban e' installato?", "' failed: is the ban plugin installed?")
                    + Lang.t(" Nulla e' stato registrato.", " Nothing was recorded.");
        return null;
    }

    private void announce(String nick, String staff, PunishReason.Type type, String reason, String duration) {
        // Staff are always notified; everyone online gets the public message only when
        // public-broadcast is on.
        notifyStaff(nick, staff, type, reason, duration);
        if (isPublicBroadcast()) {
            String msg = message("public")
                    .replace("%player%", nick).replace("%reason%", reason).replace("%duration%", duration);
            for (Player pl : Bukkit.getOnlinePlayers()) pl.sendMessage(Text.color(msg));
        }
    }

    private void notifyStaff(String nick, String staff, PunishReason.Type type, String reason, String duration) {
        // type.label() is called here, so callers pass a non-null type; unban() sends its own
        // notice instead.
        plugin.getStaff().getDiscord().punishment(nick, staff, type.label(), reason, duration);
        String msg = message("staff")
                .replace("%player%", nick).replace("%staff%", staff)
                .replace("%type%", type.label()).replace("%reason%", reason).replace("%duration%", duration);
        for (Player pl : Bukkit.getOnlinePlayers()) if (pl.hasPermission("prisma.punish")) pl.sendMessage(Text.color(msg));
        // Color codes are applied and then stripped, so the console line has none.
        plugin.getLogger().info(ChatColor.stripColor(Text.color(msg)));
    }
}
