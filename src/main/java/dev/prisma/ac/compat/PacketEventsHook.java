package dev.prisma.ac.compat;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.player.User;

import dev.prisma.ac.data.DataManager;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.esp.AntiXrayService;
import dev.prisma.ac.esp.EspPacketListener;
import dev.prisma.ac.esp.FakeStatsFilter;
import dev.prisma.ac.esp.VisibilityService;
import dev.prisma.ac.listener.EntityTrackListener;
import dev.prisma.ac.listener.RotationListener;
import dev.prisma.ac.listener.TeleportMonitor;
import dev.prisma.ac.staff.test.BotGuardListener;

import io.github.retrooper.packetevents.factory.spigot.SpigotPacketEventsBuilder;

import java.net.InetAddress;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * La finestra su PacketEvents: l'unica classe che ne tocca l'API.
 */
public final class PacketEventsHook {

    private PacketEventsHook() {
    }

    /**
     * Crea e carica l'API di PacketEvents, senza ricodifica di default ne' controllo degli aggiornamenti.
     */
    public static void load(JavaPlugin plugin) {
        // setAPI must come before the settings are changed and before load runs; start() relies on
        // the API set here.
        PacketEvents.setAPI(SpigotPacketEventsBuilder.build(plugin));
        PacketEvents.getAPI().getSettings().reEncodeByDefault(false).checkForUpdates(false);
        // This only loads; init runs later in start(), after the listeners are registered.
        PacketEvents.getAPI().load();
    }

    /**
     * Registra gli ascoltatori dei pacchetti e avvia PacketEvents.
     */
    public static void start(DataManager dataManager, AntiXrayService antiXray, FakeStatsFilter fakeStats,
            VisibilityService visibility) {
        PacketEvents.getAPI().getEventManager().registerListener(new RotationListener(dataManager));
        PacketEvents.getAPI().getEventManager().registerListener(new BotGuardListener());
        PacketEvents.getAPI().getEventManager().registerListener(new BotGuardListener.InfoTracker());
        PacketEvents.getAPI().getEventManager().registerListener(new TeleportMonitor(dataManager));
        PacketEvents.getAPI().getEventManager().registerListener(new EntityTrackListener(dataManager));
        PacketEvents.getAPI().getEventManager().registerListener(new EspPacketListener(dataManager, antiXray, fakeStats, visibility));
        // Init comes after every registration, so all listeners are in place before PacketEvents
        // starts.
        PacketEvents.getAPI().init();
        try {
            // Any failure leaves PlayerData.serverProtocol with whatever value it already had.
            PlayerData.serverProtocol = PacketEvents.getAPI().getServerManager().getVersion().getProtocolVersion();
        } catch (Throwable ignored) {
            // Versione del server sconosciuta: serverProtocol resta com'e'.
        }
    }

    /**
     * Spegne PacketEvents.
     */
    public static void terminate() {
        PacketEvents.getAPI().terminate();
    }

    /**
     * L'indirizzo della connessione come la vede PacketEvents, o {@code null}.
     */
    public static InetAddress wireAddress(Player player) {
        User user = PacketEvents.getAPI().getPlayerManager().getUser(player);
        // Null when PacketEvents has no user or no address for the player; the result carries no
        // port.
        return user == null || user.getAddress() == null ? null : user.getAddress().getAddress();
    }

    /** Il canale netty del giocatore, o {@code null}. */
    public static Object channel(Player player) {
        User user = PacketEvents.getAPI().getPlayerManager().getUser(player);
        // Returned as Object, so callers need no netty type.
        return user == null ? null : user.getChannel();
    }

    /** Il ping misurato da PacketEvents. */
    public static int ping(Player player) {
        return PacketEvents.getAPI().getPlayerManager().getPing(player);
    }
}
