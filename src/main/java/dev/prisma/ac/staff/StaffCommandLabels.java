package dev.prisma.ac.staff;

import dev.prisma.ac.gui.Lang;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registra alias puri (/ban, /kick, /freeze, ...) per i comandi staff di
 * PrismaAC (/pban /punban /pkick /pfreeze /pvanish /pstaffchat), sia come
 * label puro sia come prismaac:label. In modalita' auto un label gia'
 * reclamato da un altro plugin viene lasciato a lui.
 */
public final class StaffCommandLabels {

    /** Le tre politiche della sezione staffCommands del config. */
    public enum Mode { AUTO, ALWAYS, NEVER }

    /** Namespace del server di base: i loro comandi non contano come avversari. */
    private static final Set<String> SERVER = Set.of("minecraft", "bukkit", "spigot", "paper");

    /** Namespace con cui PrismaAC registra i suoi alias. */
    private static final String PREFIX = "prismaac";

    /** Comandi: {comando base, chiave in staffCommands, label...}. */
    static final String[][] COMMANDS = {
            {"pban", "ban", "ban", "punish"},
            {"punban", "unban", "unban"},
            {"pkick", "kick", "kick"},
            {"pfreeze", "freeze", "freeze", "ss"},
            {"pvanish", "vanish", "vanish"},
            {"pstaffchat", "staffchat", "sc", "staffchat", "schat"}
    };

    /** Label che abbiamo registrato davvero. */
    private static final Set<String> OWNED = ConcurrentHashMap.newKeySet();

    private final JavaPlugin plugin;
    /** label -> cio' che c'era prima nella mappa. */
    private final Map<String, Command> replaced = new HashMap<>();
    /** label -> il nostro alias, per ripulirli al disable. */
    private final Map<String, Alias> registered = new HashMap<>();
    /**
     * This becomes true after the first apply; later applies also push refreshed command trees to
     * online players.
     */
    private boolean applied;

    public StaffCommandLabels(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Label con cui scrivere il comando: il primo alias registrato davvero,
     * altrimenti il comando base.
     */
    public static String label(String command) {
        // Index 0 is the base command, 1 the config key, and aliases start at 2. The first owned
        // alias wins, so for pfreeze "freeze" beats "ss". The base name is returned when none is
        // owned, for example after disable.
        for (String[] c : COMMANDS) {
            if (c[0].equals(command)) {
                for (int i = 2; i < c.length; i++) {
                    if (OWNED.contains(c[i])) {
                        return c[i];
                    }
                }
            }
        }
        return command;
    }

    /**
     * Riscrive una riga di comando sul comando base se il label e' uno dei
     * nostri alias ma non e' registrato da noi, sennò la lascia intatta.
     */
    public static String toOurs(String line) {
        return toOurs(line, OWNED);
    }

    /** Come {@link #toOurs(String)}, contro una lista di label arbitraria. */
    public static String toOurs(String line, Set<String> owned) {
        // A null line, or a line without a leading slash, is returned unchanged.
        if (line == null || !line.startsWith("/")) {
            return line;
        }
        int space = line.indexOf(' ');
        // Only the label is lowercased; the arguments keep their case. "/Kick Steve x" with kick
        // not owned becomes "/pkick Steve x".
        String label = (space < 0 ? line.substring(1) : line.substring(1, space)).toLowerCase(Locale.ROOT);
        String base = commandOf(label);
        if (base == null || owned.contains(label)) {
            return line;
        }
        return "/" + base + (space < 0 ? "" : line.substring(space));
    }

    /** Il comando base a cui appartiene questo label. */
    static String commandOf(String label) {
        for (String[] c : COMMANDS) {
            // The scan starts at 2 because index 1 is a config key, not a label; "staffchat" still
            // matches through its label entry.
            for (int i = 2; i < c.length; i++) {
                if (c[i].equals(label)) {
                    return c[0];
                }
            }
        }
        return null;
    }

    /** Traduce un valore del config nella sua politica. */
    public static Mode mode(String value) {
        // Null means auto. Case and surrounding spaces are ignored, and any unrecognised value, a
        // typo included, falls back to auto.
        String v = value == null ? "auto" : value.trim().toLowerCase(Locale.ROOT);
        switch (v) {
            case "true", "si", "yes", "always", "sempre":
                return Mode.ALWAYS;
            case "false", "no", "never", "mai":
                return Mode.NEVER;
            default:
                return Mode.AUTO;
        }
    }

    /**
     * Il nome del plugin che reclama "label" (non PrismaAC e non il server di
     * base), sia come puro sia come plugin:label; sennò null.
     */
    public static String rival(Map<String, Command> known, String label, Plugin us) {
        Command bare = known.get(label);
        // A bare label whose command belongs to us is not counted as a rival.
        if (bare instanceof PluginIdentifiableCommand && ((PluginIdentifiableCommand) bare).getPlugin() != us) {
            return ((PluginIdentifiableCommand) bare).getPlugin().getName();
        }
        String suffix = ":" + label;
        for (Map.Entry<String, Command> e : known.entrySet()) {
            // A key like "foo:ban" yields the namespace "foo" below.
            String key = e.getKey().toLowerCase(Locale.ROOT);
            if (!key.endsWith(suffix)) {
                continue;
            }
            String prefix = key.substring(0, key.length() - suffix.length());
            // A bare ":ban", our own namespace and the base server namespaces are all skipped.
            if (prefix.isEmpty() || prefix.equals(PREFIX) || SERVER.contains(prefix)) {
                continue;
            }
            // Il plugin che ha davvero registrato il comando, non l'etichetta della mappa.
            Command c = e.getValue();
            if (c instanceof PluginIdentifiableCommand) {
                Plugin owner = ((PluginIdentifiableCommand) c).getPlugin();
                if (owner == us) {
                    continue;
                }
                return owner.getName();
            }
            // When the command cannot name its plugin, the namespace from the key is reported
            // instead.
            return prefix;
        }
        return null;
    }

    /** Applica le preferenze di staffCommands alla mappa dei comandi. */
    public void apply(FileConfiguration config) {
        Map<String, Command> known;
        try {
            // If the map cannot be read, no alias is registered and only the base commands stay
            // reachable.
            known = knownCommands(commandMap());
        } catch (Throwable error) {
            plugin.getLogger().warning(Lang.t("[comandi] mappa dei comandi non leggibile (",
                    "[commands] command map not readable (") + error.getClass().getSimpleName()
                    + Lang.t("): restano /pban /punban /pkick /pfreeze /pvanish /psc.",
                    "): still available: /pban /punban /pkick /pfreeze /pvanish /psc."));
            return;
        }
        // Toglie prima i nostri alias, cosi' le contese si ricontano sulla mappa pulita.
        boolean again = applied;
        // unregister also clears OWNED, so label() returns base names until the loop below re-adds
        // each label.
        unregister(known);
        applied = true;

        List<String> ours = new ArrayList<>();
        List<String> left = new ArrayList<>();
        List<String> off = new ArrayList<>();
        for (String[] c : COMMANDS) {
            PluginCommand base = plugin.getCommand(c[0]);
            if (base == null) {
                // Comando base non registrato: niente alias.
                continue;
            }
            Mode mode = mode(config.getString("staffCommands." + c[1], "auto"));
            for (int i = 2; i < c.length; i++) {
                String label = c[i];
                if (mode == Mode.NEVER) {
                    off.add("/" + label);
                    continue;
                }
                String rival = rival(known, label, plugin);
                // ALWAYS takes the label even when a rival exists; the rival is still looked up so
                // the log can say whom it was taken from.
                if (rival != null && mode == Mode.AUTO) {
                    // In modalita' auto il label resta al plugin avversario.
                    left.add("/" + label + " (" + rival + ")");
                    continue;
                }
                // Registra l'alias sul label puro e sotto prismaac:label.
                Alias alias = new Alias(label, base);
                // The previous holder of the bare label, possibly null, is saved so that
                // unregister can put it back.
                replaced.put(label, known.get(label));
                known.put(label, alias);
                known.put(PREFIX + ":" + label, alias);
                registered.put(label, alias);
                OWNED.add(label);
                ours.add("/" + label + (rival != null
                        ? Lang.t(" (tolto a ", " (taken from ") + rival + ")" : ""));
            }
        }
        sync(again);
        if (!ours.isEmpty()) {
            plugin.getLogger().info(Lang.t("[comandi] di PrismaAC: ", "[commands] owned by PrismaAC: ")
                    + String.join(" ", ours));
        }
        if (!left.isEmpty() || !off.isEmpty()) {
            List<String> all = new ArrayList<>(left);
            all.addAll(off);
            plugin.getLogger().info(Lang.t("[comandi] lasciati agli altri plugin o spenti: ",
                    "[commands] left to other plugins or disabled: ") + String.join(", ", all)
                    + Lang.t(". Quelli di PrismaAC restano su /pban /punban /pkick /pfreeze /pvanish /psc",
                    ". PrismaAC's own stay on /pban /punban /pkick /pfreeze /pvanish /psc")
                    + Lang.t(" (staffCommands nel config).", " (staffCommands in the config)."));
        }
    }

    /** Toglie i nostri alias e ripristina cio' che c'era prima. */
    public void disable() {
        try {
            unregister(knownCommands(commandMap()));
        } catch (Throwable ignored) {
            // Mappa non leggibile: niente da ripulire.
        }
    }

    private void unregister(Map<String, Command> known) {
        for (Map.Entry<String, Alias> e : registered.entrySet()) {
            String label = e.getKey();
            Alias alias = e.getValue();
            // The old command is restored only if the map still holds our alias; an entry that
            // another plugin put there meanwhile is left alone.
            if (known.get(label) == alias) {
                Command before = replaced.get(label);
                if (before != null) {
                    known.put(label, before);
                } else {
                    known.remove(label);
                }
            }
            if (known.get(PREFIX + ":" + label) == alias) {
                known.remove(PREFIX + ":" + label);
            }
        }
        // All three are cleared, so the next apply starts empty and label() falls back to base
        // names.
        registered.clear();
        replaced.clear();
        OWNED.clear();
    }

    private static CommandMap commandMap() throws ReflectiveOperationException {
        Object server = Bukkit.getServer();
        // getCommandMap is looked up reflectively on the server's runtime class; any failure
        // propagates to the caller.
        return (CommandMap) server.getClass().getMethod("getCommandMap").invoke(server);
    }

    /** Legge la mappa dei comandi, via getKnownCommands se c'e' o via reflection. */
    @SuppressWarnings("unchecked")
    static Map<String, Command> knownCommands(CommandMap map) throws ReflectiveOperationException {
        try {
            // getKnownCommands is preferred; otherwise the private field is read, and
            // setAccessible can throw into the callers' Throwable catch.
            return (Map<String, Command>) map.getClass().getMethod("getKnownCommands").invoke(map);
        } catch (NoSuchMethodException old) {
            // Campo privato di SimpleCommandMap.
            Field f = SimpleCommandMap.class.getDeclaredField("knownCommands");
            f.setAccessible(true);
            return (Map<String, Command>) f.get(map);
        }
    }

    private static void sync(boolean players) {
        // Aggiorna l'albero dei comandi inviato ai client, se il server lo supporta.
        try {
            Object server = Bukkit.getServer();
            server.getClass().getMethod("syncCommands").invoke(server);
        } catch (Throwable ignored) {
            // Metodo assente: niente da sincronizzare.
        }
        // Online players are refreshed only on a later apply, so their tab completion drops or
        // gains the changed aliases.
        if (players) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.updateCommands();
            }
        }
    }

    /** Il comando registrato con questo label e' nostro? */
    public static boolean isOurs(String label, Plugin us) {
        try {
            Command c = commandMap().getCommand(label);
            return c instanceof PluginIdentifiableCommand && ((PluginIdentifiableCommand) c).getPlugin() == us;
        } catch (Throwable error) {
            // This fallback is used only when the command map cannot be reached.
            PluginCommand pc = Bukkit.getPluginCommand(label);
            return pc != null && pc.getPlugin() == us;
        }
    }

    /** Alias che delega tutto al PluginCommand di base. */
    private static final class Alias extends Command implements PluginIdentifiableCommand {
        private final PluginCommand base;

        Alias(String label, PluginCommand base) {
            // The alias copies the description, usage and permission from the base and registers
            // no aliases of its own.
            super(label, base.getDescription(), base.getUsage(), Collections.emptyList());
            this.base = base;
            setPermission(base.getPermission());
        }

        @Override
        public boolean execute(CommandSender sender, String commandLabel, String[] args) {
            // The typed label is passed through, so the base command handler sees the alias name.
            return base.execute(sender, commandLabel, args);
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            return base.tabComplete(sender, alias, args);
        }

        @Override
        public Plugin getPlugin() {
            // Reporting the base plugin makes rival and isOurs treat these aliases as ours.
            return base.getPlugin();
        }
    }
}
