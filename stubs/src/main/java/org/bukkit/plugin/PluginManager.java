// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

/** The loaded plugins, their event listeners and the declared permissions. */
public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();
    private volatile int permissionChanges;

    /** The loader adds each plugin once constructed and initialised. */
    public synchronized void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
    }

    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name.replace(' ', '_').toLowerCase(Locale.ROOT));
    }

    public synchronized Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    /** Registers the plugin.yml commands and permissions, then calls onEnable. */
    public void enablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin jp && !jp.isEnabled()) {
            List<PluginCommand> commands = commandsOf(plugin);
            for (PluginCommand c : commands) Bukkit.getServer().getCommandMap().register(plugin.getName(), c);
            for (Permission p : plugin.getDescription().getPermissions()) {
                if (getPermission(p.getName()) == null) addPermission(p);
            }
            plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
            try {
                jp.setEnabled(true);
            } catch (Throwable e) {
                Logger.getLogger("Minecraft").log(Level.SEVERE, "Error occurred while enabling "
                        + plugin.getDescription().getFullName() + " (Is it up to date?)", e);
                disablePlugin(plugin);
            }
        }
    }

    /** The plugin.yml commands with their description, usage, aliases and permission. */
    private static List<PluginCommand> commandsOf(Plugin plugin) {
        List<PluginCommand> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : plugin.getDescription().getCommands().entrySet()) {
            // Bukkit logs a severe error for a command name containing a colon; this stub drops it
            // silently.
            if (e.getKey().contains(":")) continue;
            PluginCommand c = new PluginCommand(e.getKey(), plugin);
            Map<String, Object> props = e.getValue();
            if (props.get("description") != null) c.setDescription(String.valueOf(props.get("description")));
            if (props.get("usage") != null) c.setUsage(String.valueOf(props.get("usage")));
            if (props.get("permission") != null) c.setPermission(String.valueOf(props.get("permission")));
            List<String> aliases = new ArrayList<>();
            Object a = props.get("aliases");
            if (a instanceof List<?> list) for (Object x : list) aliases.add(String.valueOf(x));
            else if (a != null) aliases.add(String.valueOf(a));
            aliases.removeIf(x -> x.contains(":"));
            c.setAliases(aliases);
            out.add(c);
        }
        return out;
    }

    /** Calls onDisable, then drops the plugin's listeners and tasks. */
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin jp && jp.isEnabled()) {
            plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
            try {
                jp.setEnabled(false);
            } catch (Throwable e) {
                Logger.getLogger("Minecraft").log(Level.SEVERE, "Error occurred while disabling "
                        + plugin.getDescription().getFullName(), e);
            }
            // Bukkit also unregisters the plugin's services and plugin-message channels at this
            // point; here only tasks and listeners go.
            if (Bukkit.getServer() != null) Bukkit.getScheduler().cancelTasks(plugin);
            HandlerList.unregisterAll(plugin);
        }
    }

    public void disablePlugins() {
        Plugin[] all = getPlugins();
        for (int i = all.length - 1; i >= 0; i--) disablePlugin(all[i]);
    }

    /** Registers every method annotated @EventHandler taking one event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException with this message; this stub throws
            // IllegalStateException instead.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>();
        for (Method m : listener.getClass().getMethods()) methods.add(m);
        for (Method m : listener.getClass().getDeclaredMethods()) methods.add(m);
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.isBridge() || m.isSynthetic()) continue;
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \""
                        + m.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            m.setAccessible(true);
            handlerList(params[0]).register(new RegisteredListener(listener, m, h.priority(), plugin, h.ignoreCancelled()));
        }
    }

    /** The list declared by the event class or its nearest event superclass (static getHandlerList()). */
    private static HandlerList handlerList(Class<?> type) {
        for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c) && c != Event.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 0) {
                    m.setAccessible(true);
                    return (HandlerList) m.invoke(null);
                }
            } catch (NoSuchMethodException next) {
                // keep looking upwards
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot read the handler list of " + c.getName(), e);
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }

    /** Hands the event to its listeners, LOWEST to MONITOR; a listener's exception is logged, not thrown. */
    public void callEvent(Event event) {
        // Bukkit throws IllegalStateException when an asynchronous event is fired from
        // synchronized code, or a synchronous one from another thread; this stub makes no thread
        // check.
        for (RegisteredListener r : event.getHandlers().getRegisteredListeners()) {
            if (!r.getPlugin().isEnabled()) continue;
            try {
                r.callEvent(event);
            } catch (Throwable e) {
                r.getPlugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + r.getPlugin().getDescription().getFullName(), e);
            }
        }
    }

    public synchronized void addPermission(Permission permission) {
        if (permissions.containsKey(permission.getName())) {
            throw new IllegalArgumentException("The permission " + permission.getName() + " is already defined!");
        }
        permissions.put(permission.getName(), permission);
        permissionChanges++;
    }

    public synchronized Permission getPermission(String name) { return permissions.get(name.toLowerCase(Locale.ROOT)); }

    public synchronized Set<Permission> getPermissions() { return new LinkedHashSet<>(permissions.values()); }

    /** Grows with every declared permission, so permissibles know to recompute. */
    public int permissionChanges() { return permissionChanges; }
}
