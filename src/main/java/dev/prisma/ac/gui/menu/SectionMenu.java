/*
 * Renders one config section as an editable menu, with a header book of the section's comments and
 * then one button per key, picked by the key's kind as reported by ConfigEditor. A nested section
 * opens another SectionMenu whose section is the dotted path, so menus chain down the config tree
 * and each back button returns one level up. Each edit goes through editor.set or resetToFactory
 * followed by saveAndApply. The menu then redraws, or reopens when the value came from a chat
 * prompt. Q (drop) on a boolean, list or text button restores the factory value instead of editing
 * it.
 */
package dev.prisma.ac.gui.menu;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.gui.Items;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.gui.Menu;
import dev.prisma.ac.gui.ParamEditor;
import dev.prisma.ac.staff.ConfigEditor;
import dev.prisma.ac.staff.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/**
 * Una sezione del config: un pulsante per ogni chiave, con la descrizione
 * presa dai commenti del config.yml.
 */
public final class SectionMenu extends Menu {
    private final Menu parent;
    /**
     * Dotted config path of this section; key paths are built by appending "." and the key.
     */
    private final String section;
    /**
     * Breadcrumb title; each child section appends " / key" to it.
     */
    private final String label;

    public SectionMenu(PrismaPlugin plugin, Player viewer, Menu parent, String section, String label) {
        super(plugin, viewer);
        this.parent = parent;
        this.section = section;
        this.label = label;
    }

    @Override
    protected String title() {
        return "&8" + label;
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    protected void build() {
        ConfigEditor editor = plugin.getStaff().getEditor();

        List<String> header = new ArrayList<>();
        // Counts every wrapped line, including those past the limit, so the check below knows
        // whether anything was cut.
        int lines = 0;
        for (String line : editor.comments(section)) {
            for (String wrapped : Text.wrap(line, 44, "&7")) {
                // Only the first 18 wrapped lines, each at most 44 characters, go into the header
                // book. With 20 wrapped lines, 18 are shown and the note below is added.
                if (lines++ < 18) {
                    header.add(wrapped);
                }
            }
        }
        if (lines > 18) {
            header.add(Lang.t("&8... (il resto nel config.yml)", "&8... (the rest is in config.yml)"));
        }
        set(4, Items.of("BOOK", "&b&l" + label, header));

        // Key buttons use slots 9 to 35, the three middle rows, while rows 0 and 4 hold the header
        // and the controls.
        int slot = 9;
        for (String key : editor.keys(section)) {
            // The check runs before each key, so a section with more keys than fit leaves the
            // later ones without buttons.
            if (slot > 35) {
                break;
            }
            String path = section + "." + key;
            // This key is never given a button in this menu.
            if (path.equals("antiEsp.blocks.mode")) {
                continue;
            }
            switch (editor.kind(path)) {
                // A subsection opens a new SectionMenu on the full path, with this menu as parent
                // and the label extended as a breadcrumb.
                case SECTION -> {
                    List<String> lore = help(editor, key);
                    lore.add("");
                    lore.add(Lang.t("&eClick: apri", "&eClick: open"));
                    set(slot++, Items.of("CHEST", "&b" + key + " &7>", lore),
                            click -> new SectionMenu(plugin, viewer, this, path, label + " / " + key).open());
                }
                case BOOLEAN -> {
                    // The value is read when the button is built, and redraw rebuilds it, so each
                    // click flips the value as it was when the menu was last drawn.
                    boolean on = editor.getBoolean(path, false);
                    set(slot++, Items.toggle(on, key, help(editor, key)), click -> {
                        // Q or Ctrl+Q restores the factory value; any other click flips it.
                        if (click == ClickType.DROP || click == ClickType.CONTROL_DROP) {
                            editor.resetToFactory(path);
                        } else {
                            editor.set(path, !on);
                        }
                        editor.saveAndApply();
                        redraw();
                    });
                }
                case NUMBER -> {
                    set(slot++, ParamEditor.render(plugin, path, key, null),
                            click -> ParamEditor.click(plugin, this, viewer, path, key, click));
                }
                // list and string place their own button and return the next free slot. Kinds not
                // handled here get no button and use no slot.
                case LIST -> slot = list(editor, slot, path, key);
                case STRING -> slot = string(editor, slot, path, key);
                default -> { }
            }
        }

        back(36, parent);
        fillRow(0);
        fillRow(4);
    }

    /** Descrizione della chiave, già mandata a capo. */
    private List<String> help(ConfigEditor editor, String key) {
        // Wraps each help line of the key to 42 characters in gray and returns a new list, which
        // callers then extend with click hints.
        List<String> lore = new ArrayList<>();
        for (String line : editor.keyHelp(section, key)) {
            lore.addAll(Text.wrap(line, 42, "&7"));
        }
        return lore;
    }

    private int list(ConfigEditor editor, int slot, String path, String key) {
        List<String> values = editor.getStringList(path);
        List<String> lore = new ArrayList<>();
        lore.add(Lang.t("&7Voci: &f", "&7Entries: &f") + values.size());
        // Previews at most 12 entries; a list of 15 shows 12 followed by "... plus 3".
        for (int i = 0; i < Math.min(12, values.size()); i++) {
            lore.add("&8- &f" + values.get(i));
        }
        if (values.size() > 12) {
            lore.add(Lang.t("&8... e altre ", "&8... plus ") + (values.size() - 12));
        }
        lore.addAll(help(editor, key));
        lore.add("");
        lore.add(Lang.t("&aSinistro: aggiungi   &cDestro: togli", "&aLeft: add   &cRight: remove"));
        lore.add(Lang.t("&eQ: valori di fabbrica", "&eQ: factory defaults"));

        set(slot, Items.of("PAPER", "&b" + key, lore), click -> {
            // Q resets the whole list to its factory value without asking.
            if (click == ClickType.DROP || click == ClickType.CONTROL_DROP) {
                editor.resetToFactory(path);
                editor.saveAndApply();
                redraw();
                return;
            }
            // Right click removes entries; any other click adds them.
            boolean remove = click.isRightClick();
            chat().ask(viewer, (remove
                            ? Lang.t("Voce da togliere da ", "Entry to remove from ")
                            : Lang.t("Voce da aggiungere a ", "Entry to add to ")) + key
                            + Lang.t("\n(piu' voci separate da spazio o virgola, es. diamond_ore emerald_ore)",
                            "\n(several entries separated by space or comma, e.g. diamond_ore emerald_ore)"),
                    text -> {
                        // Reads the list again when the answer arrives rather than reusing the
                        // preview's values, and edits a new copy of it.
                        List<String> updated = new ArrayList<>(editor.getStringList(path));
                        int changed = 0;
                        // Splits on runs of commas and whitespace, and a leading separator yields
                        // an empty first token that the isEmpty check skips. Tokens are lowercased
                        // with Locale.ROOT, so matching does not depend on the server locale.
                        for (String raw : text.split("[,\\s]+")) {
                            String value = raw.trim().toLowerCase(Locale.ROOT);
                            if (value.isEmpty()) {
                                continue;
                            }
                            // Adding skips values already present, so they are not counted.
                            // Removing drops one occurrence per token. For a list holding
                            // diamond_ore, adding "Diamond_Ore, emerald_ore" changes only
                            // emerald_ore and reports 1.
                            if (remove ? updated.remove(value) : (!updated.contains(value) && updated.add(value))) {
                                changed++;
                            }
                        }
                        // The config is only written when at least one entry changed.
                        if (changed > 0) {
                            editor.set(path, updated);
                            editor.saveAndApply();
                        }
                        viewer.sendMessage(Text.color("&7" + key + ": &f" + changed
                                + (remove ? Lang.t(" &7voci ", " &7entries ")
                                + Lang.t("tolte", "removed") : Lang.t(" &7voci ", " &7entries ")
                                + Lang.t("aggiunte", "added")) + "."));
                        open();
                    }, this::open);
        });
        return slot + 1;
    }

    private int string(ConfigEditor editor, int slot, String path, String key) {
        // A missing key shows as an empty string.
        String value = editor.getString(path, "");
        List<String> lore = new ArrayList<>();
        lore.add("&f" + value);
        lore.addAll(help(editor, key));
        lore.add("");
        lore.add(Lang.t("&eClick: scrivi   &eQ: fabbrica", "&eClick: type   &eQ: default"));
        set(slot, Items.of("OAK_SIGN", "&b" + key, lore), click -> {
            if (click == ClickType.DROP || click == ClickType.CONTROL_DROP) {
                editor.resetToFactory(path);
                editor.saveAndApply();
                redraw();
                return;
            }
            // The prompt shows the value read at build time, and the reply is stored exactly as
            // typed, without trimming.
            chat().ask(viewer, Lang.t("Nuovo valore per ", "New value for ") + key
                    + Lang.t(" (attuale: ", " (current: ") + value + ")", text -> {
                editor.set(path, text);
                editor.saveAndApply();
                open();
            }, this::open);
        });
        return slot + 1;
    }
}
