/*
 * Builds a six-row inventory for one named check, reading every current value through the staff
 * ConfigEditor and showing it as buttons. Each button writes one key under checks.<name>, calls
 * saveAndApply and then redraw, so build runs again from the saved config and the shown state
 * never drifts from the file. Shift-clicks on numeric buttons hand off to ParamEditor or a chat
 * prompt, which reopen this menu on their own rather than redrawing it here. Numeric parameters
 * without a fixed button are paged 18 at a time into slots 27 to 44, and the page field survives
 * redraws.
 */
package dev.prisma.ac.gui.menu;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.gui.Items;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.gui.Levels;
import dev.prisma.ac.gui.Menu;
import dev.prisma.ac.gui.ParamEditor;
import dev.prisma.ac.mitigation.Mitigation;
import dev.prisma.ac.staff.ConfigEditor;
import dev.prisma.ac.staff.PunishReason;
import dev.prisma.ac.staff.StaffModule;
import dev.prisma.ac.staff.Text;
import dev.prisma.ac.sus.SusMenu;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/**
 * Settings of a single check: on/off, alerts, sensitivity, punishment,
 * mitigation, VL weight and every numeric parameter of the check.
 *
 * <h2>The sensitivity slider</h2>
 * The sensitivity scales the buffer thresholds, not the measurements.
 * Raise it to catch cheats sooner, lower it to get fewer false flags.
 */
public final class CheckMenu extends Menu {
    /**
     * Target of the back button in slot 45.
     */
    private final Menu parent;
    /**
     * Check name as it appears in the config; it is the middle segment of every key this menu
     * reads or writes, and it also appears in the title and the lore.
     */
    private final String name;
    /**
     * Zero-based page of the parameter list; build clamps it each time, so it stays valid after
     * the parameter count changes.
     */
    private int page;

    /**
     * Only stores the references; nothing is read from the config until build runs.
     */
    public CheckMenu(PrismaPlugin plugin, Player viewer, Menu parent, String name) {
        super(plugin, viewer);
        this.parent = parent;
        this.name = name;
    }

    @Override
    protected String title() {
        // The title carries the check name, so each check gets its own title.
        return "&8Check &7" + name;
    }

    @Override
    protected int rows() {
        // Six rows give slots 0 to 53; the fixed buttons, the two parameter rows and the
        // navigation row below all assume this size.
        return 6;
    }

    /**
     * Prefixes a key with the check's section, for example name "reach" and key "enabled" give
     * "checks.reach.enabled".
     */
    private String path(String key) {
        return "checks." + name + "." + key;
    }

    /**
     * Rebuilds every slot from the current config; all click handlers close over values read here,
     * so each handler acts on the state shown when the menu was last drawn.
     */
    @Override
    protected void build() {
        ConfigEditor editor = plugin.getStaff().getEditor();
        ConfigEditor.CheckInfo info = editor.getCheck(name);
        // Captured once per build; the toggle writes !on, the opposite of what the button showed,
        // and the redraw then reads the new state.
        boolean on = plugin.getSettings().isCheckEnabled(name);

        List<String> header = new ArrayList<>();
        header.add(Lang.t("&7Categoria: &f", "&7Category: &f") + CheckListMenu.label(info.category()));
        // With no section of its own the check uses its default values, so the header says so
        // until any button here writes a key.
        if (!plugin.getSettings().hasSection(name)) {
            header.add(Lang.t("&8Il tuo config.yml non ha questa sezione:",
                    "&8Your config.yml has no section for it:"));
            header.add(Lang.t("&8gira coi valori di fabbrica finche' non",
                    "&8it runs with the default values until"));
            header.add(Lang.t("&8cambi qualcosa da qui.", "&8you change something here."));
        }

        // The built-in explanation comes first; the comments of the
        // config.yml only show up when there is none
        List<String> explained = Lang.checkWhat(name);
        List<String> comments = explained.isEmpty() ? editor.comments("checks." + name) : explained;
        // An empty explanation and no config comments leave the header without this block and its
        // blank separator line.
        if (!comments.isEmpty()) {
            header.add("");
            // Counts every wrapped line, including those not shown, so the check after the loop
            // knows whether anything was cut; for example 20 wrapped lines show 14 plus the "more
            // in config.yml" line.
            int lines = 0;
            for (String line : comments) {
                // Each source line is wrapped to 44 characters with the &7 colour on each piece,
                // so one long comment can use several of the 14 lines.
                for (String wrapped : Text.wrap(line, 44, "&7")) {
                    if (lines++ < 14) header.add(wrapped);
                }
            }
            if (lines > 14) header.add(Lang.t("&8... (il resto nel config.yml)",
                    "&8... (more in config.yml)"));
        }
        header.add("");
        header.add(Lang.t("&8Passa sui parametri qui sotto: cosa fa",
                "&8Hover the settings below: what each"));
        header.add(Lang.t("&8ognuno e cosa cambia alzandolo o abbassandolo.",
                "&8one does, and what raising or lowering it changes."));
        set(4, Items.glow(Items.of(CheckListMenu.icon(info.category()), "&b&l" + name, header), on));

        set(10, Items.toggle(on, Lang.t("Check attivo", "Check enabled"),
                List.of(Lang.t("&7Spento: non guarda niente, niente alert",
                                "&7Off: it looks at nothing, no alerts"),
                        Lang.t("&7ne' VL da questo check.", "&7and no VL from this check."))),
                click -> {
                    // Writes the inverse of the value captured at build time, then saves and
                    // applies before redrawing so the icon's glow reflects the new state.
                    editor.set(path("enabled"), !on);
                    editor.saveAndApply();
                    redraw();
                });

        // Alerts off: the check still works and counts VL, but sends
        // nothing to staff. An absent key counts as on
        boolean alerts = editor.getDouble(path("alerts"), 1) >= 0.5;
        set(11, Items.toggle(alerts, Lang.t("Alert allo staff", "Staff alerts"),
                List.of(Lang.t("&7Spento: il check lavora e conta i VL,",
                                "&7Off: the check keeps working and counting"),
                        Lang.t("&7ma non manda messaggi allo staff",
                                "&7VL, but sends no messages to staff"),
                        Lang.t("&7(resta la riga nel log del server).",
                                "&7(the line stays in the server log)."))),
                click -> {
                    // Stored as 0 or 1 rather than a boolean because it is read back with
                    // getDouble and a 0.5 threshold; an absent key reads as 1, which counts as on.
                    editor.set(path("alerts"), alerts ? 0 : 1);
                    editor.saveAndApply();
                    redraw();
                });

        // Per-check sensitivity; while it is unset the check follows
        // the global value
        boolean ownLevel = editor.cfg().isSet(path("sensitivity"));
        // Without an own key the displayed level falls back to 3, while the ladder below is drawn
        // with 0; the per-check value is truncated by the int cast and the global one is rounded,
        // and both then go through Levels.clamp.
        int level = ownLevel ? Levels.clamp((int) editor.getDouble(path("sensitivity"), 3)) : 3;
        // The global level is read from the top-level "sensitivity" key, not from the check's
        // section.
        int global = Levels.clamp((int) Math.round(editor.getDouble("sensitivity", 3)));
        set(12, Items.of("COMPARATOR", Lang.t("&bSensibilita'", "&bSensitivity"),
                Lang.t("&7Questo check: ", "&7This check: ")
                        + (ownLevel ? Levels.describe(level) : Lang.t("&8come la globale", "&8same as global")),
                Lang.t("&7Globale: ", "&7Global: ") + Levels.describe(global),
                String.join("\n", Levels.ladder(ownLevel ? level : 0)),
                Lang.t("&7In uso: soglie x", "&7In use: thresholds x")
                        + Text.number(plugin.getSettings().getSensitivityFactor(name)),
                "",
                Lang.t("&a\u25B2 &fAlzando&7: bastano meno prove per un", "&a\u25B2 &fHigher&7: fewer proofs needed for an"),
                Lang.t("&7alert: cheat presi prima, piu' falsi flag.", "&7alert: cheats caught sooner, more false flags."),
                Lang.t("&c\u25BC &fAbbassando&7: ne servono di piu': meno", "&c\u25BC &fLower&7: more proofs needed: fewer"),
                Lang.t("&7falsi flag, cheat presi piu' tardi.", "&7false flags, cheats caught later."),
                Lang.t("&8Tocca le soglie dei buffer, non le misure.",
                        "&8Scales buffer thresholds, not measurements."),
                "",
                Lang.t("&aSinistro: alza   &cDestro: abbassa", "&aLeft: raise   &cRight: lower"),
                Lang.t("&eShift+click: torna alla globale", "&eShift+click: back to global")), click -> {
            // Setting the key to null removes it, so the isSet check above turns false and the
            // check follows the global level again.
            if (click.isShiftClick()) {
                editor.set(path("sensitivity"), null);
            } else {
                // Left adds one level and right removes one; Levels.clamp keeps the result inside
                // the allowed range, so repeated clicks at an end change nothing.
                int next = Levels.clamp(level + (click.isRightClick() ? -1 : 1));
                editor.set(path("sensitivity"), next);
            }
            editor.saveAndApply();
            redraw();
        });

        // One button for the punishment mode: alerts only / ask staff /
        // punish by itself. punishable is written as well so that
        // "alerts only" never counts for punishments
        int mode = Levels.punishMode(editor.getDouble(path("punishable"), 0),
                editor.getDouble(path("autoPunish"), 1));
        // Lore is built in a list because the extra warning lines are added only in some modes.
        List<String> punishLore = new ArrayList<>();
        punishLore.add(Lang.t("&7Ora: ", "&7Now: ") + Levels.punishName(mode));
        punishLore.add("");
        punishLore.add(Lang.t("&7Solo alert&8: non conta per le punizioni.",
                "&7Alerts only&8: never counts for punishments."));
        punishLore.add(Lang.t("&6Manuale&8: conta; alla soglia lo staff riceve",
                "&6Manual&8: counts; at the threshold staff get"));
        punishLore.add(Lang.t("&8  [PUNISCI] e decide lui.", "&8  [PUNISH] and decide."));
        punishLore.add(Lang.t("&cAutomatica&8: conta; alla soglia punisce da solo",
                "&cAutomatic&8: counts; punishes by itself at"));
        punishLore.add(Lang.t("&8  (solo con le punizioni automatiche accese).",
                "&8  the threshold (only if auto punish is on)."));
        // Mode 2 with automatic punishments turned off warns that the check falls back to asking
        // staff.
        if (mode == 2 && !plugin.getPunishments().isEnabled()) {
            punishLore.add("");
            punishLore.add(Lang.t("&eLe punizioni automatiche sono spente:",
                    "&eAutomatic punishments are off:"));
            punishLore.add(Lang.t("&eper ora anche questo check chiede allo staff.",
                    "&efor now this check asks staff too."));
        }
        punishLore.add("");
        punishLore.add(Lang.t("&eClick: cambia", "&eClick: change"));
        set(13, Items.of(mode == 2 ? "NETHERITE_AXE" : mode == 1 ? "IRON_AXE" : "WOODEN_AXE",
                Lang.t("&bPunizione", "&bPunishment"), punishLore), click -> {
            // Cycles through the three modes; left adds 1 and right adds 2, which is one step back
            // modulo 3; for example mode 0 right-clicked gives (0+2)%3 = 2, automatic, and mode 2
            // left-clicked gives 0, alerts only.
            int next = (mode + (click.isRightClick() ? 2 : 1)) % 3;
            // Both keys are always written together: mode 0 gives punishable 0 and autoPunish 0,
            // mode 1 gives 1 and 0, and mode 2 gives 1 and 1, so Levels.punishMode reads back the
            // chosen mode.
            editor.set(path("punishable"), next == 0 ? 0 : 1);
            editor.set(path("autoPunish"), next == 2 ? 1 : 0);
            editor.saveAndApply();
            redraw();
        });

        // How long hits are cancelled after a flag of this check;
        // 0 leaves it to the general mitigation setting
        double hitCancel = editor.getDouble(path("hitCancelMs"), 0);
        set(14, Items.of("SHIELD", Lang.t("&bMitigazione", "&bMitigation"),
                Lang.t("&7Correzione dopo un flag: &f", "&7Correction after a flag: &f")
                        + Mitigation.describe(Mitigation.kindOf(info.category(), name), Lang.english()),
                Lang.t("&7Colpi annullati dopo un flag: &f", "&7Hits cancelled after a flag: &f")
                        + (hitCancel > 0 ? (long) hitCancel + " ms" : Lang.t("&7generale (mitigation)", "&7general (mitigation)")),
                "",
                Lang.t("&7Invece di bannare, per un po' i colpi del", "&7Instead of banning, for a while the player's"),
                Lang.t("&7giocatore non fanno danno. Un innocente", "&7hits deal no damage. An innocent player"),
                Lang.t("&7perde qualche colpo, un cheater il vantaggio.",
                        "&7loses a few hits, a cheater the advantage."),
                Lang.t("&a\u25B2 &fAlzando&7: il cheat rende meno a lungo,",
                        "&a\u25B2 &fHigher&7: the cheat is useless for longer,"),
                Lang.t("&7un falso flag costa piu' colpi a un onesto.",
                        "&7a false flag costs a legit player more hits."),
                Lang.t("&c\u25BC &fAbbassando&7: effetto piu' breve; 0 = spenta.",
                        "&c\u25BC &fLower&7: shorter effect; 0 = disabled."),
                "",
                Lang.t("&aSinistro: +500 ms   &cDestro: -500 ms", "&aLeft: +500 ms   &cRight: -500 ms"),
                Lang.t("&eShift+click: scrivi   &eQ: fabbrica", "&eShift+click: type   &eQ: default")), click -> {
            // The drop key (Q, with or without Ctrl) puts the single key back to its factory value
            // instead of stepping it.
            if (click == ClickType.DROP || click == ClickType.CONTROL_DROP) {
                editor.resetToFactory(path("hitCancelMs"));
            } else if (click.isShiftClick()) {
                // ParamEditor takes over the typed input; returning here skips the save and the
                // redraw below, which this branch does not need.
                ParamEditor.click(plugin, this, viewer, path("hitCancelMs"), "hitCancelMs", click);
                return;
            } else {
                // Steps by 500 ms and never goes below 0, for example 300 right-clicked gives
                // max(0, -200) = 0, which hands the choice back to the general mitigation setting;
                // the value is stored as a whole number of milliseconds.
                double next = Math.max(0, hitCancel + (click.isRightClick() ? -500 : 500));
                editor.set(path("hitCancelMs"), (long) next);
            }
            editor.saveAndApply();
            redraw();
        });

        // VL each flag of this check adds to the punishment ladder
        double weight = editor.getDouble(path("vlWeight"), 1);
        set(15, Items.of("EXPERIENCE_BOTTLE", Lang.t("&bPeso VL", "&bVL weight"),
                Lang.t("&7Ogni flag aggiunge &f", "&7Each flag adds &f") + Text.number(weight) + " &7VL.",
                Lang.t("&7Conta per la scala di punizioni (se il", "&7It counts for the punishment ladder (if"),
                Lang.t("&7check non e' in \"solo alert\").", "&7the check is not \"alerts only\")."),
                Lang.t("&a\u25B2 &fAlzando&7: questo check porta prima ai",
                        "&a\u25B2 &fHigher&7: this check reaches the ladder"),
                Lang.t("&7gradini della scala.", "&7steps sooner."),
                Lang.t("&c\u25BC &fAbbassando&7: pesa meno; 0 = non conta.",
                        "&c\u25BC &fLower&7: weighs less; 0 = never counts."),
                "",
                Lang.t("&aSinistro: +0.5   &cDestro: -0.5", "&aLeft: +0.5   &cRight: -0.5"),
                Lang.t("&eShift+click: scrivi   &eQ: fabbrica", "&eShift+click: type   &eQ: default")), click -> {
            if (click == ClickType.DROP || click == ClickType.CONTROL_DROP) {
                editor.resetToFactory(path("vlWeight"));
            } else if (click.isShiftClick()) {
                ParamEditor.click(plugin, this, viewer, path("vlWeight"), "vlWeight", click);
                return;
            } else {
                // Steps by 0.5 and stops at 0, for example 0.5 right-clicked gives 0, so the check
                // stops adding VL; the fractional value is stored as is.
                double next = Math.max(0, weight + (click.isRightClick() ? -0.5 : 0.5));
                editor.set(path("vlWeight"), next);
            }
            editor.saveAndApply();
            redraw();
        });

        set(16, Items.of("WATER_BUCKET", Lang.t("&bValori di fabbrica", "&bDefault values"),
                Lang.t("&7Rimette tutti i parametri di questo check", "&7Puts every setting of this check back"),
                Lang.t("&7come nel config originale del plugin.", "&7as in the plugin's original config."), "",
                Lang.t("&eShift+click: ripristina", "&eShift+click: reset")), click -> {
            // A plain click only explains that shift is needed, because the reset below overwrites
            // the whole section.
            if (!click.isShiftClick()) {
                viewer.sendMessage(Text.color(Lang.t("&7Per sicurezza serve &eshift+click&7.",
                        "&7To be safe it needs &eshift+click&7.")));
                return;
            }
            // Resets the check's entire section, not one key, so every button and parameter below
            // shows factory values after the redraw.
            editor.resetToFactory("checks." + name);
            editor.saveAndApply();
            viewer.sendMessage(Text.color("&8[&bPrisma&8] &a" + name
                    + Lang.t(" riportato ai valori di fabbrica.", " reset to the default values.")));
            redraw();
        });

        // Punishment after N flags of this check, and which reason
        int after = (int) Math.round(editor.getDouble(path("punishAfter"), 0));
        // Without an own punishReason the default comes from StaffModule.defaultReason for this
        // check and category.
        String reasonId = editor.getString(path("punishReason"),
                StaffModule.defaultReason(name, info.category()));
        // May be null when the stored id matches no known reason; both the lore and the reason
        // button then show the id with a "does not exist" note and a BARRIER icon.
        PunishReason reason = plugin.getStaff().getPunishments().getReason(reasonId);
        List<String> afterLore = new ArrayList<>();
        afterLore.add(after > 0
                ? Lang.t("&7Dopo &f", "&7After &f") + after + Lang.t(" &7flag di questo check", " &7flags of this check")
                : Lang.t("&7Spenta &8(conta solo la scala)", "&7Off &8(only the ladder counts)"));
        afterLore.add(Lang.t("&7Motivo: &f", "&7Reason: &f")
                + (reason == null ? "&c'" + reasonId + Lang.t("' non esiste", "' does not exist") : reason.getName()));
        afterLore.add(Lang.t("&a\u25B2 &fAlzando&7: servono piu' flag prima della", "&a\u25B2 &fHigher&7: more flags needed before the"));
        afterLore.add(Lang.t("&7punizione (piu' prudente).", "&7punishment (safer)."));
        afterLore.add(Lang.t("&c\u25BC &fAbbassando&7: punisce prima; 0 = mai.", "&c\u25BC &fLower&7: punishes sooner; 0 = never."));
        afterLore.add("");
        // While "alerts only" is chosen the check never counts for
        // punishments, so this threshold is not reached
        if (mode == 0) {
            afterLore.add(Lang.t("&eIl check e' in \"solo alert\": metti Punizione",
                    "&eThe check is \"alerts only\": set Punishment"));
            afterLore.add(Lang.t("&esu Manuale o Automatica perche' conti.",
                    "&eto Manual or Automatic for this to count."));
        } else if (mode != 1 && plugin.getPunishments().isEnabled()) {
            // Only mode 2 with punishments enabled applies the reason by itself, and the dry run
            // note is added when punishments run in dry run; mode 1, or mode 2 with punishments
            // disabled, sends staff the punish prompt instead.
            afterLore.add(Lang.t("&7Alla soglia il motivo si applica da solo",
                    "&7At the threshold the reason applies by itself")
                    + (plugin.getPunishments().isDryRun() ? Lang.t(" &8(prova a vuoto)", " &8(dry run)") : "") + ".");
        } else {
            afterLore.add(Lang.t("&7Alla soglia lo staff riceve &c[PUNISCI]&7.",
                    "&7At the threshold staff get &c[PUNISH]&7."));
        }
        afterLore.add("");
        afterLore.add(Lang.t("&aSinistro: +1   &cDestro: -1   &eShift: scrivi",
                "&aLeft: +1   &cRight: -1   &eShift: type"));
        set(19, Items.of("TARGET", Lang.t("&bPunisci dopo N flag", "&bPunish after N flags"), afterLore), click -> {
            if (click.isShiftClick()) {
                // Shift asks for the exact number in chat; the handler returns right after
                // starting the prompt, and both the answer callback and the cancel callback reopen
                // this menu.
                chat().ask(viewer, Lang.t("Dopo quanti flag di ", "After how many flags of ") + name
                        + Lang.t(" punire? (0 = mai)", " to punish? (0 = never)"), text -> {
                    // A null parse or a negative number is rejected with a message and nothing is
                    // saved, but the menu still reopens.
                    Double parsed = ParamEditor.parse(text);
                    if (parsed == null || parsed < 0) {
                        viewer.sendMessage(Text.color(Lang.t("&cNumero non valido.", "&cInvalid number.")));
                    } else {
                        // The answer is rounded to a whole count, for example 2.6 becomes 3; 0
                        // turns the per-check threshold off.
                        editor.set(path("punishAfter"), (int) Math.round(parsed));
                        editor.saveAndApply();
                    }
                    open();
                }, this::open);
                return;
            }
            // Steps the flag count by one and never below 0.
            editor.set(path("punishAfter"), Math.max(0, after + (click.isRightClick() ? -1 : 1)));
            editor.saveAndApply();
            redraw();
        });

        set(20, Items.of(reason == null ? "BARRIER" : reason.getIcon(),
                Lang.t("&bMotivo della punizione", "&bPunishment reason"),
                "&f" + (reason == null ? reasonId + Lang.t(" (non esiste)", " (does not exist)") : reason.getName()),
                reason == null ? "" : "&7" + reason.getType().label() + " " + reason.getDurationsText(),
                "", Lang.t("&eClick: scegli", "&eClick: choose")), click ->
                new ReasonPickerMenu(plugin, viewer, this, picked -> {
                    // The picker hands back the chosen reason; only its id is stored, and the menu
                    // reopens so the lore resolves the new reason.
                    editor.set(path("punishReason"), picked.getId());
                    editor.saveAndApply();
                    open();
                }).open());

        // Every numeric parameter of the check, except the ones the
        // fixed buttons above already handle
        List<String> params = new ArrayList<>();
        // Keys with a fixed button above are reported as managed by the editor and are left out,
        // so no setting appears twice.
        for (String key : editor.numericKeys("checks." + name)) {
            if (!editor.isManaged(key)) params.add(key);
        }
        int perPage = 18;
        // Ceiling division with at least one page, for example 19 parameters give (19+17)/18 = 2
        // pages and 0 parameters give 1 page.
        int pages = Math.max(1, (params.size() + perPage - 1) / perPage);
        // Pulls a stale page index back into range, for example page 1 after the list shrinks to
        // one page becomes 0.
        page = Math.max(0, Math.min(page, pages - 1));
        int slot = 27;
        // Each page fills up to 18 consecutive slots from 27, for example page 1 of 19 parameters
        // puts only index 18 into slot 27.
        for (int i = page * perPage; i < Math.min(params.size(), (page + 1) * perPage); i++) {
            String key = params.get(i);
            String p = path(key);
            set(slot++, ParamEditor.render(plugin, p, key, name), click -> ParamEditor.click(plugin, this, viewer, p, key, click));
        }
        // Slot 31 sits in the middle of the first parameter row, shown only when there is nothing
        // to page through.
        if (params.isEmpty()) {
            set(31, Items.of("BARRIER", Lang.t("&7Nessun parametro", "&7No settings"),
                    Lang.t("&7Questo check non ha soglie da tarare.", "&7This check has no thresholds to tune.")));
        }
        if (pages > 1) {
            set(47, Items.of("ARROW", Lang.t("&7Parametri precedenti", "&7Previous settings"),
                    Lang.t("&8Pagina ", "&8Page ") + (page + 1) + "/" + pages), click -> {
                // Steps back and wraps around, for example page 0 of 2 gives (0+2-1)%2 = 1, the
                // last page.
                page = (page + pages - 1) % pages;
                redraw();
            });
            set(51, Items.of("ARROW", Lang.t("&7Altri parametri", "&7More settings"),
                    Lang.t("&8Pagina ", "&8Page ") + (page + 1) + "/" + pages,
                    "&8" + params.size() + Lang.t(" parametri in tutto", " settings in total")), click -> {
                // Steps forward and wraps from the last page back to the first.
                page = (page + 1) % pages;
                redraw();
            });
        }

        // The back button returns to the menu that opened this one.
        back(45, parent);
        set(49, Items.of("BOOK", Lang.t("&bCome si usa", "&bHow to use"),
                Lang.t("&aSinistro&7: aumenta di un passo", "&aLeft click&7: one step up"),
                Lang.t("&cDestro&7: diminuisce di un passo", "&cRight click&7: one step down"),
                Lang.t("&eShift+click&7: scrivi il valore esatto in chat", "&eShift+click&7: type the exact value in chat"),
                Lang.t("&eQ &7(tasto butta): valore di fabbrica", "&eQ &7(drop key): default value"),
                "", Lang.t("&7Ogni parametro spiega cosa fa e cosa", "&7Every setting explains what it does and"),
                Lang.t("&7cambia alzandolo &a\u25B2 &7o abbassandolo &c\u25BC&7.", "&7what raising &a\u25B2 &7or lowering &c\u25BC &7it changes."),
                Lang.t("&7Le carte &fbianche &7sono ai valori di fabbrica,", "&7White &fpaper &7= default value,"),
                Lang.t("&7la &cpolvere rossa &7indica un valore cambiato.", "&cred dust &7= a changed value."),
                Lang.t("&7Ogni modifica vale subito.", "&7Every change applies at once."),
                "", Lang.t("&8Lingua: gui.language (it/en), anche dal", "&8Language: gui.language (it/en), also from"),
                Lang.t("&8menu principale.", "&8the main menu.")));

        // Flags of this check on online players, one click from the sus list
        set(52, Items.of("SPYGLASS", Lang.t("&bSegnalazioni ora", "&bFlags right now"),
                Lang.t("&7Flag di ", "&7Flags of ") + name + Lang.t(" sui giocatori online: &f", " on online players: &f")
                        + CheckListMenu.flagsOnline(plugin, name),
                "", "&eClick: sus list"), click -> {
            // The inventory is closed before the sus list opens, and this menu does not reopen
            // afterwards.
            viewer.closeInventory();
            SusMenu.open(plugin, viewer);
        });

        // Filler goes into rows 1, 2 and 5 only, leaving rows 3 and 4, slots 27 to 44, for the
        // parameter buttons.
        fillRow(1);
        fillRow(2);
        fillRow(5);
    }
}
