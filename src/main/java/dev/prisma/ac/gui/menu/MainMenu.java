/*
 * Builds the six-row settings index for one staff viewer. Each item shows live state read from the
 * config editor and plugin services, and a click on it does one of two things. It either opens a
 * submenu with this menu passed as its parent, or it writes config keys through the editor, calls
 * saveAndApply and redraws. All click handlers capture values read during the current build, so
 * after any change the menu redraws or reopens before the next click is handled. The helper
 * methods after build turn the editor's change history into short lore lines and turn an alert
 * click command into a readable label.
 */
package dev.prisma.ac.gui.menu;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.gui.Items;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.gui.Levels;
import dev.prisma.ac.gui.Menu;
import dev.prisma.ac.gui.Theme;
import dev.prisma.ac.staff.ConfigEditor;
import dev.prisma.ac.staff.StaffCommandLabels;
import dev.prisma.ac.staff.Text;
import dev.prisma.ac.sus.SusMenu;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

/** Settings index: one line of guidance, then the things you actually touch. */
public final class MainMenu extends Menu {

    /**
     * The viewer is kept by the parent Menu and drives the per-viewer parts of this page: the
     * alert toggle, the vanish state and the undo of the viewer's own last edit.
     */
    public MainMenu(PrismaPlugin plugin, Player viewer) {
        super(plugin, viewer);
    }

    /**
     * Lang.t picks the Italian or English string on each call, so the title follows the
     * gui.language key that the language item changes.
     */
    @Override protected String title() { return Lang.t("&8PrismaAC &7- Impostazioni", "&8PrismaAC &7- Settings"); }
    /**
     * Six rows give 54 slots; the items placed below use slots 4 to 51.
     */
    @Override protected int rows() { return 6; }

    @Override
    protected void build() {
        // The editor is both where current values are read and where every change made from this
        // page is written, so one saveAndApply applies it.
        ConfigEditor editor = plugin.getStaff().getEditor();

        // The active count is worked out once per build and shown in both the status strip and the
        // checks item. A check counts only when the settings report its name enabled, so with 40
        // checks and 3 disabled both items show 37/40.
        int total = editor.getChecks().size();
        int active = 0;
        for (var check : editor.getChecks()) if (plugin.getSettings().isCheckEnabled(check.name())) active++;
        // The automatic-punishment flag is read once and shared by the status strip and the
        // punishments item, so both always agree within one draw.
        boolean auto = plugin.getPunishments().isEnabled();

        // Status strip
        set(4, Items.of("NETHER_STAR", "&b&lPrismaAC &7" + plugin.getDescription().getVersion(),
                Lang.t("&7Check attivi: &f", "&7Active checks: &f") + active + "&7/&f" + total,
                Lang.t("&7Punizioni: ", "&7Punishments: ") + (auto
                        ? (Lang.t("&cautomatiche", "&cautomatic") + (plugin.getPunishments().isDryRun() ? Lang.t(" &8(prova a vuoto)", " &8(dry run)") : ""))
                        : Lang.t("&6manuali &8(decide lo staff)", "&6manual &8(staff decides)")),
                Lang.t("&7Giocatori tracciati: &f", "&7Tracked players: &f") + plugin.getDataManager().all().size(),
                "",
                Lang.t("&8Ogni modifica si salva subito nel config.yml", "&8Every change is saved to config.yml at once"),
                Lang.t("&8e vale da subito, senza /prisma reload.", "&8and applies at once, no /prisma reload.")));

        // Main branches
        set(10, Items.of("COMPASS", Lang.t("&bCheck", "&bChecks"),
                Lang.t("&7Attivi: &f", "&7Active: &f") + active + "&7/&f" + total, "",
                Lang.t("&7Accendi e spegni i check, cambia", "&7Turn checks on and off, change"),
                Lang.t("&7sensibilita', alert, punizione e", "&7sensitivity, alerts, punishment and"),
                Lang.t("&7ogni singolo parametro, con la spiegazione", "&7every single setting, with what it does"),
                Lang.t("&7di cosa cambia alzandolo o abbassandolo.", "&7and what raising or lowering it changes."),
                "", Lang.t("&eClick: apri", "&eClick: open")),
                c -> new CheckListMenu(plugin, viewer, this, null, 0).open());

        // Global sensitivity level: left click raises it, right click lowers it.
        int level = (int) Math.round(editor.getDouble("sensitivity", 3.0));
        set(12, Items.of("COMPARATOR", Lang.t("&bSensibilita' globale", "&bGlobal sensitivity"),
                Lang.t("&7Livello: ", "&7Level: ") + Levels.describe(level), "",
                String.join("\n", Levels.ladder(level)), "",
                Lang.t("&7Vale per tutti i check. Ogni check puo'", "&7Applies to every check. Each check can"),
                Lang.t("&7avere un livello suo: i due si moltiplicano.", "&7have its own level: the two multiply."),
                Lang.t("&9Bassa&7: servono piu' prove prima di un alert", "&9Low&7: more proofs needed before an alert"),
                Lang.t("&7(meno falsi positivi, cheat presi piu' tardi).", "&7(fewer false positives, cheats caught later)."),
                Lang.t("&cAlta&7: bastano meno prove.", "&cHigh&7: fewer proofs are enough."),
                Lang.t("&8Tocca solo le soglie di buffer (maxBuffer),", "&8Only scales buffer thresholds (maxBuffer),"),
                Lang.t("&8non le misure fisiche.", "&8not physical measurements."),
                "", Lang.t("&aSinistro: alza   &cDestro: abbassa", "&aLeft: raise   &cRight: lower")),
                c -> {
                    // The level was rounded from the stored double, so a stored 2.6 becomes 3, and
                    // a left click gives 4 while a right click gives 2. Levels.clamp then keeps
                    // the result inside the allowed ladder, so repeated clicks at either end stop
                    // there.
                    int next = Levels.clamp(level + (c.isRightClick() ? -1 : 1));
                    // The lambda captured level at build time, so the redraw after saving is what
                    // lets the next click start from the new value instead of the old one.
                    editor.set("sensitivity", next);
                    editor.saveAndApply();
                    redraw();
                });

        set(14, Items.of("IRON_AXE", Lang.t("&bPunizioni", "&bPunishments"),
                Lang.t("&7Automatiche: ", "&7Automatic: ") + (auto
                        ? Lang.t("&cSI", "&cYES") : Lang.t("&aNO &8(decide lo staff)", "&aNO &8(staff decides)")),
                Lang.t("&7Prova a vuoto: ", "&7Dry run: ") + (plugin.getPunishments().isDryRun()
                        ? Lang.t("&aSI", "&aYES") : "&cNO"),
                Lang.t("&7Gradini della scala: &f", "&7Ladder steps: &f") + plugin.getPunishments().getLadder().size(), "",
                Lang.t("&7Scala a punti, modalita' manuale o", "&7Points ladder, manual or automatic"),
                Lang.t("&7automatica, comandi di altri plugin.", "&7mode, commands of other plugins."),
                "", Lang.t("&eClick: apri", "&eClick: open")),
                c -> new PunishSettingsMenu(plugin, viewer, this).open());

        set(16, Items.of("WRITABLE_BOOK", Lang.t("&bMotivi di punizione", "&bPunishment reasons"),
                Lang.t("&7Motivi: &f", "&7Reasons: &f") + plugin.getStaff().getPunishments().getReasons().size(), "",
                Lang.t("&7I motivi pronti del menu /punish:", "&7The ready-made reasons of /punish:"),
                Lang.t("&7tipo, durate per le recidive, testo.", "&7type, durations for repeat offenders, text."),
                "", Lang.t("&eClick: apri", "&eClick: open")),
                c -> new ReasonsMenu(plugin, viewer, this).open());

        set(19, Items.of("SPIDER_EYE", "&cSus list",
                Lang.t("&7Chi e' piu' probabile che stia barando", "&7Who is most likely cheating"),
                Lang.t("&7ADESSO (flag recenti, pesati).", "&7RIGHT NOW (recent flags, weighted)."),
                Lang.t("&7Sulla testa: sinistro teletrasporto in", "&7On a head: left click teleports in"),
                Lang.t("&7vanish, Q menu ban. Anche con &f/sus&7.", "&7vanish, Q ban menu. Also &f/sus&7."),
                "", Lang.t("&eClick: apri", "&eClick: open")),
                c -> { viewer.closeInventory(); SusMenu.open(plugin, viewer); });

        set(21, Items.of("TOTEM_OF_UNDYING", Lang.t("&bProve attive", "&bActive tests"),
                "&7Autototem: " + (editor.getDouble("checks.autototem.challenge", 1.0) >= 0.5
                        ? Lang.t("&cautomatica", "&cautomatic") : Lang.t("&esolo comando", "&ecommand only")),
                "&7Knockback: " + (plugin.getStaff().getTests().isKnockbackAuto()
                        ? Lang.t("&cautomatica", "&cautomatic") : Lang.t("&esolo comando", "&ecommand only")),
                "", Lang.t("&7/prisma test <giocatore> autototem|knockback", "&7/prisma test <player> autototem|knockback"),
                "", Lang.t("&eClick: apri", "&eClick: open")),
                c -> new TestsMenu(plugin, viewer, this).open());

        // Alerts are per viewer: the item reports whether this viewer's UUID is in the plugin's
        // alert-viewer set, not a global setting.
        boolean mine = plugin.getAlertViewers().contains(viewer.getUniqueId());
        set(23, Items.of("BELL", Lang.t("&bAlert e notifiche", "&bAlerts and notifications"),
                Lang.t("&7I tuoi alert: ", "&7Your alerts: ") + (mine
                        ? Lang.t("&aaccesi", "&aenabled") : Lang.t("&cspenti", "&cdisabled")),
                Lang.t("&7Click sull'alert: &f", "&7Alert click: &f") + clickLabel(plugin.getSettings().getAlertClick()), "",
                Lang.t("&7Formato, colori per gravita', click,", "&7Format, colors by severity, click,"),
                Lang.t("&7client all'ingresso, suggerimenti.", "&7client on join, suggestions."),
                "", Lang.t("&eClick: apri", "&eClick: open")),
                c -> new AlertsMenu(plugin, viewer, this).open());

        set(25, Items.of("OAK_SIGN", Lang.t("&bChat staff", "&bStaff chat"),
                Lang.t("&7Stato: ", "&7State: ") + (editor.getBoolean("staff-chat.enabled", true)
                        ? Lang.t("&aaccesa", "&aenabled") : Lang.t("&cspenta", "&cdisabled")), "",
                Lang.t("&f/" + StaffCommandLabels.label("pstaffchat") + " messaggio &7- scrivi allo staff", "&f/" + StaffCommandLabels.label("pstaffchat") + " message &7- write to staff"),
                Lang.t("&f/" + StaffCommandLabels.label("pstaffchat") + " &7- tutto quello che scrivi va allo staff", "&f/" + StaffCommandLabels.label("pstaffchat") + " &7- everything you type goes to staff"),
                "&f" + editor.getString("staff-chat.prefix", "#") + Lang.t("messaggio &7- in chat, col prefisso", "message &7- in chat, with the prefix"),
                "", Lang.t("&eClick: impostazioni", "&eClick: settings")),
                c -> new SectionMenu(plugin, viewer, this, "staff-chat", Lang.t("Chat staff", "Staff chat")).open());

        // The default here is true, so anti-xray shows as on when the key is absent, unlike
        // anti-ESP below, whose default is false.
        boolean xray = editor.getBoolean("antiEsp.blocks.enabled", true);
        set(28, Items.of("DIAMOND_ORE", "&bAnti-xray",
                Lang.t("&7Stato: ", "&7State: ") + (xray
                        ? Lang.t("&aacceso", "&aenabled") : Lang.t("&cspento", "&cdisabled")), "",
                Lang.t("&7Minerali finti nella roccia e niente", "&7Fake ores in the stone and no view"),
                Lang.t("&7vista sotto il deepslate.", "&7below the deepslate."), "",
                Lang.t("&eClick: apri", "&eClick: open")),
                c -> new AntiXrayMenu(plugin, viewer, this).open());

        // When antiEsp.enabled is missing the item reads false and shows the feature as off.
        boolean esp = editor.getBoolean("antiEsp.enabled", false);
        set(30, Items.of("ENDER_EYE", Lang.t("&bAnti-ESP (giocatori e mob)", "&bAnti-ESP (players and mobs)"),
                Lang.t("&7Stato: ", "&7State: ") + (esp
                        ? Lang.t("&aacceso", "&aenabled") : Lang.t("&cspento", "&cdisabled")), "",
                Lang.t("&7Non manda al client chi e' dietro i", "&7Does not send the client who is behind"),
                Lang.t("&7muri: l'ESP non ha niente da disegnare.", "&7walls: ESP has nothing to draw."),
                "", Lang.t("&eClick: apri", "&eClick: open")),
                c -> new SectionMenu(plugin, viewer, this, "antiEsp", "Anti-ESP").open());

        // The click writes the negation of the value captured in this build, then redraws so the
        // next click flips it back.
        boolean silent = editor.getBoolean("silent", false);
        set(32, Items.toggle(silent, Lang.t("Modalita' silenziosa", "Silent mode"),
                List.of(Lang.t("&7Accesa: i check non toccano il gioco.", "&7On: checks never touch the game."),
                        Lang.t("&7Niente colpi annullati, niente setback,", "&7No cancelled hits, no setbacks,"),
                        Lang.t("&7niente click annullati, niente prove sul", "&7no cancelled clicks, no totem"),
                        Lang.t("&7totem. Alert e punizioni restano come", "&7tests. Alerts and punishments stay as"),
                        Lang.t("&7li hai impostati (spegnile a parte).", "&7you set them (turn them off separately)."))),
                c -> { editor.set("silent", !silent); editor.saveAndApply(); redraw(); });

        // A null vanish service is treated as not vanished, so the item still draws and shows the
        // disabled state.
        boolean vanished = plugin.getVanish() != null && plugin.getVanish().isVanished(viewer);
        set(34, Items.of(vanished ? "ENDER_EYE" : "ENDER_PEARL",
                "&bVanish: " + (vanished ? Lang.t("&aattivo", "&aenabled") : Lang.t("&cspento", "&cdisabled")),
                Lang.t("&7Sparisci per i giocatori, anche", "&7Disappear for players, also"),
                Lang.t("&7dalla tab. Anche con &f/" + StaffCommandLabels.label("pvanish") + "&7.", "&7from the tab list. Also &f/" + StaffCommandLabels.label("pvanish") + "&7."),
                "", "&eClick: " + (vanished ? Lang.t("torna visibile", "become visible") : Lang.t("entra in vanish", "vanish"))),
                c -> {
                    // Toggling needs both the vanish service and the prisma.vanish permission; if
                    // either is missing the viewer only gets the permission message and nothing
                    // redraws.
                    if (plugin.getVanish() != null && viewer.hasPermission("prisma.vanish")) {
                        plugin.getVanish().toggle(viewer);
                        redraw();
                    } else viewer.sendMessage(Text.color(Lang.t("&cServe prisma.vanish.", "&cRequires prisma.vanish.")));
                });

        // The Discord status has three outcomes. It shows enabled when the service reports it,
        // otherwise "webhook missing" when discord.webhook is blank or absent, and otherwise
        // disabled.
        boolean discord = plugin.getStaff().getDiscord().isEnabled();
        set(37, Items.of("LIGHT_BLUE_DYE", "&bDiscord",
                Lang.t("&7Stato: ", "&7State: ") + (discord ? Lang.t("&aattivo", "&aenabled")
                        : editor.getString("discord.webhook", "").isBlank() ? Lang.t("&cmanca il webhook", "&cwebhook missing")
                        : Lang.t("&cspento", "&cdisabled")), "",
                Lang.t("&7Alert, punizioni e chat staff su un", "&7Alerts, punishments and staff chat on a"),
                Lang.t("&7canale Discord privato.", "&7private Discord channel."),
                "", Lang.t("&eClick: apri", "&eClick: open")),
                c -> new DiscordMenu(plugin, viewer, this).open());

        // Violation reset: after how many quiet minutes the VL go back to 0.
        boolean reset = editor.getBoolean("violation-reset.enabled", true);
        // The cast truncates, so a stored 8.9 is shown and edited as 8 minutes.
        int minutes = (int) editor.getDouble("violation-reset.minutes", 8.0);
        set(39, Items.of("MILK_BUCKET", Lang.t("&bReset dei VL", "&bVL reset"),
                reset
                        ? Lang.t("&7Chi non segnala per &f", "&7Who is not flagged for &f") + minutes + Lang.t(" minuti &7torna a 0.", " minutes &7goes back to 0.")
                        : Lang.t("&cSpento: i VL calano piano.", "&cOff: VL go down slowly."),
                Lang.t("&a\u25b2 &fAlzando&7: i VL restano piu' a lungo.", "&a\u25b2 &fHigher&7: VL stay longer."),
                Lang.t("&c\u25bc &fAbbassando&7: si azzerano prima.", "&c\u25bc &fLower&7: they reset sooner."),
                "",
                Lang.t("&aSinistro: +1 minuto   &cDestro: -1", "&aLeft: +1 minute   &cRight: -1"),
                "&eShift+click: " + (reset ? Lang.t("spegni", "turn off") : Lang.t("accendi", "turn on"))),
                c -> {
                    // Shift+click only flips the enabled flag and leaves the minutes untouched,
                    // even though left and right shift clicks both land here.
                    if (c.isShiftClick()) {
                        editor.set("violation-reset.enabled", !reset);
                    } else {
                        // Math.max keeps the minutes at 1 or more: at 1 a right click writes 1
                        // again, and a left click from 8 writes 9.
                        editor.set("violation-reset.minutes", Math.max(1, minutes + (c.isRightClick() ? -1 : 1)));
                    }
                    // Both branches share this save, so a toggle and a minute change are applied
                    // the same way.
                    editor.saveAndApply();
                    redraw();
                });

        set(41, Items.of("ICE", "&bFreeze",
                Lang.t("&7Blocca un giocatore per un controllo:", "&7Freezes a player for a screenshare:"),
                Lang.t("&f/" + StaffCommandLabels.label("pfreeze") + " <giocatore> &7(di nuovo per liberarlo)", "&f/" + StaffCommandLabels.label("pfreeze") + " <player> &7(again to release)"),
                Lang.t("&7oppure dal menu &f/" + StaffCommandLabels.label("pban") + " <giocatore>&7.", "&7or from the &f/" + StaffCommandLabels.label("pban") + " <player> &7menu."),
                "", Lang.t("&eClick: impostazioni", "&eClick: settings")),
                c -> new SectionMenu(plugin, viewer, this, "freeze", "Freeze").open());

        // The banwave service supplies the queue size and the next-run text, while the on/off
        // state comes from the config key.
        var wave = plugin.getStaff().getBanwave();
        boolean waveOn = editor.getBoolean("banwave.enabled", false);
        // The lore is built as a list because the queue line appears only in some states.
        List<String> waveLore = new ArrayList<>();
        waveLore.add(Lang.t("&7Stato: ", "&7State: ") + (waveOn
                ? Lang.t("&aaccesa", "&aenabled") : Lang.t("&cspenta &8(di fabbrica)", "&cdisabled &8(default)")));
        // The queue line is shown when the banwave is on or something is already queued; the
        // next-run text is appended only when it is on. For example, off with 3 queued shows
        // "Queued: 3" alone.
        if (waveOn || wave.size() > 0) {
            waveLore.add(Lang.t("&7In coda: &f", "&7Queued: &f") + wave.size()
                    + (waveOn ? Lang.t(" &7- ondata ", " &7- wave ") + wave.nextRunText() : ""));
        }
        waveLore.add("");
        waveLore.add(Lang.t("&7I ban automatici partono tutti", "&7Automatic bans all go out"));
        waveLore.add(Lang.t("&7insieme, a orario o a comando.", "&7together, on a schedule or on command."));
        waveLore.add("");
        waveLore.add(Lang.t("&eClick: apri", "&eClick: open"));
        set(43, Items.of("TNT", "&cBanwave", waveLore),
                c -> new BanwaveMenu(plugin, viewer, this).open());

        set(51, Items.of("CLOCK", Lang.t("&bRicarica dal disco", "&bReload from disk"),
                Lang.t("&7Rilegge config.yml, punishments.yml,", "&7Reads config.yml, punishments.yml,"),
                Lang.t("&7banwave.yml e il modello, se li hai", "&7banwave.yml and the model again, if you"),
                Lang.t("&7modificati a mano.", "&7edited them by hand."), "", Lang.t("&eClick: ricarica", "&eClick: reload")),
                c -> { plugin.getStaff().reloadAll();
                    // The redraw after reloadAll makes every item re-read the values just loaded
                    // from disk.
                    viewer.sendMessage(Text.color("&8[&bPrisma&8] " + Lang.t("&aRicaricato.", "&aReloaded."))); redraw(); });

        // Change log and undo: shift+click rolls back the viewer's last change.
        set(49, Items.of("KNOWLEDGE_BOOK", Lang.t("&bRegistro modifiche", "&bChange log"), historyLore(editor)), c -> {
            // With no own edit on record the viewer is told so whatever the click type, before the
            // shift check runs.
            if (editor.lastEditOf(viewer.getUniqueId()) == null) {
                viewer.sendMessage(Text.color(Lang.t("&7Non hai modifiche da annullare.", "&7You have no changes to undo.")));
                return;
            }
            // A plain click only explains that undo needs shift+click, so a stray click cannot
            // roll anything back.
            if (!c.isShiftClick()) {
                viewer.sendMessage(Text.color(Lang.t("&7Per annullare serve &eshift+click&7.", "&7Undoing needs &eshift+click&7.")));
                return;
            }
            // undoLast returns null when there was nothing to undo. Otherwise done[0] is how many
            // keys went back to their earlier values and done[1] how many were left alone because
            // they changed again since.
            int[] done = editor.undoLast(viewer);
            if (done == null) {
                viewer.sendMessage(Text.color(Lang.t("&7Non hai modifiche da annullare.", "&7You have no changes to undo.")));
            } else {
                // Saving happens only when at least one key was restored. For example, {2, 1}
                // saves and reports 2 keys undone and 1 left alone, while {0, 1} saves nothing and
                // reports that nothing was restored.
                if (done[0] > 0) editor.saveAndApply();
                viewer.sendMessage(Text.color("&8[&bPrisma&8] " + (done[0] > 0
                        ? Lang.t("&aAnnullata: ", "&aUndone: ") + done[0] + (done[0] == 1 ? Lang.t(" chiave rimessa", " key") : Lang.t(" chiavi rimesse", " keys")) + Lang.t(" com'erano.", " restored to the previous state.")
                        : Lang.t("&7Niente da rimettere.", "&7Nothing to restore.")) + (done[1] > 0 ? " &e" + done[1] + Lang.t(" lasciate stare: cambiate ancora da allora.", " left alone: changed again since then.") : "")));
            }
            // The redraw runs after any shift-click attempt, so the change log lore and the other
            // items match the state after the undo.
            redraw();
        });

        // The statistics item is placed only when the tools service exists. The value 3_600_000L
        // passed to StatsMenu is one hour in milliseconds, in line with the per-hour flag rates
        // the lore describes.
        if (plugin.getTools() != null) {
            set(47, Items.of("SPYGLASS", Lang.t("&bStatistiche dei check", "&bCheck statistics"),
                    Lang.t("&7Per ogni check: flag all'ora e quanti", "&7For each check: flags per hour and how"),
                    Lang.t("&7giocatori diversi segnala su quanti", "&7many different players it flags out of"),
                    Lang.t("&7sono online. Se segnala il 20% del", "&7those online. If it flags 20% of the"),
                    Lang.t("&7server non sono tutti cheater: e' tarato", "&7server they are not all cheaters: it is"),
                    Lang.t("&7male. Con i falsi positivi segnati dallo", "&7badly tuned. With false positives marked"),
                    Lang.t("&7staff (&c[FP] &7sugli alert).", "&7by staff (&c[FP] &7on alerts)."),
                    "", Lang.t("&f/prisma stats &7- &f/prisma logs <giocatore>", "&f/prisma stats &7- &f/prisma logs <player>"),
                    "", Lang.t("&eClick: apri", "&eClick: open")),
                    c -> new StatsMenu(plugin, viewer, this, 3_600_000L).open());
        }

        // Menu look and language, stored in the config.
        boolean dark = Theme.dark();
        set(45, Items.of(dark ? "BLACK_STAINED_GLASS" : "LIGHT_GRAY_STAINED_GLASS",
                Lang.t("&bAspetto dei menu", "&bMenu look"),
                Lang.t("&7Adesso: ", "&7Now: ") + (dark ? Lang.t("&fscuro", "&fdark") : Lang.t("&fclassico", "&fclassic")), "",
                Lang.t("&7Scuro: bordo nero, simboli, pallini", "&7Dark: black border, symbols, on/off"),
                Lang.t("&7acceso/spento. Classico: come prima.", "&7dots. Classic: as before."), "",
                "&eClick: " + (dark ? Lang.t("classico", "classic") : Lang.t("scuro", "dark"))),
                c -> { editor.set("gui.theme", dark ? "classic" : "dark"); editor.saveAndApply(); open(); });
        // Both look and language clicks write the other value and then call open() rather than
        // redraw(), so the page is rebuilt from scratch with the new setting.
        boolean english = Lang.english();
        set(46, Items.of(english ? "BLUE_BANNER" : "GREEN_BANNER",
                Lang.t("&bLingua dei menu", "&bMenu language"),
                Lang.t("&7Adesso: &fitaliano", "&7Now: &fEnglish"), "",
                Lang.t("&7Le spiegazioni di ogni check e di ogni", "&7The explanations of every check and"),
                Lang.t("&7parametro (cosa fa, cosa cambia alzandolo", "&7setting (what it does, what raising or"),
                Lang.t("&7o abbassandolo) e i menu dei check.", "&7lowering it changes) and the check menus."),
                Lang.t("&8Gli altri menu restano in italiano.", "&8The other menus are still in Italian."),
                "", "&eClick: " + (english ? "italiano" : "English")),
                c -> { editor.set("gui.language", english ? "it" : "en"); editor.saveAndApply(); open(); });

        // This runs after every item above has been set.
        fillEmpty();
    }

    /** Lore for the change log item: the latest edits and the viewer's own undoable one. */
    private List<String> historyLore(ConfigEditor editor) {
        // The lore lists up to eight recent edits, then the log file hint, then an undo hint when
        // the viewer has an edit of their own.
        List<String> lore = new ArrayList<>();
        List<ConfigEditor.Edit> edits = editor.getHistory();
        // With an empty history only this note is added and the loop below does nothing.
        if (edits.isEmpty()) lore.add(Lang.t("&7Nessuna modifica dall'avvio.", "&7No changes since startup."));
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
        // At most eight edits are shown, taken from the front of the list in the order getHistory
        // returns it.
        for (int i = 0; i < Math.min(8, edits.size()); i++) {
            ConfigEditor.Edit edit = edits.get(i);
            // Only the first change of each edit is described, which assumes every edit holds at
            // least one change; an empty list would throw here.
            ConfigEditor.Change first = edit.changes().get(0);
            // The edit time is stored in epoch milliseconds and shown as HH:mm in the server's
            // default time zone.
            String when = LocalTime.ofInstant(Instant.ofEpochMilli(edit.at()),
                    ZoneId.systemDefault()).format(hhmm);
            // Edits made by an undo get an extra marker after the actor's name.
            lore.add("&8" + when + " &f" + edit.actor() + (edit.undo() ? Lang.t(" &e(annulla)", " &e(undo)") : ""));
            // The remaining changes are only counted: an edit with 3 changes shows the first one
            // plus "+2 more".
            lore.add("&8  " + describe(first) + (edit.changes().size() > 1 ? " &8+" + (edit.changes().size() - 1) + Lang.t(" altre", " more") : ""));
        }
        lore.add("");
        lore.add(Lang.t("&8Tutto in config-changes.log", "&8Full log in config-changes.log"));
        // The undo hint shows only when the editor has a last edit for this viewer, which matches
        // the first check in the click handler.
        ConfigEditor.Edit mine = editor.lastEditOf(viewer.getUniqueId());
        if (mine != null) {
            lore.add("");
            lore.add(Lang.t("&eShift+click: annulla la tua ultima", "&eShift+click: undo your last change"));
            // This describes the same change the shift+click undo would roll back, with the same
            // extra-change count as the list above.
            lore.add("&8  " + describe(mine.changes().get(0)) + (mine.changes().size() > 1 ? " &8+" + (mine.changes().size() - 1) + Lang.t(" altre", " more") : ""));
        }
        return lore;
    }

    private static String describe(ConfigEditor.Change change) {
        // Removing the 7-character "checks." prefix leaves more room for the part that names the
        // setting.
        String path = change.path().startsWith("checks.") ? change.path().substring(7) : change.path();
        // Paths longer than 28 characters keep their last 25 characters behind "...", so the
        // result is exactly 28 long. A 40-character path loses its first 15 characters.
        if (path.length() > 28) path = "..." + path.substring(path.length() - 25);
        // The values are formatted with the full path, not the shortened one, so ConfigEditor.show
        // still sees the real key.
        return "&7" + path + " &f" + cut(ConfigEditor.show(change.path(), change.before()))
                + " &8-> &f" + cut(ConfigEditor.show(change.path(), change.after()));
    }

    /**
     * Strings longer than 14 characters become their first 12 plus "..", which is again 14 long; a
     * string of exactly 14 is kept whole.
     */
    private static String cut(String s) { return s.length() > 14 ? s.substring(0, 12) + ".." : s; }

    /**
     * This maps an alert click command to a short label by prefix, and a command that matches no
     * rule is shown as written.
     */
    static String clickLabel(String command) {
        // Null or blank input means the click does nothing, and the item says so.
        if (command == null || command.isBlank()) return Lang.t("nessuna azione", "no action");
        // Any command starting with these prefixes counts as the punishment menu, including longer
        // commands that merely share the prefix.
        if (command.startsWith("/punish") || command.startsWith("/ban") || command.startsWith("/pban")) {
            return Lang.t("menu punizioni", "punishment menu");
        }
        // The vanish teleport is tested before the plain /tp rule and gets its own label.
        if (command.startsWith("/sus tp")) return Lang.t("teletrasporto in vanish", "teleport in vanish");
        if (command.startsWith("/prisma info")) return Lang.t("info del giocatore", "player info");
        if (command.startsWith("/tp")) return Lang.t("teletrasporto", "teleport");
        return command;
    }

}
