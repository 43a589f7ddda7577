// Stand-in for PacketEvents (see README): its presence as the plugin "packetevents".
package standin.server;

import java.io.StringReader;

import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin "packetevents" as the server lists it. The stand-in PacketEvents classes are on the
 * server's class path; a plugin that uses them builds its own API instance (PacketEvents.setAPI).
 */
public final class PacketEventsPlugin extends JavaPlugin {
    static PluginDescriptionFile description() {
        try {
            return new PluginDescriptionFile(new StringReader(
                    "name: packetevents\nversion: stand-in\nmain: " + PacketEventsPlugin.class.getName() + "\n"));
        } catch (InvalidDescriptionException e) {
            throw new IllegalStateException(e);
        }
    }
}
