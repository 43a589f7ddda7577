/*
 * Builds the six-row punishment settings inventory from two sources: `ConfigEditor` for the
 * `punish.*` and ladder keys, and `StaffPunishments` for broadcast, appeal text and external ban
 * commands. Every build reads the current values and puts them in items whose click handlers write
 * the new value back and then call `redraw()` or `open()`. That rebuild gives the next click fresh
 * values. Config changes go through `saveAndApply()`, while staff settings go through their own
 * setters. Ladder steps are listed by ascending VL and open `LadderStepMenu`. The command editors
 * at the bottom appear only while external commands are on.
 */
package dev.prisma.ac.gui.menu;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.gui.Items;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.gui.Levels;
import dev.prisma.ac.gui.Menu;
import dev.prisma.ac.punish.PunishmentService;
import dev.prisma.ac.staff.Audit;
import dev.prisma.ac.staff.ConfigEditor;
import dev.prisma.ac.staff.PunishReason;
import dev.prisma.ac.staff.StaffPunishments;
import dev.prisma.ac.staff.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/**
 * Settings for punishments: the global switches, the points ladder and,
 * when another ban plugin is used, the commands it runs.
 */
public final class PunishSettingsMenu extends Menu {

    /**
     * Menu reopened by the back button in slot 45, and passed on as the parent of the
     * `LadderStepMenu` opened from here.
     */
    private final Menu parent;

    public PunishSettingsMenu(PrismaPlugin plugin, Player viewer, Menu parent) {
        super(plugin, viewer);
        this.parent = parent;
    }

    @Override protected String title() { return Lang.t("&8Punizioni", "&8Punishments"); }
    @Override protected int rows() { return 6; }

    @Override
    protected void build() {
        ConfigEditor editor = plugin.getStaff().getEditor();
        StaffPunishments staff = plugin.getStaff().getPunishments();

        // Which checks count toward the ladder, split by their punish mode
        // (2 = automatic, 1 = manual).
        List<String> viaPunishments = new ArrayList<>();
        // Mode 2 checks go into `viaPunishments` and are listed as automatic in the header lore.
        // Mode 1 checks go into `viaAutoActions` and are listed as manual. A check with any other
        // mode appears in neither list.
        List<String> viaAutoActions = new ArrayList<>();
        for (ConfigEditor.CheckInfo check : editor.getChecks()) {
            String path = "checks." + check.name();
            // A check missing `punishable` is read as 0, and one missing `autoPunish` as 1, before
            // both go to `Levels.punishMode`.
            int mode = Levels.punishMode(editor.getDouble(path + ".punishable", 0),
                    editor.getDouble(path + ".autoPunish", 1));
            if (mode == 2) viaPunishments.add(check.name());
            else if (mode == 1) viaAutoActions.add(check.name());
        }

        set(4, Items.of("IRON_AXE", Lang.t("&b&lPunizioni", "&b&lPunishments"),
                Lang.t("&7I check che contano per la scala sommano", "&7The checks that count toward the ladder add"),
                Lang.t("&7i loro VL in un punteggio a parte. Quando", "&7their VL into a separate score. When"),
                Lang.t("&7si raggiunge un gradino:", "&7a step is reached:"),
                Lang.t("&6- manuale&7: lo staff riceve [PUNISCI];", "&6- manual&7: staff get [PUNISH];"),
                Lang.t("&c- automatica&7: la punizione parte da sola.", "&c- automatic&7: the punishment starts on its own."), "",
                Lang.t("&7Check in automatico: &f", "&7Checks in automatic: &f")
                        + (viaPunishments.isEmpty() ? Lang.t("nessuno", "none") : String.join(", ", viaPunishments)),
                Lang.t("&7Check in manuale: &f", "&7Checks in manual: &f")
                        + (viaAutoActions.isEmpty() ? Lang.t("nessuno", "none") : String.join(", ", viaAutoActions)),
                Lang.t("&8La modalita' di ogni check si cambia", "&8Each check's mode is changed"),
                Lang.t("&8dal suo menu (Check -> nome -> Punizione).", "&8from its menu (Checks -> name -> Punishment).")));

        // Each toggle lambda captures the value read during this build and writes its negation.
        // The `redraw()` after the write is what makes the next click flip from the new state;
        // without it, a second click would write the same value again.
        boolean auto = editor.getBoolean("punish.enabled", false);
        set(10, Items.toggle(auto, Lang.t("Punizioni automatiche", "Automatic punishments"),
                List.of(Lang.t("&7Spente: nessuno viene punito senza che", "&7Off: nobody is punished unless"),
                        Lang.t("&7lo decida una persona dello staff.", "&7a staff member decides so."),
                        Lang.t("&7Accese: i check in modalita' automatica", "&7On: checks in automatic mode"),
                        Lang.t("&7puniscono da soli alla soglia.", "&7punish on their own at the threshold."),
                        Lang.t("&cAccendile solo dopo giorni di alert puliti.", "&cTurn them on only after days of clean alerts."))),
                click -> { editor.set("punish.enabled", !auto); editor.saveAndApply(); redraw(); });

        boolean suggest = editor.getBoolean("punish.suggest", true);
        set(11, Items.toggle(suggest, Lang.t("Suggerimenti allo staff", "Suggestions to staff"),
                List.of(Lang.t("&7In manuale: messaggio con [PUNISCI]", "&7In manual: message with [PUNISH]"),
                        Lang.t("&7quando un giocatore raggiunge un gradino.", "&7when a player reaches a step."))),
                click -> { editor.set("punish.suggest", !suggest); editor.saveAndApply(); redraw(); });

        boolean dryRun = editor.getBoolean("punish.dryRun", true);
        set(12, Items.toggle(dryRun, Lang.t("Prova a vuoto", "Dry run"),
                List.of(Lang.t("&7Le punizioni automatiche scrivono nel log", "&7Automatic punishments write to the log"),
                        Lang.t("&7cosa avrebbero fatto, senza farlo.", "&7what they would have done, without doing it."),
                        Lang.t("&8Non tocca le punizioni date dallo staff.", "&8Does not touch punishments given by staff."))),
                click -> { editor.set("punish.dryRun", !dryRun); editor.saveAndApply(); redraw(); });

        // Defaults to 30 seconds when the key is absent.
        double cooldown = editor.getDouble("punish.cooldownSeconds", 30);
        set(13, Items.of("CLOCK", Lang.t("&bPausa fra due punizioni automatiche", "&bCooldown between two automatic punishments"),
                "&7" + Text.number(cooldown) + Lang.t(" secondi per giocatore", " seconds per player"), "",
                Lang.t("&aSinistro: +5   &cDestro: -5", "&aLeft: +5   &cRight: -5")),
                click -> {
                    // Left adds 5 and right subtracts 5, floored at 0. For example, from 3 a right
                    // click gives `max(0, -2) = 0`.
                    editor.set("punish.cooldownSeconds", Math.max(0, cooldown + (click.isRightClick() ? -5 : 5)));
                    editor.saveAndApply(); redraw();
                });

        // Unlike the config toggles, this flag and the next one are changed through
        // `StaffPunishments` setters, with no `saveAndApply()` call.
        boolean broadcast = staff.isPublicBroadcast();
        set(14, Items.toggle(broadcast, Lang.t("Annuncio pubblico", "Public announcement"),
                List.of(Lang.t("&7Messaggio a tutto il server quando", "&7Message to the whole server when"),
                        Lang.t("&7qualcuno viene bannato o espulso.", "&7someone is banned or kicked."))),
                click -> { staff.setPublicBroadcast(!broadcast); redraw(); });

        boolean external = staff.isExternalCommands();
        set(15, Items.toggle(external, Lang.t("Usa un altro plugin di ban", "Use another ban plugin"),
                List.of(Lang.t("&7Spento: ban list di Minecraft (funziona", "&7Off: Minecraft ban list (works"),
                        Lang.t("&7senza altri plugin).", "&7without other plugins)."),
                        Lang.t("&7Acceso: esegue i comandi di LiteBans,", "&7On: runs the commands of LiteBans,"),
                        Lang.t("&7EssentialsX... (li scegli qui sotto).", "&7EssentialsX... (you choose them below)."))),
                click -> {
                    staff.setExternalCommands(!external);
                    // Records the before and after values. Turning the option on logs "false ->
                    // true".
                    Audit.log(viewer, "config", "-", "external-commands.enabled: "
                            + external + " -> " + !external + " (punishments.yml)");
                    redraw();
                });

        // A blank appeal line is shown as "(empty)" in the lore.
        String appeal = staff.message("appeal");
        set(16, Items.of("OAK_SIGN", Lang.t("&bRiga del ricorso", "&bAppeal line"),
                Lang.t("&7In fondo alla schermata di ban:", "&7At the bottom of the ban screen:"),
                "&f" + (appeal.isBlank() ? Lang.t("&8(vuota)", "&8(empty)") : appeal), "",
                Lang.t("&eClick: scrivi   &eQ: svuota", "&eClick: write   &eQ: clear")), click -> {
                    // Both the plain and the Ctrl drop key clear the line at once, without a chat
                    // prompt.
                    if (click == ClickType.DROP || click == ClickType.CONTROL_DROP) {
                        staff.setMessage("appeal", "");
                        redraw();
                        return;
                    }
                    // `chat().ask` takes the prompt, a callback for the typed text and a cancel
                    // callback. Both paths reopen this menu with `open()`.
                    chat().ask(viewer, Lang.t("Riga del ricorso (colori con &, es. &7Ricorso: &bdiscord.gg/xxx)",
                            "Appeal line (colors with &, e.g. &7Appeal: &bdiscord.gg/xxx)"), text -> {
                        staff.setMessage("appeal", text);
                        open();
                    }, this::open);
                });

        // --- the ladder ---
        set(18, Items.of("LADDER", Lang.t("&bScala a punti", "&bPoints ladder"),
                Lang.t("&7Si applica il gradino piu' alto raggiunto.", "&7The highest step reached is applied."),
                Lang.t("&7Click su un gradino per modificarlo.", "&7Click a step to edit it.")));
        // Sorting a new list leaves the order of the service's own ladder untouched.
        List<PunishmentService.Step> steps = new ArrayList<>(plugin.getPunishments().getLadder());
        // Ascending by VL, so steps at 300, 100 and 200 are shown as 100, 200, 300.
        steps.sort((a, b) -> Double.compare(a.getVl(), b.getVl()));
        int slot = 19;
        for (PunishmentService.Step s : steps) {
            // Steps use slots 19 to 25, so at most seven are shown. Slot 26 is kept for the add
            // button.
            if (slot > 25) break;
            List<String> lore = new ArrayList<>();
            lore.add(Lang.t("&7Da &f", "&7From &f") + Text.number(s.getVl()) + Lang.t(" &7VL punizioni", " &7punishment VL"));
            lore.add(Lang.t("&7Azione: &f", "&7Action: &f") + s.describe());
            // The step's reason id may not match any reason on file. In that case the icon falls
            // back to `IRON_BARS` and the type and durations line is left out.
            PunishReason reason = staff.getReason(s.getReasonId());
            if (reason != null) lore.add("&8" + reason.getType().label() + " " + reason.getDurationsText());
            lore.add(""); lore.add(Lang.t("&eClick: modifica", "&eClick: edit"));
            set(slot++, Items.of(reason != null ? reason.getIcon() : "IRON_BARS", "&c" + s.getKey(), lore),
                    click -> new LadderStepMenu(plugin, viewer, this, s.getKey()).open());
        }
        set(26, Items.of("LIME_DYE", Lang.t("&aAggiungi gradino", "&aAdd step"), Lang.t("&eClick: scegli il nome", "&eClick: choose the name")),
                click -> chat().ask(viewer, Lang.t("Nome del nuovo gradino (es. ban-grave)", "Name of the new step (e.g. severe-ban)"), token -> {
                    // Lowercases the name and turns every run of characters outside a-z, 0-9 and
                    // '-' into one hyphen. For example, "Ban Grave!" becomes "ban-grave-".
                    String name = token.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-]+", "-");
                    // Rejects an empty result and any name already in the ladder. A name like
                    // "!!!" is not blank here, because it turns into "-".
                    if (name.isBlank() || editor.hasLadderStep(name)) {
                        viewer.sendMessage(Text.color(Lang.t("&cNome non valido o gia' usato.", "&cInvalid or already used name.")));
                        open(); return;
                    }
                    // The new step takes whichever reason `getReasons()` yields first. When there
                    // is none, its `reasonId` is written as an empty string.
                    PunishReason first = staff.getReasons().stream().findFirst().orElse(null);
                    // New steps start at 150 VL with `builtInBan` off, ready to be tuned in
                    // `LadderStepMenu`.
                    editor.set("punish.ladder." + name + ".vl", 150);
                    editor.set("punish.ladder." + name + ".reasonId", first == null ? "" : first.getId());
                    editor.set("punish.ladder." + name + ".builtInBan", false);
                    // No reason on file yet: fall back to a kick command.
                    if (first == null) editor.set("punish.ladder." + name + ".command",
                            Lang.t("kick %player% Comportamento sospetto", "kick %player% Suspicious behavior"));
                    // The new keys are saved and applied before `LadderStepMenu` is opened for
                    // this name.
                    editor.saveAndApply();
                    new LadderStepMenu(plugin, viewer, this, name).open();
                }, this::open));

        // Places one editor per command in slots 37 to 40, in the order ban, tempban, kick, unban.
        if (external) {
            // The console runs these commands, so only viewers with
            // prisma.admin.console may change them from the menu.
            String[][] rows = {
                {"ban", Lang.t("Ban permanente", "Permanent ban")},
                {"tempban", Lang.t("Ban a tempo", "Temporary ban")},
                {"kick", Lang.t("Espulsione", "Kick")},
                {"unban", Lang.t("Sban", "Unban")}
            };
            int pos = 37;
            // The permission is checked once per build and shared by all four items' lore and
            // click handlers.
            boolean editable = viewer.hasPermission("prisma.admin.console");
            for (String[] row : rows) {
                String current = staff.externalCommand(row[0]);
                set(pos++, Items.of("COMMAND_BLOCK", "&b" + row[1],
                        "&f/" + current, "",
                        "&8%player% %reason% %duration% (7d, 12h, perm)",
                        editable ? Lang.t("&eClick: scrivi il comando", "&eClick: write the command")
                                : Lang.t("&cPer cambiarlo serve prisma.admin.console", "&cChanging it requires prisma.admin.console")),
                        click -> {
                    // Without the permission, a click only explains the requirement and changes
                    // nothing.
                    if (!editable) {
                        viewer.sendMessage(Text.color(Lang.t("&cQuesti comandi li esegue la console: per cambiarli dal menu",
                                "&cThese commands are run by the console: to change them from the menu")
                                + Lang.t(" serve il permesso prisma.admin.console (o modificali in config.yml).",
                                        " you need the prisma.admin.console permission (or edit them in config.yml).")));
                        return;
                    }
                    chat().ask(viewer, Lang.t("Comando per: ", "Command for: ") + row[1]
                            + Lang.t(" (senza /)\nEs. tempban %player% %duration% %reason%",
                                    " (without /)\nE.g. tempban %player% %duration% %reason%"), token -> {
                        // The old value is read before the write so the audit entry can show old
                        // -> new.
                        String old = staff.externalCommand(row[0]);
                        // Strips a single leading slash, so "/ban %player%" is stored as "ban
                        // %player%" and "//ban" as "/ban".
                        staff.setExternalCommand(row[0], token.startsWith("/") ? token.substring(1) : token);
                        // The new value is read back from `staff` rather than taken from the typed
                        // token, so the log shows what was stored.
                        Audit.log(viewer, "config", "-", "external-commands." + row[0]
                                + ": " + old + " -> " + staff.externalCommand(row[0]) + " (punishments.yml)");
                        open();
                    }, this::open);
                });
            }
        } else {
            set(40, Items.of("BOOKSHELF", Lang.t("&7Ban con la ban list di Minecraft", "&7Ban with the Minecraft ban list"),
                    Lang.t("&7Nessun altro plugin serve. Il giocatore", "&7No other plugin needed. The banned"),
                    Lang.t("&7bannato vede la schermata di PrismaAC", "&7player sees the PrismaAC screen"),
                    Lang.t("&7con motivo, durata e scadenza.", "&7with reason, duration and expiry.")));
        }

        back(45, parent);
        fillRow(0); fillRow(1); fillRow(5);
    }
}
