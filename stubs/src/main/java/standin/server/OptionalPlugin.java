// Stand-in for WorldGuard, Floodgate and ViaVersion (see README): their presence as plugins.
package standin.server;

import com.sk89q.worldguard.WorldGuard;
import com.viaversion.viaversion.api.Via;
import com.viaversion.viaversion.api.ViaAPI;

import java.io.StringReader;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.floodgate.api.FloodgateApi;

/**
 * The plugins "WorldGuard", "floodgate" and "ViaVersion", loaded when the start asks for them
 * (--with). While enabled each one's API answers from what the server set: regions, Bedrock
 * players, client versions.
 */
public final class OptionalPlugin extends JavaPlugin {
    static final List<String> NAMES = List.of("WorldGuard", "floodgate", "ViaVersion");

    /** The description of the stand-in named (in any case). */
    static PluginDescriptionFile description(String name) {
        String real = NAMES.stream().filter(n -> n.equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no stand-in plugin " + name + " (one of " + NAMES + ")"));
        try {
            return new PluginDescriptionFile(new StringReader(
                    "name: " + real + "\nversion: stand-in\nmain: " + OptionalPlugin.class.getName() + "\n"));
        } catch (InvalidDescriptionException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public void onEnable() { set(true); }
    @Override public void onDisable() { set(false); }

    private void set(boolean on) {
        switch (getName().toLowerCase(Locale.ROOT)) {
            case "worldguard" -> WorldGuard.setInstance(on ? new WorldGuard() : null);
            case "floodgate" -> FloodgateApi.setInstance(on ? new FloodgateApi() : null);
            default -> Via.setAPI(on ? new ViaAPI() : null);
        }
    }

    /** A client joins (protocol > 0) or leaves (0): Floodgate knows it if Bedrock, ViaVersion its version. */
    static void connection(UUID uuid, boolean bedrock, int protocol) {
        FloodgateApi floodgate = FloodgateApi.getInstance();
        if (floodgate != null) floodgate.setPlayer(uuid, bedrock && protocol > 0);
        ViaAPI via = Via.getAPI();
        if (via != null) via.setPlayerVersion(uuid, protocol);
    }
}
