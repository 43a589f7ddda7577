/*
 * Collects one line of chat as a player's answer. ask shows the prompt and stores a request under
 * the player's UUID with a two-minute deadline. onChat runs on the async chat thread, takes that
 * request and hides the message. It then passes the trimmed text to the callbacks on the main
 * thread. A chat message that has no live request is only checked for webhook links.
 */
package dev.prisma.ac.gui;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.staff.ConfigEditor;
import dev.prisma.ac.staff.Text;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Input testo in chat. Il giocatore scrive il valore nella chat; il messaggio
 * viene cancellato e la risposta torna al chiamante sul main thread.
 * "annulla" o "cancel" chiude senza passare il valore.
 */
public final class ChatInput implements Listener {

    /** Tempo massimo per rispondere: oltre, l'input scade da solo. */
    private static final long TIMEOUT_MS = 120_000L;

    /**
     * expires is an absolute time in milliseconds. Asked at t=1000, it is 121000, and a reply at
     * exactly 121000 still counts.
     */
    private record Pending(Consumer<String> onInput, Runnable onCancel, long expires) {}

    private final PrismaPlugin plugin;
    /**
     * A concurrent map, because onChat reads and removes entries off the main thread while ask and
     * cancel write them.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    public ChatInput(PrismaPlugin plugin) {
        this.plugin = plugin;
    }

    public void ask(Player player, String prompt, Consumer<String> onInput, Runnable onCancel) {
        player.closeInventory();
        player.sendMessage(Text.color("&8&m------------------------------"));
        for (String line : prompt.split("\n")) player.sendMessage(Text.color("&b" + line));
        player.sendMessage(Text.color(Lang.t(
                "&7Scrivi in chat, oppure &cannulla&7.", "&7Type in chat, or &ccancel&7.")));
        player.sendMessage(Text.color("&8&m------------------------------"));
        // A second ask for the same player replaces the earlier request, whose callbacks then
        // never run.
        pending.put(player.getUniqueId(),
                new Pending(onInput, onCancel, System.currentTimeMillis() + TIMEOUT_MS));
    }

    public boolean isWaiting(Player player) {
        return pending.containsKey(player.getUniqueId());
    }

    public void cancel(Player player) {
        pending.remove(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        // Removing rather than reading consumes each request once. An expired request is dropped
        // here too, and its message continues as normal chat.
        Pending request = pending.remove(event.getPlayer().getUniqueId());
        if (request != null && System.currentTimeMillis() <= request.expires()) {
            event.setCancelled(true); // l'input non arriva agli altri giocatori
            String message = event.getMessage().trim();
            // The callbacks touch server state, so they are moved to the main thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Il valore viene consumato dentro una sessione dell'editor, se disponibile.
                if (message.equalsIgnoreCase("annulla") || message.equalsIgnoreCase("cancel")) {
                    event.getPlayer().sendMessage(
                            Text.color(Lang.t("&7Annullato.", "&7Cancelled.")));
                    // onCancel may be null; onInput is not checked.
                    if (request.onCancel() != null) request.onCancel().run();
                } else {
                    // Only onInput runs inside an editor session, and only when staff services are
                    // loaded.
                    ConfigEditor editor = plugin.getStaff() == null ? null
                            : plugin.getStaff().getEditor();
                    if (editor != null) editor.beginEdit(event.getPlayer());
                    try {
                        request.onInput().accept(message);
                    } finally {
                        // Closing in finally ends the session even if onInput throws.
                        if (editor != null) editor.endEdit();
                    }
                }
            });
            return;
        }

        // Un webhook Discord incollato in chat per sbaglio non deve comparire agli altri.
        String lower = event.getMessage().toLowerCase(java.util.Locale.ROOT);
        // The text was lowercased first, so the match ignores case.
        if (lower.contains("/api/webhooks/")) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(Text.color(Lang.t(
                    "&cQuel link sembra un webhook di Discord: non l'ho mandato",
                    "&cThat link looks like a Discord webhook: I did not send it")
                    + Lang.t(" in chat. Riapri /prisma settings -> Discord e incollalo li'.",
                    " to the chat. Reopen /prisma settings -> Discord and paste it there.")));
        }
    }
}
