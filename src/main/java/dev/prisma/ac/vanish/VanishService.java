/*
 * Hides players who are in vanish from everyone without the see permission. It does this with
 * Bukkit's hidePlayer/showPlayer, and with a PacketEvents send listener that cancels spawn packets
 * for their entities and strips their rows from tab-list updates. The vanished UUID set is the
 * source of truth. The entity-id map and the seers cache are derived copies that tick() and
 * refreshSeers() rebuild so the packet listener can check them without calling Bukkit. load() must
 * run before enable(), because enable() reads persist to decide whether to restore vanish.yml.
 * disable() saves the set and shows everyone again.
 */
package dev.prisma.ac.vanish;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnPlayer;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.staff.StaffCommandLabels;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.TranslatableComponent;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Invisibilita' avanzata.
 *
 * <p>La sparizione di base usa gli hide/show nativi di Bukkit. Sopra a quella si aggiunge un
 * filtro PacketEvents sui pacchetti in uscita che blocca lo spawn dell'entita' del giocatore
 * nascosto e toglie le sue righe dagli aggiornamenti della tab list.
 *
 * <p>Ogni parametro si configura in {@code config.yml} sotto {@code vanish.*}.
 */
public final class VanishService {

    /**
     * canSee checks this permission live each time, while the seers set stores a copy of the
     * result for the packet listener.
     */
    public static final String SEE_PERMISSION = "prisma.vanish.see";

    private final PrismaPlugin plugin;
    /**
     * Read in enable() and written in save(), but only when persist is true.
     */
    private final File file;

    /** UUID dei giocatori attualmente in vanish. */
    private final Set<UUID> vanished = ConcurrentHashMap.newKeySet();
    /** entity id -> uuid, ricostruito periodicamente, per il filtro dei pacchetti di spawn. */
    private volatile Map<Integer, UUID> vanishedEntities = new ConcurrentHashMap<>();

    /** Cache di chi ha il permesso di vedere (aggiornata sul tick). */
    private final Set<UUID> seers = ConcurrentHashMap.newKeySet();

    /**
     * load() sets these flags. They are volatile because the packet listener reads packetFilter
     * and may run outside the main thread; this class itself reads only fakeMessages, persist,
     * actionBar and packetFilter.
     */
    private volatile boolean fakeMessages = true;
    private volatile boolean persist = true;
    private volatile boolean invulnerable = true;
    private volatile boolean noPickup = true;
    private volatile boolean noMobTarget = true;
    private volatile boolean noPhysical = true;
    private volatile boolean hideFromServerList = true;
    private volatile boolean actionBar = true;
    private volatile boolean packetFilter = true;

    /**
     * Counts calls to tick(); the modulo 20 and 40 checks there set the pace of the cache rebuild
     * and the action bar.
     */
    private int tickCounter;

    public VanishService(PrismaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "vanish.yml");
    }

    /**
     * A missing key defaults to true, so an empty vanish section turns every feature on.
     */
    public void load(FileConfiguration config) {
        fakeMessages = config.getBoolean("vanish.fakeMessages", true);
        persist = config.getBoolean("vanish.persist", true);
        invulnerable = config.getBoolean("vanish.invulnerable", true);
        noPickup = config.getBoolean("vanish.noPickup", true);
        noMobTarget = config.getBoolean("vanish.noMobTarget", true);
        noPhysical = config.getBoolean("vanish.noPhysical", true);
        hideFromServerList = config.getBoolean("vanish.hideFromServerList", true);
        actionBar = config.getBoolean("vanish.actionBar", true);
        packetFilter = config.getBoolean("vanish.packetFilter", true);
    }

    public void enable() {
        // UUIDs are restored only with persist on, and an invalid string is skipped, so one bad
        // line does not lose the others.
        if (persist && file.exists()) {
            YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
            for (String raw : data.getStringList("vanished")) {
                try {
                    vanished.add(UUID.fromString(raw));
                } catch (IllegalArgumentException ignored) {
                    // voce corrotta: l'ignoro invece di fallire all'enable
                }
            }
        }
        // The filter is registered with packetFilter still true; disable() later turns it into a
        // no-op by clearing that flag, not by unregistering it.
        PacketEvents.getAPI().getEventManager().registerListener(new PacketFilter());
        // With seers empty at this point, every online player who has the permission is added to
        // the cache and shown the vanished before apply() hides them from the rest.
        refreshSeers();
        // Riapplica l'invisibilita' ai giocatori gia' online.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (vanished.contains(online.getUniqueId())) {
                apply(online);
            }
        }
    }

    public void disable() {
        // Saving first writes the full set, which then stays in memory; only the entity map is
        // cleared at the end.
        save();
        packetFilter = false; // spegne il filtro dei pacchetti
        // Nessuno deve restare bloccato invisibile dopo che il plugin e' andato via: rimetto
        // tutti in sicurezza prima di buttare via la cache.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (vanished.contains(online.getUniqueId())) {
                for (Player other : Bukkit.getOnlinePlayers()) {
                    if (other != online) {
                        other.showPlayer(plugin, online);
                    }
                }
                // Undo the collision and sleep flags that apply() set.
                online.setCollidable(true);
                online.setSleepingIgnored(false);
            }
        }
        vanishedEntities.clear();
    }

    // ===================================================================================== //
    // Interrogazioni
    // ===================================================================================== //

    public boolean isVanished(UUID uuid) {
        return vanished.contains(uuid);
    }

    public boolean isVanished(Player player) {
        // Null-safe, unlike the UUID overload.
        return player != null && vanished.contains(player.getUniqueId());
    }

    /** True se {@code viewer} NON deve vedere {@code target}. */
    public boolean isHiddenFrom(Player viewer, Player target) {
        // The viewer != target check keeps a player from ever being hidden from themselves; the
        // permission is checked live, not read from the cache.
        return viewer != target && isVanished(target) && !canSee(viewer);
    }

    public boolean canSee(Player player) {
        return player.hasPermission(SEE_PERMISSION);
    }

    /** Elenco dei nomi di chi e' online, in vanish. */
    public List<String> onlineVanishedNames() {
        // Covers online players only, so persisted UUIDs of offline players are not listed.
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (vanished.contains(player.getUniqueId())) {
                names.add(player.getName());
            }
        }
        return names;
    }

    // ===================================================================================== //
    // Comandi
    // ===================================================================================== //

    /** Alterna lo stato e restituisce il nuovo valore. */
    public boolean toggle(Player player) {
        // Both directions announce, so a toggle always sends the fake message and the staff
        // notice.
        if (isVanished(player)) {
            unvanish(player, true);
            return false;
        }
        vanish(player, true);
        return true;
    }

    public void vanish(Player player, boolean announce) {
        // Set.add returns false when the UUID is already present, so a repeated call does not
        // re-apply, save or announce.
        if (!vanished.add(player.getUniqueId())) {
            return;
        }
        apply(player);
        save();
        if (announce) {
            if (fakeMessages) {
                // Non-seers get a fake leave message, so to them the player looks as if they quit.
                broadcastFake(player, "multiplayer.player.left");
            }
            notifyStaff(player, "&7" + player.getName() + Lang.t(" &bora e' in vanish", " &bis now in vanish"));
        }
    }

    public void unvanish(Player player, boolean announce) {
        // Same idempotence as vanish(): if the player is not in the set, nothing is shown, saved
        // or announced.
        if (!vanished.remove(player.getUniqueId())) {
            return;
        }
        // The mapping is removed at once so the filter stops cancelling this entity's spawn
        // without waiting up to 20 ticks for the next rebuild.
        vanishedEntities.remove(player.getEntityId());
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other != player) {
                other.showPlayer(plugin, player);
            }
        }
        player.setCollidable(true);
        player.setSleepingIgnored(false);
        save();
        if (announce) {
            if (fakeMessages) {
                broadcastFake(player, "multiplayer.player.joined");
            }
            notifyStaff(player, "&7" + player.getName() + Lang.t(" &cnon e' piu' in vanish", " &cis no longer in vanish"));
            // Pulisco l'action bar all'uscita.
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(""));
        }
    }

    /** Applica la sparizione: hide nativo di Bukkit piu' rimozione dalla tab via pacchetto. */
    private void apply(Player player) {
        // Written into the current map; the next rebuild in tick() includes this player again for
        // as long as they stay online.
        vanishedEntities.put(player.getEntityId(), player.getUniqueId());

        // One singleton list is shared by every viewer in the loop below.
        List<UUID> onlyThem = Collections.singletonList(player.getUniqueId());
        for (Player other : Bukkit.getOnlinePlayers()) {
            // Viewers with the permission keep seeing the player; this uses the live check, not
            // the cache.
            if (other == player || canSee(other)) {
                continue;
            }
            other.hidePlayer(plugin, player);
            // A tab removal packet is sent as well, next to the Bukkit hide.
            sendInfoRemove(other, onlyThem);
            // Avvisa il servizio di visibilita', se presente.
            if (plugin.getVisibility() != null) {
                plugin.getVisibility().vanished(other, player);
            }
        }
        // Collision is turned off, and sleeping is ignored so the player does not count toward
        // skipping the night.
        player.setCollidable(false);
        player.setSleepingIgnored(true);
    }

    /** Invia la rimozione della tab direttamente con PacketEvents. */
    private void sendInfoRemove(Player to, List<UUID> uuids) {
        // Catching Throwable means any failure, including PacketEvents not being loaded, leaves
        // only the Bukkit hide in place.
        try {
            PacketEvents.getAPI().getPlayerManager()
                    .sendPacket(to, new WrapperPlayServerPlayerInfoRemove(new ArrayList<>(uuids)));
        } catch (Throwable ignored) {
            // PacketEvents non disponibile: resta solo l'hidePlayer.
        }
    }

    /** Annuncio finto, identico a quello vero, solo a chi non ha il permesso di vedere. */
    private void broadcastFake(Player player, String key) {
        // A translation key with the display name as its argument lets each client render the
        // message in its own language.
        TranslatableComponent message = new TranslatableComponent(key, player.getDisplayName());
        message.setColor(ChatColor.YELLOW);
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other != player && !canSee(other)) {
                other.spigot().sendMessage(message);
            }
        }
    }

    private void notifyStaff(Player subject, String msg) {
        // The prefix and the & colour codes are translated once, and the result goes to every
        // recipient.
        String line = org.bukkit.ChatColor.translateAlternateColorCodes('&', "&8[&bVanish&8] " + msg);
        for (Player other : Bukkit.getOnlinePlayers()) {
            // The subject always gets the notice, even without the see permission.
            if (canSee(other) || other == subject) {
                other.sendMessage(line);
            }
        }
    }

    // ===================================================================================== //
    // Join, quit, manutenzione periodica
    // ===================================================================================== //

    /** Gestisce l'ingresso di un giocatore: cache dei vedenti e sparizione dei vanished. */
    public void onJoin(Player player) {
        // The cache is seeded at join, so the packet filter knows about this viewer before the
        // next refreshSeers() runs.
        boolean see = canSee(player);
        if (see) {
            seers.add(player.getUniqueId());
        } else {
            seers.remove(player.getUniqueId());
        }

        // The newcomer is hidden from every vanished player already online, before any of their
        // entities can be shown.
        if (!see) {
            // Chi entra non deve vedere nessuno in vanish, neanche per il primissimo istante.
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (other != player && isVanished(other)) {
                    player.hidePlayer(plugin, other);
                }
            }
        }
        // A persisted vanished player who rejoins gets apply() again, which records their new
        // entity id and hides them from everyone else.
        if (isVanished(player)) {
            apply(player);
        }
    }

    /** Dopo il join, riallinea i vanished per chi ha il permesso di vederli. */
    public void afterJoin(Player player) {
        // Returns early if the player has already left or lacks the permission.
        if (!player.isOnline() || !canSee(player)) {
            return;
        }
        // Nasconde e rimostra ogni vanished, cosi' il client riceve di nuovo i suoi dati.
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other != player && isVanished(other)) {
                player.hidePlayer(plugin, other);
                player.showPlayer(plugin, other);
            }
        }
    }

    public void onQuit(Player player) {
        // With persist on, the UUID stays in the vanished set, so onJoin() re-applies it; with
        // persist off, unvanish() drops it without announcing, and its save() returns at once.
        seers.remove(player.getUniqueId());
        vanishedEntities.remove(player.getEntityId());
        if (!persist) {
            unvanish(player, false);
        }
    }

    /**
     * Chiamato sul tick del servizio: ricostruisce la cache degli entity id (per il filtro spawn)
     * e aggiorna l'action bar di chi e' in vanish.
     */
    public void tick() {
        // Example: at counter 20 only the rebuild runs; at 40 both the rebuild and the action bar
        // run; at 60 only the rebuild runs.
        tickCounter++;

        if (tickCounter % 20 == 0) {
            refreshSeers();
            // A new map is built and then swapped through the volatile field, so the filter reads
            // either the old map or the new complete one. Entries for players who quit are dropped
            // here.
            Map<Integer, UUID> built = new ConcurrentHashMap<>();
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (vanished.contains(online.getUniqueId())) {
                    built.put(online.getEntityId(), online.getUniqueId());
                }
            }
            vanishedEntities = built;
        }

        if (actionBar && tickCounter % 40 == 0) {
            // The bar is rebuilt at each send, using the Lang choice and the current command
            // label.
            TextComponent bar = new TextComponent(org.bukkit.ChatColor.translateAlternateColorCodes('&',
                    Lang.t("&b&lVANISH &7- nessuno ti vede &8(/", "&b&lVANISH &7- nobody can see you &8(/")
                            + StaffCommandLabels.label("pvanish") + Lang.t(" per uscire)", " to leave)")));
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (vanished.contains(online.getUniqueId())) {
                    online.spigot().sendMessage(ChatMessageType.ACTION_BAR, bar);
                }
            }
        }
    }

    /** Riscrive la cache di chi vede, mostrando o nascondendo i vanished per i cambi di permesso a caldo. */
    private void refreshSeers() {
        // Only viewers whose live permission differs from the cached one are handled. For example,
        // a viewer who loses the permission is removed from seers, and every vanished player is
        // hidden from them and their tab row is removed.
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            boolean nowSees = canSee(viewer);
            boolean wasSeeing = seers.contains(viewer.getUniqueId());
            if (nowSees == wasSeeing) {
                continue;
            }
            if (nowSees) {
                seers.add(viewer.getUniqueId());
            } else {
                seers.remove(viewer.getUniqueId());
            }
            for (Player hidden : Bukkit.getOnlinePlayers()) {
                if (hidden != viewer && isVanished(hidden)) {
                    if (nowSees) {
                        viewer.showPlayer(plugin, hidden);
                    } else {
                        viewer.hidePlayer(plugin, hidden);
                        sendInfoRemove(viewer, Collections.singletonList(hidden.getUniqueId()));
                    }
                }
            }
        }
    }

    // ===================================================================================== //
    // Persistenza
    // ===================================================================================== //

    public void save() {
        // Does nothing with persist off. Otherwise it overwrites the file with the whole current
        // set.
        if (!persist) {
            return;
        }
        YamlConfiguration data = new YamlConfiguration();
        List<String> raw = new ArrayList<>();
        for (UUID uuid : vanished) {
            raw.add(uuid.toString());
        }
        data.set("vanished", raw);
        try {
            data.save(file);
        } catch (IOException exception) {
            // A failed write is logged and not thrown, so the toggle that called it still
            // completes.
            plugin.getLogger().warning(Lang.t("Non riesco a salvare vanish.yml: ", "Could not save vanish.yml: ") + exception.getMessage());
        }
    }

    // ===================================================================================== //
    // Getter
    // ===================================================================================== //

    public boolean isFakeMessages() {
        return fakeMessages;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public boolean isNoPickup() {
        return noPickup;
    }

    public boolean isNoMobTarget() {
        return noMobTarget;
    }

    public boolean isNoPhysical() {
        return noPhysical;
    }

    public boolean isHideFromServerList() {
        return hideFromServerList;
    }

    // ===================================================================================== //
    // Filtro dei pacchetti in uscita (PacketEvents)
    // ===================================================================================== //

    private final class PacketFilter extends PacketListenerAbstract {

        PacketFilter() {
            // The listener is registered at HIGH priority.
            super(PacketListenerPriority.HIGH);
        }

        @Override
        public void onPacketSend(PacketSendEvent event) {
            // Returns early when the filter is off, nobody is vanished, or the event has no user.
            if (!packetFilter || vanished.isEmpty() || event.getUser() == null) {
                return;
            }
            UUID viewer = event.getUser().getUUID();
            // The seers cache is used here instead of hasPermission, and a null UUID lets the
            // packet through unchanged.
            if (viewer == null || seers.contains(viewer)) {
                return;
            }

            PacketTypeCommon type = event.getPacketType();

            if (type == PacketType.Play.Server.PLAYER_INFO_UPDATE) {
                filterInfo(event, viewer);
            } else if (type == PacketType.Play.Server.SPAWN_ENTITY) {
                // The volatile reference is copied into a local, so the isEmpty check and the
                // lookup use the same map even if tick() swaps it in between.
                Map<Integer, UUID> entities = vanishedEntities;
                if (entities.isEmpty()) {
                    return;
                }
                WrapperPlayServerSpawnEntity wrapper = new WrapperPlayServerSpawnEntity(event);
                UUID owner = entities.get(wrapper.getEntityId());
                // Blocca lo spawn dell'entita' di un giocatore in vanish verso chi non lo vede.
                if (owner != null && !owner.equals(viewer)) {
                    event.setCancelled(true);
                }
            } else if (type == PacketType.Play.Server.SPAWN_PLAYER) {
                Map<Integer, UUID> entities = vanishedEntities;
                if (entities.isEmpty()) {
                    return;
                }
                // The same entity-id check is applied to the player spawn packet type.
                WrapperPlayServerSpawnPlayer wrapper = new WrapperPlayServerSpawnPlayer(event);
                UUID owner = entities.get(wrapper.getEntityId());
                if (owner != null && !owner.equals(viewer)) {
                    event.setCancelled(true);
                }
            }
        }

        /** Riscrive le entry di uno Player info update rimuovendo i nomi dei vanished. */
        private void filterInfo(PacketSendEvent event, UUID viewer) {
            // The entries are copied, and vanished profiles other than the viewer's own are
            // removed from the copy. If nothing was removed the packet is left as is; if every
            // entry was removed the packet is cancelled; otherwise the trimmed list is written
            // back. For example, entries A (vanished) and B become just B, while an update holding
            // only A is cancelled.
            WrapperPlayServerPlayerInfoUpdate wrapper = new WrapperPlayServerPlayerInfoUpdate(event);
            List<WrapperPlayServerPlayerInfoUpdate.PlayerInfo> original = wrapper.getEntries();
            if (original == null || original.isEmpty()) {
                return;
            }
            // Entries are removed from a copy, so the list the wrapper returned is never changed
            // in place.
            List<WrapperPlayServerPlayerInfoUpdate.PlayerInfo> kept = new ArrayList<>(original);
            boolean changed = false;
            Iterator<WrapperPlayServerPlayerInfoUpdate.PlayerInfo> iterator = kept.iterator();
            while (iterator.hasNext()) {
                UUID profile = iterator.next().getProfileId();
                if (profile != null && !profile.equals(viewer) && vanished.contains(profile)) {
                    iterator.remove();
                    changed = true;
                }
            }
            if (!changed) {
                return;
            }
            if (kept.isEmpty()) {
                event.setCancelled(true);
            } else {
                wrapper.setEntries(kept);
                // Re-encoding is requested so the trimmed entries are written to the outgoing
                // packet.
                event.markForReEncode(true);
            }
        }
    }
}
