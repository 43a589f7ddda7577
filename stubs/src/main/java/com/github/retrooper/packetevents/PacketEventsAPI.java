// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.manager.player.PlayerManager;
import com.github.retrooper.packetevents.manager.server.ServerManager;
import com.github.retrooper.packetevents.settings.PacketEventsSettings;

/** One instance per plugin that builds it; listeners run once it is initialized. */
public class PacketEventsAPI {
    private final Object plugin;
    private final PacketEventsSettings settings = new PacketEventsSettings();
    private final EventManager eventManager = new EventManager();
    private final PlayerManager playerManager = new PlayerManager();
    private final ServerManager serverManager = new ServerManager();
    private volatile boolean loaded;
    private volatile boolean initialized;

    public PacketEventsAPI(Object plugin) {
        this.plugin = plugin;
    }

    public Object getPlugin() {
        return plugin;
    }

    public PacketEventsSettings getSettings() {
        return settings;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }

    public ServerManager getServerManager() {
        return serverManager;
    }

    public void load() {
        // In PacketEvents, load prepares the injection into the server's network channels; here it
        // only sets the flag.
        loaded = true;
    }

    public void init() {
        if (!loaded) load();
        initialized = true;
    }

    public void terminate() {
        initialized = false;
        eventManager.unregisterAllListeners();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
