package dev.prisma.ac.gui;

import dev.prisma.ac.staff.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Costruttori di ItemStack per i menu. Tutti i testi passano da Text (colori
 * &x) e le descrizioni possono stare su piu' righe.
 */
public final class Items {

    private Items() {
    }

    /** Materiale per nome; se sconosciuto o non un oggetto, PAPER. */
    public static Material material(String name) {
        // Unknown names and materials that have no item form both fall back to PAPER, so a stack
        // can always be built.
        Material resolved = name == null ? null : Material.matchMaterial(name);
        return resolved != null && resolved.isItem() ? resolved : Material.PAPER;
    }

    /** Voce generica: materiale + nome colorato + descrizione. */
    public static ItemStack of(String material, String name, String... lore) {
        // The varargs array is wrapped as a fixed-size list; decorate only reads it.
        return of(material, name, Arrays.asList(lore));
    }

    public static ItemStack of(String material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material(material));
        return decorate(item, name, lore);
    }

    /** Effetto "incantato" tramite l'override del glint. */
    public static ItemStack glow(ItemStack item, boolean on) {
        // With on false the item is returned untouched, so this never removes an existing glint.
        if (!on) return item;
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Throwable also covers a missing method on server APIs that lack the glint override.
            try {
                meta.setEnchantmentGlintOverride(true);
            } catch (Throwable ignored) {
                // Server senza override del glint: la voce resta senza effetto.
            }
            // getItemMeta hands back a copy, so the change only sticks once it is written back.
            item.setItemMeta(meta);
        }
        return item;
    }

    /** Testa di un giocatore, con nome e descrizione. */
    public static ItemStack head(org.bukkit.OfflinePlayer owner, String name, List<String> lore) {
        ItemStack item = new ItemStack(material("PLAYER_HEAD"));
        ItemMeta meta = item.getItemMeta();
        // A null owner or a meta that is not a SkullMeta leaves a plain head.
        if (meta instanceof SkullMeta skull && owner != null) {
            try {
                skull.setOwningPlayer(owner);
                item.setItemMeta(skull);
            } catch (Throwable ignored) {
                // Profilo non risolvibile: la voce resta utilizzabile senza testa.
            }
        }
        // decorate reads the meta again, so the owner must already be written to the item at this
        // point.
        return decorate(item, name, lore);
    }

    /** Riempitivo della cornice, senza nome visibile. */
    public static ItemStack filler() {
        // The single-space name counts as no name in isFiller, but only if the theme material is a
        // stained glass pane.
        return of(Theme.border(), " ");
    }

    /** Riempitivo nel colore d'accento del tema. */
    public static ItemStack accent() {
        return of(Theme.accent(), " ");
    }

    /** Vero se lo slot e' vuoto o contiene un pannello di vetro senza nome. */
    public static boolean isFiller(ItemStack item) {
        if (item == null) return true;
        // Items that are not glass panes are never filler, even without a name.
        if (!item.getType().name().endsWith("_STAINED_GLASS_PANE")) return false;
        ItemMeta meta = item.getItemMeta();
        return meta == null || !meta.hasDisplayName() || meta.getDisplayName().trim().isEmpty();
    }

    /**
     * Voce-leva: dye verde con glint se attiva, grigio senza glint se spenta;
     * la riga di stato e' in cima alla lore, poi "Click: ..." come azione prossima.
     */
    public static ItemStack toggle(boolean on, String name, List<String> lore) {
        List<String> full = new ArrayList<>();
        // Lore order: state line, then the caller's lines, then a blank spacer, then a click hint
        // naming the opposite of the current state.
        full.add(Theme.toggleLine(on));
        full.addAll(lore);
        full.add("");
        full.add("&eClick: " + (on ? Lang.t("spegni", "turn off") : Lang.t("accendi", "turn on")));
        return glow(of(on ? "LIME_DYE" : "GRAY_DYE",
                (on ? "&a" : "&7") + name, full), on);
    }

    /**
     * Applica nome e lore. Ogni \n nella lore diventa una riga separata; le
     * righe senza colore iniziale prendono il grigio.
     */
    private static ItemStack decorate(ItemStack item, String name, List<String> lore) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.setDisplayName(Text.color(Theme.name(name)));
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (String entry : lore) {
            // Null entries are skipped. An empty entry still yields one empty line.
            if (entry == null) continue;
            for (String line : entry.split("\n")) {
                // Example: "Cooldown" becomes "&7Cooldown" and "&cHigh" stays as it is. split
                // drops trailing empties, so "a\n" gives only "a".
                lines.add(line.isEmpty() ? "" : (line.startsWith("&") ? line : "&7" + line));
            }
        }
        List<String> out = new java.util.ArrayList<>();
        for (String line : Theme.lore(lines)) out.add(Text.color(line));
        meta.setLore(out);
        hideExtras(meta);
        item.setItemMeta(meta);
        return item;
    }

    /** Nasconde i dettagli extra del tooltip, per i flag che il server conosce. */
    public static void hideExtras(ItemMeta meta) {
        // Flags are looked up by name, so a constant missing from an older API fails at runtime,
        // not at class load.
        for (String name : new String[]{"HIDE_ATTRIBUTES", "HIDE_ENCHANTS",
                "HIDE_UNBREAKABLE", "HIDE_DESTROYS", "HIDE_PLACED_ON",
                "HIDE_ADDITIONAL_TOOLTIP", "HIDE_DYE", "HIDE_ARMOR_TRIM"}) {
            try {
                meta.addItemFlags(org.bukkit.inventory.ItemFlag.valueOf(name));
            } catch (IllegalArgumentException ignored) {
                // flag sconosciuto su questo server: si salta il singolo, gli altri restano
            }
        }
    }
}
