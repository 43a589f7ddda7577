/*
 * Edits the discord.* settings through the staff ConfigEditor. It covers an enable toggle, the
 * webhook URL typed in chat, three feature toggles, the alert cooldown and a test-message button.
 * Values are read once in build and captured by the click handlers. Each handler writes with set,
 * calls saveAndApply, then redraw or open, so the next build reads the new values. Saving a
 * webhook also switches discord.enabled on, and clearing it switches it off.
 */
package dev.prisma.ac.gui.menu;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.gui.Items;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.gui.Menu;
import dev.prisma.ac.staff.ConfigEditor;
import dev.prisma.ac.staff.Text;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/** Webhook Discord: come aggiungerlo si spiega da solo. */
public final class DiscordMenu extends Menu {

    /**
     * Menu reopened by the back button in slot 18.
     */
    private final Menu parent;

    public DiscordMenu(PrismaPlugin plugin, Player viewer, Menu parent) {
        super(plugin, viewer);
        this.parent = parent;
    }

    @Override
    protected String title() {
        return "&8Discord";
    }

    @Override
    protected int rows() {
        return 3;
    }

    @Override
    protected void build() {
        ConfigEditor editor = plugin.getStaff().getEditor();
        // Defaults to an empty string, so the blank checks below need no null test. Blank means no
        // webhook is stored.
        String url = editor.getString("discord.webhook", "");
        boolean on = editor.getBoolean("discord.enabled", false);

        set(10, Items.toggle(on, "Discord", List.of(url.isBlank()
                ? Lang.t("&cPrima incolla il webhook (qui accanto).", "&cPaste the webhook first (next to this).")
                : Lang.t("&7Webhook impostato.", "&7Webhook set."))),
                click -> {
                    // Flips the value captured at build. The redraw afterwards rebuilds the
                    // handlers, so a second click flips it back instead of writing the same value
                    // again.
                    editor.set("discord.enabled", !on);
                    editor.saveAndApply();
                    redraw();
                });

        set(11, Items.of("NAME_TAG", "&bWebhook",
                        url.isBlank() ? Lang.t("&cNon impostato", "&cNot set")
                                : "&7..." + url.substring(Math.max(0, url.length() - 12)),
                        "",
                        Lang.t("&7Su Discord: Impostazioni del canale ->",
                                "&7On Discord: Channel settings ->"),
                        Lang.t("&7Integrazioni -> Webhook -> Copia URL.",
                                "&7Integrations -> Webhooks -> Copy Webhook URL."),
                        Lang.t("&7Poi incollalo in chat.", "&7Then paste it in chat."),
                        "", Lang.t("&eClick: incolla   &eQ: cancella", "&eClick: paste   &eQ: clear")),
                click -> {
                    // DROP and CONTROL_DROP are the Q and Ctrl+Q presses named in the lore.
                    // Clearing also writes discord.enabled false, so the clear does not leave it
                    // on. The lore above shows only the last 12 characters of a stored URL;
                    // Math.max keeps the start index at 0 or above for shorter ones.
                    if (click == ClickType.DROP || click == ClickType.CONTROL_DROP) {
                        editor.set("discord.webhook", "");
                        editor.set("discord.enabled", false);
                        editor.saveAndApply();
                        redraw();
                        return;
                    }
                    chat().ask(viewer, Lang.t("Incolla l'URL del webhook (https://discord.com/api/webhooks/...)",
                                    "Paste the webhook URL (https://discord.com/api/webhooks/...)"),
                            text -> {
                                String value = text.trim();
                                if (!value.startsWith("https://")) {
                                    viewer.sendMessage(Text.color(Lang.t("&cNon sembra un URL di webhook.",
                                            "&cThat does not look like a webhook URL.")));
                                } else {
                                    editor.set("discord.webhook", value);
                                    // Storing a URL enables Discord in the same save.
                                    editor.set("discord.enabled", true);
                                    editor.saveAndApply();
                                    viewer.sendMessage(Text.color("&8[&bPrisma&8] "
                                            + Lang.t("&aWebhook salvato. Premi Prova per controllare.",
                                                    "&aWebhook saved. Press Test to check it.")));
                                }
                                // Runs after both outcomes, so the reopened menu shows the current
                                // URL tail.
                                open();
                            }, this::open);
                });

        // Each of the three toggles uses the helper below with its own key and default.
        toggle(12, "discord.alerts", true, "Alert",
                Lang.t("&7Un messaggio per ogni flag (al massimo", "&7One message per flag (at most"),
                Lang.t("&7uno ogni pausa per giocatore e check).", "&7one per cooldown for each player and check)."));
        toggle(13, "discord.punishments", true, Lang.t("Punizioni", "Punishments"),
                Lang.t("&7Ban, kick, avvisi e sban.", "&7Bans, kicks, warnings and unbans."));
        toggle(14, "discord.staffChat", false, Lang.t("Chat staff", "Staff chat"),
                Lang.t("&7Anche i messaggi della chat staff.", "&7Staff chat messages too."));

        // Falls back to 30 seconds when the key is unset.
        double cooldown = editor.getDouble("discord.alertCooldownSeconds", 30.0);
        set(15, Items.of("CLOCK", Lang.t("&bPausa fra alert uguali", "&bCooldown between identical alerts"),
                        "&7" + Text.number(cooldown) + Lang.t(" secondi (stesso giocatore e check)",
                                " seconds (same player and check)"),
                        "", Lang.t("&aSinistro: +10   &cDestro: -10", "&aLeft: +10   &cRight: -10")),
                click -> {
                    // Left-click adds 10 and right-click subtracts 10, floored at 0. From 5
                    // seconds, a right-click gives max(0, -5) = 0.
                    editor.set("discord.alertCooldownSeconds",
                            Math.max(0, cooldown + (click.isRightClick() ? -10 : 10)));
                    editor.saveAndApply();
                    redraw();
                });

        set(16, Items.of("LIGHTNING_ROD", Lang.t("&bProva", "&bTest"),
                        Lang.t("&7Manda un messaggio di prova sul canale.",
                                "&7Sends a test message to the channel."), "",
                        Lang.t("&eClick: manda", "&eClick: send")),
                click -> {
                    // Asks the Discord component itself rather than reading discord.enabled from
                    // the editor, and sends nothing when it reports disabled.
                    if (!plugin.getStaff().getDiscord().isEnabled()) {
                        viewer.sendMessage(Text.color(Lang.t("&cDiscord e' spento o manca il webhook.",
                                "&cDiscord is off or the webhook is missing.")));
                        return;
                    }
                    plugin.getStaff().getDiscord().info(
                            Lang.t(":white_check_mark: Prova da **", ":white_check_mark: Test from **")
                                    + viewer.getName() + Lang.t("**: PrismaAC e' collegato.",
                                            "**: PrismaAC is connected."));
                    // Only confirms that info was called; no delivery result is checked here.
                    viewer.sendMessage(Text.color("&8[&bPrisma&8] " + Lang.t(
                            "&7Messaggio mandato: controlla il canale.",
                            "&7Message sent: check the channel.")));
                });

        // First slot of the bottom row in this 27-slot menu.
        back(18, parent);
        fillEmpty();
    }

    /**
     * Reads path, using def only when the key is unset, and shows it as a toggle item with the
     * given lore. On click it stores the opposite of the value read, saves and redraws.
     */
    private void toggle(int slot, String path, boolean def, String name, String... lore) {
        ConfigEditor editor = plugin.getStaff().getEditor();
        boolean on = editor.getBoolean(path, def);
        set(slot, Items.toggle(on, name, java.util.List.of(lore)), click -> {
            editor.set(path, !on);
            editor.saveAndApply();
            redraw();
        });
    }
}
