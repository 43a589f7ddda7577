package dev.prisma.ac.gui;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.Settings;
import dev.prisma.ac.staff.ConfigEditor;
import dev.prisma.ac.staff.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * Una voce del config, modificabile dal menu.
 *
 * Tre comportamenti, in base alla chiave:
 *  - gli interruttori si alternano al click, senza input;
 *  - i numeri si regolano col click (passo a misura del valore) e si scrivono con shift+click;
 *  - Q riporta al valore di fabbrica.
 */
public final class ParamEditor {

    private ParamEditor() {}

    /** Icona della voce, con la guida del parametro e il confronto col valore di fabbrica. */
    public static ItemStack render(PrismaPlugin plugin, String path, String key, String checkName) {
        ConfigEditor editor = plugin.getStaff().getEditor();
        // Path is expected to end with "." plus the key, or the substring throws;
        // "checks.reach.max" with key "max" gives "checks.reach".
        String where = path.substring(0, path.length() - key.length() - 1);
        boolean toggle = editor.isToggle(key);

        // La guida e' la scheda del manuale se il parametro e' documentato, altrimenti il commento del config.
        List<String> help = help(editor, where, key, checkName != null ? checkName : checkOf(path), toggle);
        double value = editor.getDouble(path, 0.0);
        Double factory = editor.factoryValue(path);
        // A value counts as changed only when a factory value exists; the 1e-9 tolerance keeps
        // floating-point noise from marking it.
        boolean changed = factory != null && Math.abs(factory - value) > 1e-9;

        if (toggle) {
            // Toggles are stored as numbers: 0.5 and above reads as on, so 1.0 is on and 0.0 is
            // off.
            boolean on = value >= 0.5;
            List<String> lore = new ArrayList<>();
            lore.add(on ? Lang.t("&a&lACCESO &8(1)", "&a&lON &8(1)") : Lang.t("&c&lSPENTO &8(0)", "&c&lOFF &8(0)"));
            if (factory != null) {
                lore.add(Lang.t("&8Fabbrica: ", "&8Default: ") + (factory >= 0.5 ? Lang.t("acceso", "on") : Lang.t("spento", "off")));
            }
            if (!help.isEmpty()) {
                lore.add("");
                for (String line : help) lore.addAll(Text.wrap(line, 42, "&7"));
            }
            lore.add("");
            lore.add("&eClick: " + (on ? Lang.t("spegni", "turn off") : Lang.t("accendi", "turn on")));
            lore.add(Lang.t("&eQ: valore di fabbrica", "&eQ: default value"));
            return Items.glow(Items.of(on ? "LEVER" : "TRIPWIRE_HOOK", (on ? "&a" : "&7") + key, lore), on);
        }

        List<String> lore = new ArrayList<>();
        lore.add(Lang.t("&7Valore: &f", "&7Value: &f") + Text.number(value) + (changed ? Lang.t(" &e(modificato)", " &e(changed)") : ""));
        if (factory != null) {
            lore.add(Lang.t("&8Fabbrica: ", "&8Default: ") + Text.number(factory));
        } else {
            lore.add(Lang.t("&8Non e' nel config di fabbrica", "&8Not in the default config"));
        }
        // Per le chiavi scalate mostriamo anche l'effetto della sensibilita' del check.
        if (checkName != null && Settings.isScaledKey(key)) {
            double factor = plugin.getSettings().getSensitivityFactor(checkName);
            if (Math.abs(factor - 1.0) > 1e-9) {
                lore.add(Lang.t("&8Con la sensibilita' attuale: &f", "&8With the current sensitivity: &f")
                        + Text.number(value * factor) + " &8(x" + Text.number(factor) + ")");
            }
        }
        if (!help.isEmpty()) {
            lore.add("");
            for (String line : help) lore.addAll(Text.wrap(line, 42, "&7"));
        }
        // The step grows with the value, so the +/- shown here must come from the same call that
        // click uses.
        double step = ConfigEditor.niceStep(value, editor.isInteger(path));
        lore.add("");
        lore.add(Lang.t("&aSinistro: +", "&aLeft: +") + Text.number(step) + Lang.t("   &cDestro: -", "   &cRight: -") + Text.number(step));
        lore.add(Lang.t("&eShift+click: scrivi il valore", "&eShift+click: type the value"));
        lore.add(Lang.t("&eQ: valore di fabbrica", "&eQ: default value"));
        return Items.of(changed ? "REDSTONE" : "PAPER", "&b" + key, lore);
    }

    /** Guida di un parametro: scheda del manuale se esiste, altrimenti commento del config. */
    static List<String> help(ConfigEditor editor, String where, String key, String check, boolean toggle) {
        Lang.Param param = check == null ? null : Lang.param(check, key);
        if (param != null) return Lang.paramLines(param, toggle);
        return editor.keyHelp(where, key);
    }

    /** Il nome del check nel path "checks.<nome>.<chiave>" (null altrove). */
    static String checkOf(String path) {
        if (!path.startsWith("checks.")) return null;
        String rest = path.substring("checks.".length());
        int dot = rest.indexOf('.');
        // Only exactly one segment may follow the check name: "checks.reach.max" gives "reach",
        // while "checks.reach.a.max" and "checks..max" give null.
        return dot > 0 && rest.indexOf('.', dot + 1) < 0 ? rest.substring(0, dot) : null;
    }

    public static void click(PrismaPlugin plugin, Menu menu, Player viewer, String path, String key, ClickType type) {
        ConfigEditor editor = plugin.getStaff().getEditor();

        // Drop (Q or Ctrl+Q) is handled before the toggle branch, so toggles can be reset to
        // factory too.
        if (type == ClickType.DROP || type == ClickType.CONTROL_DROP) {
            editor.resetToFactory(path);
            editor.saveAndApply();
            menu.redraw();
            return;
        }

        double value = editor.getDouble(path, 0.0);
        // Toggles flip on any click, shift included, so they never ask for typed input.
        if (editor.isToggle(key)) {
            editor.setNumber(path, value >= 0.5 ? 0.0 : 1.0);
            editor.saveAndApply();
            menu.redraw();
            return;
        }

        if (type.isShiftClick()) {
            plugin.getStaff().getChat().ask(viewer,
                    Lang.t("Nuovo valore per ", "New value for ") + key + Lang.t(" (attuale ", " (now ") + Text.number(value) + ")",
                    text -> {
                        Double number = parse(text);
                        Double factory = editor.factoryValue(path);
                        // The rule uses the value captured when the prompt opened, matching the
                        // click rule below.
                        boolean mayBeNegative = value < 0 || (factory != null && factory < 0);
                        if (number == null) {
                            viewer.sendMessage(Text.color(Lang.t("&cNon e' un numero: ", "&cNot a number: ") + text));
                        } else if (number < 0 && !mayBeNegative) {
                            viewer.sendMessage(Text.color("&c" + key + Lang.t(" non puo' essere negativo.", " cannot be negative.")));
                        } else {
                            editor.setNumber(path, number);
                            editor.saveAndApply();
                            // The stored value is read back, so the message shows what the config
                            // now holds rather than the raw input.
                            viewer.sendMessage(Text.color("&a" + key + " = " + Text.number(editor.getDouble(path, number))));
                        }
                        // The menu reopens whether the input was accepted or not; cancelling
                        // reopens it as well.
                        menu.open();
                    },
                    menu::open);
            return;
        }

        double step = ConfigEditor.niceStep(value, editor.isInteger(path));
        // Right click subtracts; every other click type adds.
        double next = type.isRightClick() ? value - step : value + step;
        // Col click non si scende sotto zero, a meno che il valore attuale o quello di fabbrica
        // non siano gia' negativi.
        Double factory = editor.factoryValue(path);
        boolean mayBeNegative = value < 0 || (factory != null && factory < 0);
        // For example, value 0.5 with step 1 becomes 0 instead of -0.5.
        if (!mayBeNegative && next < 0) next = 0;
        editor.setNumber(path, next);
        editor.saveAndApply();
        menu.redraw();
    }

    /** Numero letto in chat: accetta la virgola al posto del punto. */
    public static Double parse(String input) {
        try {
            // Surrounding spaces are trimmed and a comma is read as the decimal point, so " 2,5 "
            // gives 2.5.
            double value = Double.parseDouble(input.trim().replace(',', '.'));
            // "NaN" e "Infinity" passano il parser: si scartano i valori non finiti.
            return Double.isFinite(value) ? value : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
