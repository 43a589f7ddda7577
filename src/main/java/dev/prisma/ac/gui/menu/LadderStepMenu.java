/*
 * Edits one rung stored under punish.ladder.<key>: its VL threshold, which of three modes it uses,
 * that mode's setting, and deletion. The mode is not stored but derived from the config on each
 * build. A non-empty reasonId means a /punish reason; otherwise builtInBan chooses between a
 * console command and the built-in ban. Every change goes through the ConfigEditor and
 * saveAndApply, then redraw or open, so the next build reads the new values. Deletion reopens the
 * parent instead.
 */
package dev.prisma.ac.gui.menu;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.gui.Items;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.gui.Menu;
import dev.prisma.ac.gui.ParamEditor;
import dev.prisma.ac.staff.ConfigEditor;
import dev.prisma.ac.staff.PunishReason;
import dev.prisma.ac.staff.Text;

import org.bukkit.entity.Player;

/** Modifica di un gradino della scala. */
public final class LadderStepMenu extends Menu {

    private final Menu parent;
    /**
     * Rung name under punish.ladder, used in the title and in every config path.
     */
    private final String key;

    public LadderStepMenu(PrismaPlugin plugin, Player viewer, Menu parent, String key) {
        super(plugin, viewer);
        this.parent = parent;
        this.key = key;
    }

    @Override
    protected String title() {
        return Lang.t("&8Gradino &7", "&8Step &7") + key;
    }

    @Override
    protected int rows() {
        return 4;
    }

    /**
     * With key "step1", path("vl") gives "punish.ladder.step1.vl".
     */
    private String path(String sub) {
        return "punish.ladder." + key + "." + sub;
    }

    /**
     * An empty id leaves reasonId empty, which makes the mode derivation skip mode 0.
     */
    private void setReason(ConfigEditor editor, String id) {
        editor.set(path("reasonId"), id);
        // vecchia chiave del motivo libero: meglio toglierla
        if (editor.cfg().isSet(path("motivo"))) {
            editor.set(path("motivo"), null);
        }
    }

    @Override
    protected void build() {
        ConfigEditor editor = plugin.getStaff().getEditor();
        double vl = editor.getDouble(path("vl"), 20.0);
        String reasonId = editor.getString(path("reasonId"), editor.getString(path("motivo"), ""));
        boolean builtIn = editor.getBoolean(path("builtInBan"), false);
        String command = editor.getString(path("command"), "");

        // reasonId takes priority over builtInBan. With reasonId "" and builtInBan true the mode
        // is 2; with both unset it is 1.
        int mode = !reasonId.isEmpty() ? 0 : builtIn ? 2 : 1;
        // Indexed by mode for the header and the mode item.
        String[] modes = {Lang.t("Motivo del menu /punish", "/punish menu reason"),
                Lang.t("Comando", "Command"),
                Lang.t("Ban interno", "Built-in ban")};

        set(4, Items.of("LADDER", "&c&l" + key,
                Lang.t("&7Scatta da &f", "&7Triggers at &f") + Text.number(vl)
                        + Lang.t(" &7VL punizioni.", " &7punishment VL."),
                Lang.t("&7Modo: &f", "&7Mode: &f") + modes[mode]));

        set(10, Items.of("EXPERIENCE_BOTTLE", Lang.t("&bSoglia VL", "&bVL threshold"),
                        "&7" + Text.number(vl) + Lang.t(" VL punizioni", " punishment VL"),
                        "", Lang.t("&aSinistro: +5   &cDestro: -5", "&aLeft: +5   &cRight: -5"),
                        Lang.t("&eShift+click: scrivi", "&eShift+click: type")),
                click -> {
                    // Shift-click types an exact value. The return below keeps it from also
                    // applying the ±5 step.
                    if (click.isShiftClick()) {
                        chat().ask(viewer, Lang.t("Soglia VL per ", "VL threshold for ") + key
                                        + Lang.t(" (attuale ", " (current ") + Text.number(vl) + ")",
                                text -> {
                                    Double parsed = ParamEditor.parse(text);
                                    // Null means the text did not parse. Zero and negatives are
                                    // refused too, and the menu reopens either way.
                                    if (parsed == null || parsed <= 0) {
                                        viewer.sendMessage(Text.color(Lang.t("&cNumero non valido.",
                                                "&cInvalid number.")));
                                    } else {
                                        editor.set(path("vl"), parsed);
                                        editor.saveAndApply();
                                    }
                                    open();
                                }, this::open);
                        return;
                    }
                    // Steps by 5 and never goes below 1: a threshold of 3 right-clicked becomes
                    // max(1, -2) = 1. A typed value only has to be above 0.
                    editor.set(path("vl"), Math.max(1.0, vl + (click.isRightClick() ? -5 : 5)));
                    editor.saveAndApply();
                    redraw();
                });

        set(12, Items.of("HOPPER", Lang.t("&bModo", "&bMode"),
                        (mode == 0 ? "&a> " : "&8  ") + modes[0] + Lang.t(" &8(consigliato)", " &8(recommended)"),
                        (mode == 1 ? "&a> " : "&8  ") + modes[1],
                        (mode == 2 ? "&a> " : "&8  ") + modes[2],
                        "", Lang.t("&eClick: cambia", "&eClick: change")),
                click -> {
                    // Cycles 0, 1, 2 and back to 0. Each branch sets both reasonId and builtInBan,
                    // because build derives the mode from them. A leftover non-empty reasonId
                    // would keep mode 0.
                    int next = (mode + 1) % 3;
                    if (next == 0) {
                        // Uses the first configured reason, or "killaura" when there are none.
                        PunishReason first = plugin.getStaff().getPunishments().getReasons().stream()
                                .findFirst().orElse(null);
                        setReason(editor, first == null ? "killaura" : first.getId());
                        editor.set(path("builtInBan"), false);
                    } else if (next == 1) {
                        setReason(editor, "");
                        editor.set(path("builtInBan"), false);
                        // command was read at build. A default kick command is written only when
                        // none is stored, so an existing one is kept.
                        if (command.isEmpty()) {
                            editor.set(path("command"), Lang.t("kick %player% Comportamento sospetto",
                                    "kick %player% Suspicious behavior"));
                        }
                    } else {
                        setReason(editor, "");
                        editor.set(path("builtInBan"), true);
                        // The 1440-minute and reason defaults are written only when banMinutes is
                        // unset, so switching away and back keeps earlier values.
                        if (!editor.cfg().isSet(path("banMinutes"))) {
                            editor.set(path("banMinutes"), 1440);
                            editor.set(path("reason"), Lang.t("Comportamento sospetto",
                                    "Suspicious behavior"));
                        }
                    }
                    editor.saveAndApply();
                    redraw();
                });

        if (mode == 0) {
            // An unknown id shows a BARRIER item naming the missing id.
            PunishReason reason = plugin.getStaff().getPunishments().getReason(reasonId);
            set(14, Items.of(reason == null ? "BARRIER" : reason.getIcon(),
                            Lang.t("&bMotivo", "&bReason"),
                            reason == null ? "&c'" + reasonId + Lang.t("' non esiste", "' does not exist")
                                    : "&f" + reason.getName(),
                            reason == null ? "" : "&7" + reason.getType().label() + " " + reason.getDurationsText(),
                            "", Lang.t("&eClick: scegli", "&eClick: choose")),
                    click -> new ReasonPickerMenu(plugin, viewer, this, picked -> {
                        // The picker hands back the chosen reason, and this menu is then reopened
                        // showing it.
                        setReason(editor, picked.getId());
                        editor.saveAndApply();
                        open();
                    }).open());
        } else if (mode == 1) {
            // Checked once per build. Without the permission the item explains the requirement and
            // the click only sends a message.
            boolean console = viewer.hasPermission("prisma.admin.console");
            set(14, Items.of("COMMAND_BLOCK", Lang.t("&bComando", "&bCommand"), "&f/" + command,
                            Lang.t("&8%player% = il giocatore", "&8%player% = the player"), "",
                            console ? Lang.t("&eClick: scrivi", "&eClick: type")
                                    : Lang.t("&cPer cambiarlo serve prisma.admin.console",
                                            "&cChanging it requires prisma.admin.console"),
                            console ? "" : Lang.t("&8(lo esegue la console)", "&8(run by the console)")),
                    click -> {
                        if (!console) {
                            viewer.sendMessage(Text.color(Lang.t(
                                    "&cQuesto comando lo esegue la console: per cambiarlo dal menu",
                                    "&cThis command is run by the console: to change it from the menu")
                                    + Lang.t(" serve il permesso prisma.admin.console (o modificalo in config.yml).",
                                    " you need the prisma.admin.console permission (or edit it in config.yml).")));
                            return;
                        }
                        chat().ask(viewer, Lang.t("Comando (senza /), es. kick %player% Cheating",
                                "Command (without /), e.g. kick %player% Cheating"), text -> {
                            // Strips one leading slash: "/kick %player% x" is stored as "kick
                            // %player% x".
                            editor.set(path("command"), text.startsWith("/") ? text.substring(1) : text);
                            editor.saveAndApply();
                            open();
                        }, this::open);
                    });
        } else {
            // Read as a double and truncated to whole minutes, then converted back to milliseconds
            // for display.
            long minutes = (long) editor.getDouble(path("banMinutes"), 0.0);
            String reasonText = editor.getString(path("reason"), "Cheating");
            set(14, Items.of("IRON_AXE", Lang.t("&bBan interno", "&bBuilt-in ban"),
                            Lang.t("&7Durata: &f", "&7Duration: &f") + Text.formatDuration(minutes * 60_000L),
                            Lang.t("&7Motivo: &f", "&7Reason: &f") + reasonText,
                            "", Lang.t("&eClick: scrivi durata e motivo", "&eClick: type duration and reason"),
                            Lang.t("&8es. 7d Comportamento sospetto", "&8e.g. 7d Suspicious behavior")),
                    click -> chat().ask(viewer, Lang.t(
                            "Durata e motivo, es. 7d Comportamento sospetto (perm = per sempre)",
                            "Duration and reason, e.g. 7d Suspicious behavior (perm = forever)"), text -> {
                        // Splits into at most two parts, so "7d Suspicious behavior" gives the
                        // duration "7d" and the rest as the reason.
                        String[] parts = text.split("\\s+", 2);
                        long ms = Text.parseDuration(parts[0]);
                        // Same rule as the custom ban: negatives and 1 to 59,999 ms are refused,
                        // while zero and one minute or more pass.
                        if (ms < 0 || ms > 0 && ms < 60_000) {
                            viewer.sendMessage(Text.color(Lang.t("&cDurata non valida: ",
                                    "&cInvalid duration: ") + parts[0]
                                    + Lang.t(" &7(minimo 1m, perm = per sempre)",
                                            " &7(minimum 1m, perm = forever)")));
                        } else {
                            // Stored as whole minutes by truncation, so a result of 90,000 ms is
                            // saved as 1.
                            editor.set(path("banMinutes"), ms / 60_000);
                            // If only a duration is typed, the stored reason is left as it was.
                            if (parts.length > 1) {
                                editor.set(path("reason"), parts[1]);
                            }
                            editor.saveAndApply();
                        }
                        open();
                    }, this::open));
        }

        set(16, Items.of("LAVA_BUCKET", Lang.t("&cElimina gradino", "&cDelete step"),
                        Lang.t("&eShift+click: elimina", "&eShift+click: delete")),
                click -> {
                    // A plain click only warns, so a single click cannot delete the rung.
                    if (!click.isShiftClick()) {
                        viewer.sendMessage(Text.color(Lang.t("&7Per sicurezza serve &eshift+click&7.",
                                "&7For safety it takes &eshift+click&7.")));
                        return;
                    }
                    // Setting the rung's root key to null removes all its fields at once. The
                    // parent is opened because this step no longer exists.
                    editor.set("punish.ladder." + key, null);
                    editor.saveAndApply();
                    parent.open();
                });

        back(27, parent);
        fillEmpty();
    }
}
