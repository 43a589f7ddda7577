/*
 * Records the client brand each player reports and announces it to alert viewers shortly after
 * they join. Packet callbacks decode brand plugin messages from the configuration or play phase,
 * clean the text and store it in a concurrent map keyed by UUID; the join handler reads that map
 * in a delayed scheduler task, and the quit handler removes the entry. load sets the two alert
 * flags the delayed task reads; until it runs, join alerts are on and every brand is shown.
 */
package dev.prisma.ac.staff;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.configuration.client.WrapperConfigClientPluginMessage;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPluginMessage;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.gui.Lang;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Captures the client brand that each player sends on the {@code minecraft:brand}
 * (or legacy {@code MC|Brand}) plugin-messaging channel, and shows it to alert viewers
 * on join: {@code joined with fabric}.
 */
public final class ClientBrands extends PacketListenerAbstract implements Listener {

    private final PrismaPlugin plugin;
    /**
     * Written from packet callbacks and read by the scheduled join task and brand(), hence the
     * concurrent map; a player has no key until a non-empty brand arrives.
     */
    private final Map<UUID, String> brands = new ConcurrentHashMap<>();
    /**
     * Volatile so values set by load are seen by the scheduled join task.
     */
    private volatile boolean joinAlerts = true;
    private volatile boolean onlyModded;

    public ClientBrands(PrismaPlugin plugin) {
        super(PacketListenerPriority.MONITOR);
        this.plugin = plugin;
    }

    /** {@code client-brand:} section of config.yml. */
    public void load(FileConfiguration config) {
        this.joinAlerts = config.getBoolean("client-brand.alertOnJoin", true);
        this.onlyModded = config.getBoolean("client-brand.onlyModded", false);
    }

    /** The recorded brand, or {@code "?"} if the player hasn't reported one yet. */
    public String brand(UUID uuid) {
        String brand = brands.get(uuid);
        return brand == null ? "?" : brand;
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        try {
            String channel;
            byte[] data;
            // The brand can arrive in either connection phase, and each phase has its own wrapper
            // type for the same channel and payload.
            if (event.getPacketType() == PacketType.Configuration.Client.PLUGIN_MESSAGE) {
                WrapperConfigClientPluginMessage w = new WrapperConfigClientPluginMessage(event);
                channel = w.getChannelName();
                data = w.getData();
            } else if (event.getPacketType() == PacketType.Play.Client.PLUGIN_MESSAGE) {
                WrapperPlayClientPluginMessage w = new WrapperPlayClientPluginMessage(event);
                channel = w.getChannelName();
                data = w.getData();
            } else {
                return; // not a plugin message
            }
            if (channel == null
                    || (!channel.equals("minecraft:brand") && !channel.equals("MC|Brand"))) {
                return;
            }
            UUID uuid = event.getUser() == null ? null : event.getUser().getUUID();
            if (uuid == null || data == null) return;
            // A later brand message overwrites the stored one, while a payload that cleans to
            // empty leaves any earlier brand in place.
            String brand = clean(readString(data));
            if (!brand.isEmpty()) brands.put(uuid, brand);
        } catch (RuntimeException ignored) {
            // The brand is purely cosmetic: never throw on a malformed plugin message.
        }
    }

    /** Strips color-code markers, control chars and non-printables; bounds the length (<=32). */
    static String clean(String raw) {
        if (raw == null) return "";
        // The cap counts kept characters only and trim runs after it, so the result can be shorter
        // than 32; a name padded with spaces and holding a bell character comes back as just the
        // name. Surrogates are dropped whole, so no half pair is left at the cut.
        StringBuilder out = new StringBuilder(Math.min(raw.length(), 32));
        for (int i = 0; i < raw.length() && out.length() < 32; i++) {
            char c = raw.charAt(i);
            if (c == '§' || c == '&' || Character.isISOControl(c)
                    || Character.getType(c) == Character.FORMAT
                    || Character.isSurrogate(c)) {
                continue;
            }
            out.append(c);
        }
        return out.toString().trim();
    }

    /** Reads a VarInt-length-prefixed UTF-8 string — the {@code minecraft:brand} payload format. */
    static String readString(byte[] data) {
        // Each byte adds its low 7 bits at the next 7-bit position, least significant first, until
        // a byte with the high bit clear; data starting 0x06 followed by "fabric" gives length 6
        // and i=1, returning "fabric".
        int value = 0;
        int position = 0;
        int i = 0;
        while (i < data.length) {
            byte b = data[i++];
            value |= (b & 0x7F) << position;
            if ((b & 0x80) == 0) break;
            position += 7;
            // A fifth byte that still has the high bit set returns null, which clean turns into an
            // empty brand that is not stored.
            if (position >= 32) return null; // VarInt overflow
        }
        // Falls back when the declared length runs past the payload; the prefix bytes are then
        // decoded with the text, and clean removes them where they are control characters.
        if (value < 0 || i + value > data.length) {
            // No valid length prefix: best-effort decode of the whole payload.
            return new String(data, StandardCharsets.UTF_8).trim();
        }
        // Empty data skips the loop and yields an empty string here.
        return new String(data, i, value, StandardCharsets.UTF_8);
    }

    static boolean isVanilla(String brand) {
        // Case-insensitive match against the three brand names treated as unmodded; brand must be
        // non-null, which brand() guarantees.
        String b = brand.toLowerCase(Locale.ROOT);
        return b.equals("vanilla") || b.equals("paper") || b.equals("spigot");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // With alerts off no task is scheduled, but the map is still filled for brand() lookups.
        if (!joinAlerts) return;
        final Player player = event.getPlayer();
        // ~2s later, so the brand packet has time to arrive.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The player may have left during the delay, in which case onQuit has already removed
            // their brand.
            if (!player.isOnline()) return;
            String brand = brand(player.getUniqueId());
            // With onlyModded, players with no recorded brand yet are skipped along with
            // vanilla-like brands.
            if (onlyModded && (brand.equals("?") || isVanilla(brand))) return;
            String line = Text.color("&8[&bPrisma&8] &f" + player.getName()
                    + Lang.t(" &7entra con &b", " &7joined with &b") + brand);
            // Offline viewers resolve to null and are skipped, and the joining player never
            // receives their own alert.
            for (UUID uuid : plugin.getAlertViewers()) {
                Player viewer = Bukkit.getPlayer(uuid);
                if (viewer != null && !viewer.equals(player)) viewer.sendMessage(line);
            }
        }, 40L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the entry keeps the map from growing with departed players, so a rejoining
        // player shows "?" until a new brand arrives.
        brands.remove(event.getPlayer().getUniqueId());
    }
}
