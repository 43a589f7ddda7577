/*
 * Builds a four-row page of alert settings. Each button reads its current value from the config
 * editor or the plugin settings while the page is built. Its click handler writes the new value
 * through the editor, calls saveAndApply, then redraws, so the icon is rebuilt from the saved
 * value. Values typed in chat go through chat().ask, whose answer and cancel callbacks both reopen
 * this menu. The viewer's own alert switch changes only the plugin's viewer set, not the config.
 */
package dev.prisma.ac.gui.menu;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.gui.Items;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.gui.Menu;
import dev.prisma.ac.staff.ConfigEditor;
import dev.prisma.ac.staff.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/**
 * Gli alert: il proprio interruttore, il default all'ingresso, il comando al click, il formato,
 * i colori del VL, i check senza alert e il client all'ingresso.
 */
public final class AlertsMenu extends Menu {

    /** Comandi proposti a rotazione per il click su un alert. */
    private static final String[] CLICKS = {"/pban %player%", "/sus tp %player%", "/prisma info %player%", "/tp %player%", ""};

    /**
     * Menu that the back button in the last row returns to.
     */
    private final Menu parent;

    public AlertsMenu(PrismaPlugin plugin, Player viewer, Menu parent) {
        super(plugin, viewer);
        this.parent = parent;
    }

    @Override
    protected String title() {
        return Lang.t("&8Alert", "&8Alerts");
    }

    @Override
    protected int rows() {
        return 4;
    }

    @Override
    protected void build() {
        ConfigEditor editor = plugin.getStaff().getEditor();

        // The state is read once per build and captured by the click handler. The handler flips it
        // and then calls redraw, so the next build reads the updated set and the two stay in step.
        boolean mine = plugin.getAlertViewers().contains(viewer.getUniqueId());
        set(10, Items.toggle(mine, Lang.t("I miei alert", "My alerts"),
                List.of(Lang.t("&7Come /prisma alerts.", "&7Same as /prisma alerts."))), click -> {
            if (mine) plugin.getAlertViewers().remove(viewer.getUniqueId());
            else plugin.getAlertViewers().add(viewer.getUniqueId());
            redraw();
        });

        // A missing key counts as true, so the toggle starts as on when the config does not set
        // it.
        boolean byDefault = editor.getBoolean("alerts-by-default", true);
        set(11, Items.toggle(byDefault, Lang.t("Alert accesi all'ingresso", "Alerts on at join"),
                List.of(Lang.t("&7Lo staff (prisma.admin) riceve gli alert", "&7Staff (prisma.admin) receive alerts"),
                        Lang.t("&7appena entra, senza /prisma alerts.", "&7as soon as they join, without /prisma alerts."))), click -> {
            editor.set("alerts-by-default", !byDefault);
            editor.saveAndApply();
            redraw();
        });

        String current = plugin.getSettings().getAlertClick();
        List<String> lore = new ArrayList<>();
        lore.add(Lang.t("&7Cosa succede cliccando un alert:", "&7What clicking an alert does:"));
        // An option is marked only when it equals the stored command exactly. A custom command
        // typed with shift+click matches none of them, so no line gets the marker.
        for (String option : CLICKS) {
            boolean selected = option.equals(current);
            lore.add((selected ? "&a> " : "&8  ") + MainMenu.clickLabel(option)
                    + (option.isEmpty() ? "" : " &8(" + option + ")"));
        }
        lore.add("");
        lore.add(Lang.t("&eClick: cambia   &eShift+click: comando a scelta", "&eClick: change   &eShift+click: custom command"));
        set(12, Items.of("TRIPWIRE_HOOK", Lang.t("&bClick sull'alert", "&bAlert click"), lore), click -> {
            if (click.isShiftClick()) {
                chat().ask(viewer,
                        Lang.t("Comando da eseguire cliccando un alert (%player% = il sospetto)\nEs. /spectate %player%",
                                "Command to run when clicking an alert (%player% = the suspect)\nE.g. /spectate %player%"),
                        text -> {
                            // A typed command without a leading slash gets one, so "spectate
                            // %player%" is stored as "/spectate %player%".
                            editor.set("alert-click", text.startsWith("/") ? text : "/" + text);
                            editor.saveAndApply();
                            open();
                        }, this::open);
                return;
            }
            // Cycles to the option after the current one and wraps around. With "/tp %player%" at
            // index 3 the result is index 4, the empty option. From the empty option, 5 % 5 gives
            // "/pban %player%". A custom command matches nothing, so index stays 0 and the first
            // option is chosen.
            int index = 0;
            for (int i = 0; i < CLICKS.length; i++) if (CLICKS[i].equals(current)) index = i + 1;
            editor.set("alert-click", CLICKS[index % CLICKS.length]);
            editor.saveAndApply();
            redraw();
        });

        String format = plugin.getSettings().getAlertFormat();
        // The preview fills in only four placeholders with sample values. %ping%, %tps% and
        // %client-brand% appear in the preview as written.
        String example = format.replace("%player%", "Mario").replace("%check%", "Combat reach")
                .replace("%info%", Lang.t("3.62 blocchi", "3.62 blocks")).replace("%vl%", "4.0");
        set(13, Items.of("OAK_SIGN", Lang.t("&bFormato", "&bFormat"),
                Lang.t("&7Esempio:", "&7Example:"), example, "",
                "&8%player% %check% %info% %vl% %ping% %tps% %client-brand%",
                Lang.t("&eClick: scrivi   &eQ: fabbrica", "&eClick: type   &eQ: factory default")), click -> {
            // Q and ctrl+Q restore the factory format. Any other click asks for a new format in
            // chat.
            if (click == ClickType.DROP || click == ClickType.CONTROL_DROP) {
                editor.resetToFactory("alert-format");
                editor.saveAndApply();
                redraw();
                return;
            }
            chat().ask(viewer,
                    Lang.t("Nuovo formato degli alert (colori con &)\n%player% %check% %info% %vl% %ping% %tps% %client-brand%",
                            "New alert format (colors with &)\n%player% %check% %info% %vl% %ping% %tps% %client-brand%"),
                    text -> {
                        editor.set("alert-format", text);
                        editor.saveAndApply();
                        viewer.sendMessage(Text.color("&8[&bPrisma&8] " + Lang.t("&aFormato salvato.", "&aFormat saved.")));
                        open();
                    }, this::open);
        });

        boolean suggest = editor.getBoolean("punish.suggest", true);
        set(14, Items.toggle(suggest, Lang.t("Suggerimenti di punizione", "Punishment suggestions"),
                List.of(Lang.t("&7Con le punizioni in manuale: quando un", "&7With punishments in manual: when a"),
                        Lang.t("&7giocatore raggiunge un gradino della scala,", "&7player reaches a step of the ladder,"),
                        Lang.t("&7lo staff riceve [PUNISCI].", "&7staff get [PUNISH]."))), click -> {
            editor.set("punish.suggest", !suggest);
            editor.saveAndApply();
            redraw();
        });

        List<String> muted = new ArrayList<>();
        for (ConfigEditor.CheckInfo info : editor.getChecks()) {
            // A check with no alerts key counts as 1.0, so it sends alerts. Only values below 0.5
            // list it as muted.
            if (editor.getDouble("checks." + info.name() + ".alerts", 1.0) < 0.5) muted.add(info.name());
        }
        set(16, Items.of("GRAY_DYE", Lang.t("&bCheck senza alert", "&bChecks without alerts"),
                muted.isEmpty() ? Lang.t("&7Nessuno: tutti mandano alert.", "&7None: every check sends alerts.")
                        : "&f" + String.join(", ", muted),
                "", Lang.t("&7Si cambia dal menu di ogni check.", "&7Changed from each check's menu."),
                Lang.t("&eClick: elenco dei check", "&eClick: list of checks")),
                click -> new CheckListMenu(plugin, viewer, this, null, 0).open());

        // Colore del VL negli alert: verde, giallo da "medium", rosso da "high".
        boolean severity = editor.getBoolean("alert-severity.enabled", true);
        // Defaults of 5 and 15 apply when the keys are missing. These same values feed the lore
        // and the bounds of both step buttons.
        double medium = editor.getDouble("alert-severity.medium", 5.0);
        double high = editor.getDouble("alert-severity.high", 15.0);
        set(19, Items.toggle(severity, Lang.t("Colore del VL", "VL color"),
                List.of("&a< " + Text.number(medium) + Lang.t(" &7verde, &e", " &7green, &e")
                        + Text.number(medium) + "-" + Text.number(high)
                        + Lang.t(" &7giallo, &c", " &7yellow, &c") + Text.number(high) + Lang.t("+ &7rosso", "+ &7red"))), click -> {
            editor.set("alert-severity.enabled", !severity);
            editor.saveAndApply();
            redraw();
        });
        set(20, Items.of("YELLOW_DYE", Lang.t("&eGiallo da VL ", "&eYellow from VL ") + Text.number(medium),
                Lang.t("&aSinistro: +1   &cDestro: -1", "&aLeft: +1   &cRight: -1")), click -> {
            // The result is clamped to between 1 and high - 1, so yellow always starts below red.
            // With high at 15 and medium at 14, a left click gives min(14, 15) = 14 and the value
            // stays put. With medium at 1, a right click gives max(1, 0) = 1.
            editor.set("alert-severity.medium", Math.max(1.0, Math.min(high - 1.0, medium + (click.isRightClick() ? -1 : 1))));
            editor.saveAndApply();
            redraw();
        });
        set(21, Items.of("RED_DYE", Lang.t("&cRosso da VL ", "&cRed from VL ") + Text.number(high),
                Lang.t("&aSinistro: +1   &cDestro: -1", "&aLeft: +1   &cRight: -1")), click -> {
            // Red has a floor of medium + 1 and no ceiling. With medium at 5 and high at 6, a
            // right click gives max(6, 5) = 6.
            editor.set("alert-severity.high", Math.max(medium + 1.0, high + (click.isRightClick() ? -1 : 1)));
            editor.saveAndApply();
            redraw();
        });

        // Reads the join notice switch, which defaults to on when the key is missing.
        boolean brand = editor.getBoolean("client-brand.alertOnJoin", true);
        set(23, Items.toggle(brand, Lang.t("Client all'ingresso", "Client on join"),
                List.of(Lang.t("&7Quando uno entra: \"Mario entra con fabric\".", "&7When someone joins: \"Mario joined with fabric\"."),
                        Lang.t("&8E' quello che il client dichiara: un", "&8It is what the client declares: a"),
                        Lang.t("&8client truccato puo' dire \"vanilla\".", "&8hacked client can say \"vanilla\"."))), click -> {
            editor.set("client-brand.alertOnJoin", !brand);
            editor.saveAndApply();
            redraw();
        });
        // The modded-only filter defaults to off, so a missing key reports every client brand.
        boolean modded = editor.getBoolean("client-brand.onlyModded", false);
        set(24, Items.toggle(modded, Lang.t("Solo client non vanilla", "Only non-vanilla clients"),
                List.of(Lang.t("&7Avvisa solo per fabric, forge, lunar...", "&7Alerts only for fabric, forge, lunar..."))), click -> {
            editor.set("client-brand.onlyModded", !modded);
            editor.saveAndApply();
            redraw();
        });

        // fillEmpty comes last so that it fills only the slots that no button has claimed.
        back(27, parent);
        fillEmpty();
    }
}
