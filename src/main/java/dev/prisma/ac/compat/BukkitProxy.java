package dev.prisma.ac.compat;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Is this server behind a proxy (BungeeCord or Velocity)?
 *
 * <p>Answered from the server's own configuration rather than from player addresses.
 */
public final class BukkitProxy {

    private BukkitProxy() {}

    /** true if any configuration source says the server is behind a proxy. */
    public static boolean behindProxy() {
        // 1. spigot.yml: settings.bungeecord.
        try {
            // Checked first: the bungeecord switch in spigot.yml.
            if (Bukkit.spigot().getSpigotConfig().getBoolean("settings.bungeecord", false)) {
                return true;
            }
        } catch (Throwable ignore) { /* not Spigot/Paper, or API moved: fall through */ }

        // 2. Paper's resolved config through the API: its native proxy support, probed at
        //    every known path.
        try {
            Object spigot = Bukkit.spigot();
            // Looked up by reflection, so a server without getPaperConfig throws here and falls
            // through.
            Object paper = Server.Spigot.class.getMethod("getPaperConfig").invoke(spigot);
            if (paper instanceof ConfigurationSection c) {
                if (c.getBoolean("proxies.velocity.enabled", false)
                    || c.getBoolean("proxies.proxy-protocol", false)
                    || c.getBoolean("settings.velocity-support.enabled", false)) {
                    return true;
                }
            }
        } catch (Throwable ignore) { /* not Paper, or no such section */ }

        // 3. Paper's global config file directly.
        try {
            // This relative path resolves against the working directory.
            File paperGlobal = new File("config", "paper-global.yml");
            if (paperGlobal.isFile()) {
                YamlConfiguration y = YamlConfiguration.loadConfiguration(paperGlobal);
                if (y.getBoolean("proxies.velocity.enabled", false)
                    || y.getBoolean("proxies.proxy-protocol", false)) {
                    return true;
                }
            }
        } catch (Throwable ignore) { }

        // Reached when every source said no or failed; a probe error counts as no proxy.
        return false;
    }
}
