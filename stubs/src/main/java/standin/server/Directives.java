// Stand-in for a Paper server (see README): the console directives, what players' clients and the world do.
package standin.server;

import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.util.Vector3f;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.*;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindow.WindowClickType;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerAcknowledgeBlockChanges;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChangeGameState;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityAnimation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityEffect;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerHurtAnimation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * One directive a line. A client packet goes to PacketEvents' receive listeners first; if they
 * let it through, the server applies the packet as they left it.
 */
final class Directives {
    static final String[] FORMS = {
        "/command args (a console command)",
        "join NAME [op] [bedrock] [protocol N] [from IP] | quit NAME | perm NAME NODE [true|false] | as NAME /cmd args | chat NAME text | chatclick NAME TEXT",
        "move NAME x y z [yaw pitch] [ground|air] [collide] | look NAME yaw pitch | attack NAME TARGET(name or entity id)",
        "swing NAME | use NAME | release NAME | dig NAME x y z [start|finish|abort] | place NAME x y z FACE(up, north ...)",
        "click NAME SLOT [LEFT|RIGHT|SHIFT_LEFT|...] | close NAME | swap NAME | held NAME SLOT | sprint NAME on|off | sneak NAME on|off",
        "input NAME [forward back left right jump shift sprint] | glide NAME | ride NAME ENTITY | vehicle NAME x y z [yaw] | tickend NAME | loaded NAME | pong NAME [id] | confirm NAME [teleport id] | respawn NAME | payload NAME CHANNEL [text] | seen NAME x y z",
        "keepalive NAME | rtt NAME MS | pack NAME RESULT(accepted, downloaded ...) [pack id] | sign NAME x y z line1|line2|line3|line4 | fish NAME STATE(bite, reel_in ...)",
        "block x y z MATERIAL | spawn TYPE x y z [saddled] | give NAME MATERIAL [n] [ENCHANTMENT level | damage D] | effect NAME TYPE amp secs",
        "velocity NAME x y z | gamemode NAME MODE | region ID WORLD x1 y1 z1 x2 y2 z2 (WorldGuard) | tick [N] | stop | help"};
    /** Indexed by ClickType ordinal: the window click kind and button a client sends for it. */
    private static final WindowClickType[] CLICK_TYPES = {WindowClickType.PICKUP, WindowClickType.QUICK_MOVE,
        WindowClickType.PICKUP, WindowClickType.QUICK_MOVE, WindowClickType.CLONE, WindowClickType.SWAP,
        WindowClickType.PICKUP_ALL, WindowClickType.THROW, WindowClickType.THROW};
    private static final int[] CLICK_BUTTONS = {0, 0, 1, 1, 2, 0, 0, 0, 1};
    /** By face id on the wire. */
    private static final BlockFace[] FACES = {BlockFace.DOWN, BlockFace.UP, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.WEST, BlockFace.EAST};

    /** A line that cannot be run; its message is printed. */
    static final class Usage extends RuntimeException {
        Usage(String message) { super(message); }
    }

    private final StandInServer s;

    Directives(StandInServer server) { this.s = server; }

    void run(String line) {
        String[] a = line.split("\\s+");
        try {
            switch (a[0].toLowerCase(Locale.ROOT)) {
                case "join" -> {
                    java.util.List<String> o = java.util.Arrays.asList(line.toLowerCase(Locale.ROOT).split("\\s+")).subList(2, a.length);
                    int p = o.indexOf("protocol"), from = o.indexOf("from");
                    s.join(a[1], o.contains("op"), o.contains("bedrock"), p < 0 ? -1 : i(a[p + 3]), from < 0 ? null : a[from + 3]);
                }
                case "quit" -> s.disconnect(s.player(a[1]));
                case "perm" -> perm(s.player(a[1]), a[2], a.length < 4 || Boolean.parseBoolean(a[3]));
                case "as" -> as(s.player(a[1]), line.split("\\s+", 3)[2]);
                case "chat" -> chat(s.player(a[1]), line.split("\\s+", 3)[2]);
                case "chatclick" -> {
                    // A click on the newest chat text holding TEXT: the client sends its command.
                    Player p = s.player(a[1]);
                    String text = line.split("\\s+", 3)[2], command = null;
                    for (String[] c : p.chatClicks) if (c[0].contains(text)) command = c[1];
                    if (command == null) throw new Usage("No clickable chat text '" + text + "' for " + a[1]);
                    as(p, command);
                }
                case "move" -> move(s.player(a[1]), a);
                case "look" -> {
                    Player p = s.player(a[1]);
                    flying(p, false, true, p.getX(), p.getY(), p.getZ(), f(a[2]), f(a[3]), p.isOnGround(), false);
                }
                case "attack" -> attack(s.player(a[1]), a[2]);
                case "swing" -> swing(s.player(a[1]));
                case "use" -> use(s.player(a[1]));
                case "release" -> {
                    // Letting go of the use key (a bow drawn, a shield lowered, a trident thrown): the server ends the use.
                    Player p = s.player(a[1]);
                    WrapperPlayClientPlayerDigging w = s.receive(p, new WrapperPlayClientPlayerDigging(DiggingAction.RELEASE_USE_ITEM, new Vector3i(0, 0, 0), 0, 0));
                    if (w != null && w.getAction() == DiggingAction.RELEASE_USE_ITEM) release(p);
                }
                case "dig" -> dig(s.player(a[1]), i(a[2]), i(a[3]), i(a[4]), a.length > 5 ? a[5] : "start");
                case "place" -> place(s.player(a[1]), i(a[2]), i(a[3]), i(a[4]), BlockFace.valueOf(a[5].toUpperCase(Locale.ROOT)));
                case "click" -> click(s.player(a[1]), i(a[2]), a.length > 3 ? ClickType.valueOf(a[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
                case "close" -> close(s.player(a[1]));
                case "swap" -> swap(s.player(a[1]));
                case "held" -> {
                    Player p = s.player(a[1]);
                    WrapperPlayClientHeldItemChange w = s.receive(p, new WrapperPlayClientHeldItemChange(i(a[2])));
                    if (w != null && w.getSlot() >= 0 && w.getSlot() <= 8) p.getInventory().setHeldItemSlot(w.getSlot());
                }
                case "sprint" -> {
                    Player p = s.player(a[1]);
                    boolean on = onOff(a[2]);
                    WrapperPlayClientEntityAction w = s.receive(p, new WrapperPlayClientEntityAction(p.getEntityId(),
                            on ? WrapperPlayClientEntityAction.Action.START_SPRINTING : WrapperPlayClientEntityAction.Action.STOP_SPRINTING, 0));
                    if (w != null && w.getAction() == WrapperPlayClientEntityAction.Action.START_SPRINTING) p.setSprinting(true);
                    if (w != null && w.getAction() == WrapperPlayClientEntityAction.Action.STOP_SPRINTING) p.setSprinting(false);
                }
                case "sneak" -> {
                    // Clients of this version send sneaking as the shift key of their input packet.
                    Player p = s.player(a[1]);
                    WrapperPlayClientPlayerInput w = s.receive(p, new WrapperPlayClientPlayerInput(false, false, false, false, false, onOff(a[2]), p.isSprinting()));
                    if (w != null) p.setSneaking(w.isShift());
                }
                case "input" -> {
                    // The movement keys held this tick (forward back left right jump shift sprint); none: all released.
                    Player p = s.player(a[1]);
                    java.util.List<String> k = java.util.Arrays.asList(line.toLowerCase(Locale.ROOT).split("\\s+"));
                    WrapperPlayClientPlayerInput w = s.receive(p, new WrapperPlayClientPlayerInput(k.contains("forward"), k.contains("back"),
                            k.contains("left"), k.contains("right"), k.contains("jump"), k.contains("shift"), k.contains("sprint")));
                    if (w != null) p.setSneaking(w.isShift());
                }
                case "ride" -> {
                    // The server seats the player on the entity, as a right click on a boat or a saddled mount does.
                    Player p = s.player(a[1]);
                    for (Entity e : p.getWorld().getEntities()) if (String.valueOf(e.getEntityId()).equals(a[2])) e.addPassenger(p);
                }
                case "vehicle" -> {
                    // The driver's client moves its vehicle; the server takes the vehicle and its rider there.
                    Player p = s.player(a[1]);
                    WrapperPlayClientVehicleMove w = s.receive(p, new WrapperPlayClientVehicleMove(new Vector3d(d(a[2]), d(a[3]), d(a[4])),
                            a.length > 5 ? f(a[5]) : p.getLocation().getYaw(), 0, false));
                    Entity v = p.getVehicle();
                    if (w == null || v == null) return;
                    Vector3d to = w.getPosition();
                    v.setLocation(new Location(v.getWorld(), to.getX(), to.getY(), to.getZ(), w.getYaw(), 0));
                    p.setLocation(new Location(v.getWorld(), to.getX(), to.getY(), to.getZ(), p.getLocation().getYaw(), p.getLocation().getPitch()));
                }
                case "glide" -> {
                    Player p = s.player(a[1]);
                    WrapperPlayClientEntityAction w = s.receive(p, new WrapperPlayClientEntityAction(p.getEntityId(),
                            WrapperPlayClientEntityAction.Action.START_FLYING_WITH_ELYTRA, 0));
                    ItemStack chest = p.getInventory().getChestplate();
                    // A server also refuses to glide with an elytra that is about to break, in
                    // water or while riding; here only the ground flag and the chest item are
                    // checked.
                    if (w != null && !p.isOnGround() && chest != null && chest.getType() == Material.ELYTRA) p.setGliding(true);
                }
                case "tickend" -> s.receive(s.player(a[1]), new PacketWrapper<>(PacketType.Play.Client.CLIENT_TICK_END));
                case "loaded" -> s.receive(s.player(a[1]), new PacketWrapper<>(PacketType.Play.Client.PLAYER_LOADED));
                case "payload" -> s.receive(s.player(a[1]), new WrapperPlayClientPluginMessage(a[2], payload(a[2], line.split("\\s+", 4))));
                case "seen" -> {
                    // What the client shows at a block, from the chunks and block changes it was sent.
                    int id = s.client(s.player(a[1])).blockAt(i(a[2]), i(a[3]), i(a[4]));
                    var type = com.github.retrooper.packetevents.protocol.world.states.type.StateTypes.getById(id);
                    s.log("INFO", a[1] + " sees " + (id < 0 ? "no chunk" : type == null ? "state " + id : type.getName()) + " at " + a[2] + " " + a[3] + " " + a[4]);
                }
                case "pong" -> {
                    Player p = s.player(a[1]);
                    int id = answer(s.client(p).pings, a, "ping");
                    s.receive(p, new WrapperPlayClientPong(id));
                }
                case "confirm" -> {
                    Player p = s.player(a[1]);
                    int id = answer(s.client(p).teleports, a, "teleport");
                    s.receive(p, new WrapperPlayClientTeleportConfirm(id));
                }
                case "respawn" -> respawn(s.player(a[1]));
                case "keepalive" -> {
                    Player p = s.player(a[1]);
                    Long id = s.client(p).keepAlives.poll();
                    if (id == null) throw new Usage("No keep-alive waiting for an answer from " + a[1]);
                    s.receive(p, new WrapperPlayClientKeepAlive(id));
                }
                case "rtt" -> {
                    // The network: the TCP round trip the server's channel to the client reports.
                    Channel c = (Channel) com.github.retrooper.packetevents.ServerHooks.user(s.player(a[1])).getChannel();
                    c.rttMicros = Math.round(d(a[2]) * 1000);
                }
                case "pack" -> s.receive(s.player(a[1]), new WrapperPlayClientResourcePackStatus(a.length > 3 ? java.util.UUID.fromString(a[3]) : new java.util.UUID(0, 1),
                        WrapperPlayClientResourcePackStatus.Result.valueOf(a[2].toUpperCase(Locale.ROOT))));
                case "sign" -> s.receive(s.player(a[1]), new WrapperPlayClientUpdateSign(new Vector3i(i(a[2]), i(a[3]), i(a[4])), true,
                        line.split("\\s+", 6)[5].split("\\|", -1)));
                case "fish" -> call(new org.bukkit.event.player.PlayerFishEvent(s.player(a[1]), null, null,
                        org.bukkit.event.player.PlayerFishEvent.State.valueOf(a[2].toUpperCase(Locale.ROOT))));
                case "block" -> {
                    World w = s.getServer().getWorlds().get(0);
                    w.setType(i(a[1]), i(a[2]), i(a[3]), material(a[4]));
                    s.blockChanged(w, i(a[1]), i(a[2]), i(a[3]));
                }
                case "spawn" -> {
                    EntityType type = EntityType.valueOf(a[1].toUpperCase(Locale.ROOT));
                    World w = s.getServer().getWorlds().get(0);
                    Entity e = type.create(new Location(w, d(a[2]), d(a[3]), d(a[4])));
                    if (a.length > 5 && a[5].equalsIgnoreCase("saddled")) {
                        if (e instanceof org.bukkit.entity.Steerable mount) mount.setSaddle(true);
                        if (e instanceof org.bukkit.entity.AbstractHorse horse) horse.getInventory().setSaddle(new ItemStack(Material.SADDLE));
                    }
                    w.addEntity(e);
                    s.log("INFO", "Summoned new " + type.getName() + " with entity id " + e.getEntityId());
                }
                case "give" -> {
                    ItemStack item = new ItemStack(material(a[2]), a.length > 3 ? i(a[3]) : 1);
                    for (int k = 4; k + 1 < a.length; k += 2) {
                        if (!a[k].equalsIgnoreCase("damage")) {
                            item.addUnsafeEnchantment(new org.bukkit.enchantments.Enchantment(org.bukkit.NamespacedKey.minecraft(a[k].toLowerCase(Locale.ROOT))), i(a[k + 1]));
                            continue;
                        }
                        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
                        ((org.bukkit.inventory.meta.Damageable) meta).setDamage(i(a[k + 1]));
                        item.setItemMeta(meta);
                    }
                    give(s.player(a[1]), item);
                }
                case "effect" -> effect(s.player(a[1]), a[2], i(a[3]), i(a[4]));
                case "velocity" -> {
                    Player p = s.player(a[1]);
                    p.setVelocity(new Vector(d(a[2]), d(a[3]), d(a[4])));
                    s.client(p).velocityDirty = true;
                }
                case "gamemode" -> {
                    Player p = s.player(a[1]);
                    GameMode mode = GameMode.valueOf(a[2].toUpperCase(Locale.ROOT));
                    p.setGameMode(mode);
                    s.send(p, new WrapperPlayServerChangeGameState(WrapperPlayServerChangeGameState.Reason.CHANGE_GAME_MODE, mode.ordinal()));
                }
                case "region" -> {
                    com.sk89q.worldguard.WorldGuard wg = com.sk89q.worldguard.WorldGuard.getInstance();
                    if (wg == null) throw new Usage("WorldGuard is not loaded (start with --with worldguard)");
                    wg.define(a[1], a[2], i(a[3]), i(a[4]), i(a[5]), i(a[6]), i(a[7]), i(a[8]));
                }
                case "tick" -> s.tick(a.length > 1 ? i(a[1]) : 1);
                case "stop" -> s.stop();
                case "help" -> {
                    for (String form : FORMS) s.log("INFO", form);
                }
                default -> throw new Usage("Unknown directive '" + a[0] + "'. Type \"help\" for help.");
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            throw new Usage("Cannot run '" + line + "' (" + e.getMessage() + "). Type \"help\" for the forms.");
        }
    }

    /** A client's payload: minecraft:brand as a length-prefixed string, other channels (register) as a NUL-separated list. */
    private static byte[] payload(String channel, String[] a) {
        byte[] text = (a.length > 3 ? channel.equals("minecraft:brand") ? a[3] : a[3].replace(' ', '\0') : "").getBytes(java.nio.charset.StandardCharsets.UTF_8);
        if (!channel.equals("minecraft:brand")) return text;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int n = text.length;
        for (; (n & ~0x7F) != 0; n >>>= 7) out.write(n & 0x7F | 0x80);
        out.write(n);
        out.writeBytes(text);
        return out.toByteArray();
    }

    private static int i(String v) { return Integer.parseInt(v); }
    private static double d(String v) { return Double.parseDouble(v); }
    private static float f(String v) { return Float.parseFloat(v); }
    private static Material material(String v) { return Material.valueOf(v.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "")); }

    private static boolean onOff(String v) {
        if (!v.equalsIgnoreCase("on") && !v.equalsIgnoreCase("off")) throw new Usage("on or off, not " + v);
        return v.equalsIgnoreCase("on");
    }

    /** The id given, else the oldest one the client has not answered yet. */
    private static int answer(java.util.Deque<Integer> pending, String[] a, String what) {
        if (a.length > 2) {
            pending.remove(Integer.valueOf(i(a[2])));
            return i(a[2]);
        }
        Integer id = pending.poll();
        if (id == null) throw new Usage("No " + what + " waiting for an answer from " + a[1]);
        return id;
    }

    private void call(Event e) { s.call(e); }

    private static ItemStack held(Player p, EquipmentSlot hand) {
        ItemStack item = hand == EquipmentSlot.OFF_HAND ? p.getInventory().getItemInOffHand() : p.getInventory().getItemInMainHand();
        return item == null || item.isEmpty() ? null : item;
    }

    // ---- players

    private void perm(Player p, String node, boolean value) {
        StandInServer.Client c = s.client(p);
        if (c.perms == null) c.perms = p.addAttachment(null, node, value);
        else c.perms.setPermission(node, value);
    }

    private void as(Player p, String commandLine) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, commandLine.startsWith("/") ? commandLine : "/" + commandLine);
        call(event);
        if (event.isCancelled()) return;
        s.log("INFO", p.getName() + " issued server command: " + event.getMessage());
        s.command(p, event.getMessage().substring(1));
    }

    private void chat(Player p, String text) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, p, text);
        s.callAsync(event);
        // A server formats the line with the event's format and sends it only to the event's
        // recipients; here the format and recipients are ignored and the text goes to everyone.
        if (!event.isCancelled()) s.broadcast("<" + p.getDisplayName() + "> " + event.getMessage());
    }

    // ---- client packets

    private void move(Player p, String[] a) {
        // A trailing "collide": the client ran into a wall sideways (its horizontal-collision flag).
        boolean collide = a[a.length - 1].equalsIgnoreCase("collide");
        if (collide) a = java.util.Arrays.copyOf(a, a.length - 1);
        Location at = p.getLocation();
        double x = d(a[2]), y = d(a[3]), z = d(a[4]);
        boolean rotated = a.length > 6 && !a[5].equalsIgnoreCase("ground") && !a[5].equalsIgnoreCase("air");
        int next = rotated ? 7 : 5;
        if (a.length > next && !a[next].matches("(?i)ground|air")) throw new Usage("ground or air, not " + a[next]);
        boolean ground = a.length > next ? a[next].equalsIgnoreCase("ground")
                : p.getWorld().hasCollisionsIn(new org.bukkit.util.BoundingBox(x - 0.3, y - 1e-3, z - 0.3, x + 0.3, y, z + 0.3));
        flying(p, true, rotated, x, y, z, rotated ? f(a[5]) : at.getYaw(), rotated ? f(a[6]) : at.getPitch(), ground, collide);
    }

    /** A move packet; the server moves the player if PlayerMoveEvent lets it, else sends it back. */
    private void flying(Player p, boolean position, boolean rotation, double x, double y, double z, float yaw, float pitch, boolean ground, boolean collide) {
        WrapperPlayClientPlayerFlying w = s.receive(p, new WrapperPlayClientPlayerFlying(position, rotation,
                new com.github.retrooper.packetevents.protocol.world.Location(new Vector3d(x, y, z), yaw, pitch), ground, collide));
        if (w == null) return;
        Location from = p.getLocation(), to = from.clone();
        if (w.hasPositionChanged()) {
            Vector3d pos = w.getLocation().getPosition();
            to.setX(pos.getX());
            to.setY(pos.getY());
            to.setZ(pos.getZ());
        }
        if (w.hasRotationChanged()) {
            to.setYaw(w.getLocation().getYaw());
            to.setPitch(w.getLocation().getPitch());
        }
        double dy = to.getY() - from.getY();
        p.setOnGround(w.isOnGround());
        // Landing after more than 3 blocks: the fall damage, one health point a block past 3 (none for those who may fly).
        if (w.isOnGround() && p.getFallDistance() > 3 && !p.getAllowFlight()) {
            // Unlike a server, this damage takes no account of Jump Boost, the safe fall distance
            // attribute, or a landing block such as hay or slime that softens or stops the fall.
            EntityDamageEvent fall = new EntityDamageEvent(p, EntityDamageEvent.DamageCause.FALL, Math.ceil(p.getFallDistance() - 3));
            call(fall);
            if (!fall.isCancelled()) p.damage(fall.getFinalDamage());
        }
        if (w.isOnGround()) p.setFallDistance(0);
        else if (dy < 0) p.setFallDistance(p.getFallDistance() - (float) dy);
        if (from.equals(to)) return;
        // Unlike a Paper server, which fires PlayerMoveEvent only once the position moves more
        // than 1/256 of a block or the view turns more than 10 degrees, this fires it on any
        // change, and it never checks the move for speed or passing through blocks.
        org.bukkit.event.player.PlayerMoveEvent event = new org.bukkit.event.player.PlayerMoveEvent(p, from, to.clone());
        call(event);
        if (event.isCancelled()) {
            p.setLocation(from);
            s.sendPosition(p);
        } else {
            p.setLocation(event.getTo());
            if (!event.getTo().equals(to)) s.sendPosition(p);
        }
    }

    private void attack(Player p, String target) {
        Entity t = s.getServer().getPlayerExact(target);
        if (t == null) {
            for (Entity e : p.getWorld().getEntities()) if (String.valueOf(e.getEntityId()).equals(target)) t = e;
        }
        // An id the world does not hold (an entity only the client was shown) is still sent.
        if (t == null && !target.matches("\\d+")) throw new Usage("No player or entity id " + target);
        WrapperPlayClientInteractEntity w = s.receive(p, new WrapperPlayClientInteractEntity(t == null ? Integer.parseInt(target) : t.getEntityId(),
                WrapperPlayClientInteractEntity.InteractAction.ATTACK, InteractionHand.MAIN_HAND));
        if (w == null || w.getAction() != WrapperPlayClientInteractEntity.InteractAction.ATTACK) return;
        Entity victim = null;
        for (Entity e : p.getWorld().getEntities()) if (e.getEntityId() == w.getEntityId()) victim = e;
        if (victim == null || victim == p || !victim.isValid()) return;
        // A server also requires the attacker to be not sprinting, not in water or a vehicle, not
        // blinded, and to have the attack charged nearly full before a hit is critical; here only
        // falling and being off the ground count.
        boolean critical = p.getFallDistance() > 0 && !p.isOnGround();
        // The damage here is the bare attack attribute, while a server also adds enchantment
        // damage and scales it by how charged the attack is.
        double damage = p.getAttribute(Attribute.ATTACK_DAMAGE).getValue() * (critical ? 1.5 : 1);
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(p, victim, EntityDamageEvent.DamageCause.ENTITY_ATTACK, damage, critical);
        call(event);
        if (event.isCancelled() || !(victim instanceof LivingEntity living)) return;
        living.damage(event.getFinalDamage());
        // Knockback away from the attacker, as a server gives it.
        double dx = p.getX() - victim.getX(), dz = p.getZ() - victim.getZ(), len = Math.sqrt(dx * dx + dz * dz);
        // The push here ignores the victim's knockback resistance and any sprint or
        // Knockback-enchantment bonus, which a server adds or subtracts.
        Vector v = victim.getVelocity();
        victim.setVelocity(new Vector(v.getX() / 2 - (len == 0 ? 0 : dx / len * 0.4),
                victim.isOnGround() ? Math.min(0.4, v.getY() / 2 + 0.4) : v.getY(), v.getZ() / 2 - (len == 0 ? 0 : dz / len * 0.4)));
        if (victim instanceof Player hit && s.client(hit) != null) {
            s.client(hit).velocityDirty = true;
            s.send(hit, new WrapperPlayServerHurtAnimation(hit.getEntityId(), p.getLocation().getYaw()));
        }
        s.sendToTrackers(victim, new WrapperPlayServerHurtAnimation(victim.getEntityId(), p.getLocation().getYaw()));
        if (!living.isDead()) return;
        if (living instanceof Player dead) {
            call(new PlayerDeathEvent(dead, new ArrayList<>(), 0));
        } else {
            // A server fills EntityDeathEvent with the mob's loot and experience and removes the
            // body after its death animation; here the drops are empty, the experience is 0 and
            // the entity goes at once.
            call(new EntityDeathEvent(living, new ArrayList<>(), 0));
            living.remove();
        }
    }

    private void respawn(Player p) {
        WrapperPlayClientClientStatus w = s.receive(p, new WrapperPlayClientClientStatus(WrapperPlayClientClientStatus.Action.PERFORM_RESPAWN));
        if (w == null || w.getAction() != WrapperPlayClientClientStatus.Action.PERFORM_RESPAWN || !p.isDead()) return;
        PlayerRespawnEvent event = new PlayerRespawnEvent(p, s.getServer().getWorlds().get(0).getSpawnLocation());
        call(event);
        p.revive();
        Location to = event.getRespawnLocation();
        if (to.getWorld() != p.getWorld()) {
            p.getWorld().removeEntity(p);
            to.getWorld().addEntity(p);
        }
        p.setLocation(to);
        s.respawned(p);
    }

    /** An arm swing that hits no block within reach is a left click in the air. */
    private void swing(Player p) {
        WrapperPlayClientAnimation w = s.receive(p, new WrapperPlayClientAnimation(InteractionHand.MAIN_HAND));
        if (w == null) return;
        if (p.getWorld().rayTraceBlocks(p.getEyeLocation(), p.getLocation().getDirection(), 4.5, FluidCollisionMode.NEVER, false) == null) {
            call(new PlayerInteractEvent(p, Action.LEFT_CLICK_AIR, held(p, EquipmentSlot.HAND), null, null, EquipmentSlot.HAND, null));
        }
        s.sendToTrackers(p, new WrapperPlayServerEntityAnimation(p.getEntityId(), w.getHand() == InteractionHand.OFF_HAND
                ? WrapperPlayServerEntityAnimation.EntityAnimationType.SWING_OFF_HAND : WrapperPlayServerEntityAnimation.EntityAnimationType.SWING_MAIN_ARM));
    }

    private void use(Player p) {
        WrapperPlayClientUseItem w = s.receive(p, new WrapperPlayClientUseItem(InteractionHand.MAIN_HAND, ++s.client(p).sequence));
        if (w == null) return;
        EquipmentSlot hand = w.getHand() == InteractionHand.OFF_HAND ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND;
        PlayerInteractEvent event = new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, held(p, hand), null, null, hand, null);
        call(event);
        // A bow, shield, trident, potion or food in hand is taken into use, as a server starts using it.
        ItemStack item = held(p, hand);
        // Only these names start a use here, while a server also starts using other food, drinks
        // and items such as a spyglass, a goat horn or a milk bucket. It also refuses ordinary
        // food when the player is not hungry.
        if (event.useItemInHand() != Event.Result.DENY && item != null
                && item.getType().name().matches("BOW|CROSSBOW|SHIELD|TRIDENT|POTION|BREAD|.*APPLE|COOKED_.*")) {
            p.setItemInUse(item);
            s.client(p).usedAt = p.getTicksLived();
        }
    }

    /**
     * The use ends. A trident with Riptide, used 10 ticks or more, in water or rain: PlayerRiptideEvent with the
     * launch along the view (3 × (1 + level) / 4 blocks a tick, which the client itself applies), then 20 ticks of spin.
     */
    private void release(Player p) {
        ItemStack item = p.getItemInUse();
        p.setItemInUse(null);
        int level = item == null || item.getType() != Material.TRIDENT ? 0 : item.getEnchantmentLevel(org.bukkit.enchantments.Enchantment.RIPTIDE);
        Location at = p.getLocation();
        boolean wet = p.isInWater() || p.getWorld().hasStorm() && p.getWorld().getHighestBlockYAt(at.getBlockX(), at.getBlockZ()) < at.getBlockY();
        if (level == 0 || !wet || p.getTicksLived() - s.client(p).usedAt < 10) return;
        call(new org.bukkit.event.player.PlayerRiptideEvent(p, item, at.getDirection().multiply(0.75 * (1 + level))));
        p.setRiptiding(20);
    }

    private void dig(Player p, int x, int y, int z, String how) {
        DiggingAction action = switch (how.toLowerCase(Locale.ROOT)) {
            case "start" -> DiggingAction.START_DIGGING;
            case "finish" -> DiggingAction.FINISHED_DIGGING;
            case "abort" -> DiggingAction.CANCELLED_DIGGING;
            default -> throw new Usage("start, finish or abort, not " + how);
        };
        WrapperPlayClientPlayerDigging w = s.receive(p, new WrapperPlayClientPlayerDigging(action, new Vector3i(x, y, z), 1, ++s.client(p).sequence));
        if (w == null) return;
        Vector3i pos = w.getBlockPosition();
        Block block = p.getWorld().getBlockAt(pos.x, pos.y, pos.z);
        if (w.getAction() == DiggingAction.START_DIGGING) {
            PlayerInteractEvent event = new PlayerInteractEvent(p, Action.LEFT_CLICK_BLOCK, held(p, EquipmentSlot.HAND), block,
                    FACES[Math.floorMod(w.getBlockFaceId(), 6)], EquipmentSlot.HAND, null);
            call(event);
            if (!event.isCancelled() && p.getGameMode() == GameMode.CREATIVE) breakBlock(p, block);
        } else if (w.getAction() == DiggingAction.FINISHED_DIGGING) {
            // A finished dig breaks the block here however short the digging was and whatever tool
            // is held, where a server checks the break time.
            breakBlock(p, block);
        }
        s.send(p, new WrapperPlayServerAcknowledgeBlockChanges(w.getSequence()));
    }

    private void breakBlock(Player p, Block block) {
        if (block.isEmpty()) return;
        BlockBreakEvent event = new BlockBreakEvent(block, p);
        call(event);
        if (event.isCancelled()) {
            s.send(p, new WrapperPlayServerBlockChange(new Vector3i(block.getX(), block.getY(), block.getZ()), StandInServer.stateId(block.getType())));
            return;
        }
        // The block turns to air with no drops, whatever BlockBreakEvent's drop flag says, unlike
        // a server, which drops the block's items in survival.
        block.setType(Material.AIR);
        s.blockChanged(block.getWorld(), block.getX(), block.getY(), block.getZ());
    }

    /** A right click on a block face: the interact event, then the held block placed against it. */
    private void place(Player p, int x, int y, int z, BlockFace face) {
        int faceId = java.util.Arrays.asList(FACES).indexOf(face);
        if (faceId < 0) throw new Usage("A face: up, down, north, south, east or west");
        // The cursor is where the look ray meets the clicked face (its middle when the ray misses its plane).
        Location eye = p.getEyeLocation();
        Vector dir = eye.getDirection();
        double[] e = {eye.getX(), eye.getY(), eye.getZ()}, v = {dir.getX(), dir.getY(), dir.getZ()}, b = {x, y, z};
        int[] m = {face.getModX(), face.getModY(), face.getModZ()};
        int axis = m[0] != 0 ? 0 : m[1] != 0 ? 1 : 2;
        double t = v[axis] == 0 ? -1 : (b[axis] + (m[axis] > 0 ? 1 : 0) - e[axis]) / v[axis];
        float[] c = new float[3];
        for (int k = 0; k < 3; k++) c[k] = (float) (k == axis ? (m[k] > 0 ? 1 : 0) : t > 0 ? Math.max(0, Math.min(1, e[k] + v[k] * t - b[k])) : 0.5);
        WrapperPlayClientPlayerBlockPlacement w = s.receive(p, new WrapperPlayClientPlayerBlockPlacement(InteractionHand.MAIN_HAND,
                new Vector3i(x, y, z), faceId, new Vector3f(c[0], c[1], c[2]), Optional.of(false), ++s.client(p).sequence));
        if (w == null) return;
        EquipmentSlot hand = w.getHand() == InteractionHand.OFF_HAND ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND;
        Vector3i pos = w.getBlockPosition();
        Block clicked = p.getWorld().getBlockAt(pos.x, pos.y, pos.z);
        ItemStack item = held(p, hand);
        Vector3f cursor = w.getCursorPosition();
        BlockFace side = FACES[Math.floorMod(w.getFaceId(), 6)];
        PlayerInteractEvent event = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, item, clicked, side, hand,
                new Vector(cursor.x, cursor.y, cursor.z));
        call(event);
        Block target = clicked.getRelative(side);
        // A server also places into replaceable blocks such as tall grass or snow layers, not only
        // air and liquids.
        if (event.useItemInHand() != Event.Result.DENY && item != null && item.getType().isBlock()
                && (target.isEmpty() || target.isLiquid())) {
            BlockData old = target.getBlockData();
            // A server places the block's state from the click (facing, half, axis); here the
            // material's default state is set.
            target.setType(item.getType());
            BlockPlaceEvent placed = new BlockPlaceEvent(target, clicked, item, p, hand);
            call(placed);
            if (placed.isCancelled()) {
                target.setBlockData(old);
                s.send(p, new WrapperPlayServerBlockChange(new Vector3i(target.getX(), target.getY(), target.getZ()), StandInServer.stateId(old.getMaterial())));
            } else {
                if (p.getGameMode() != GameMode.CREATIVE) {
                    PlayerInventory inv = p.getInventory();
                    int slot = hand == EquipmentSlot.OFF_HAND ? 40 : inv.getHeldItemSlot();
                    if (item.getAmount() > 1) item.setAmount(item.getAmount() - 1);
                    else inv.setItem(slot, null);
                }
                s.blockChanged(target.getWorld(), target.getX(), target.getY(), target.getZ());
            }
        }
        s.send(p, new WrapperPlayServerAcknowledgeBlockChanges(w.getSequence()));
    }

    /** A click in the open window (0: the player's own inventory); a click for another window is dropped. */
    private void click(Player p, int slot, ClickType type) {
        StandInServer.Client c = s.client(p);
        int window = c.window == null ? 0 : c.windowId;
        // In its own inventory (raw slots 5-8 armour, 9-35 storage, 36-44 hotbar) a shift click moves an armour
        // piece to its empty armour slot; the client sends the slots it changed, hashed as newer clients do.
        PlayerInventory inv = p.getInventory();
        HashMap<Integer, Optional<com.github.retrooper.packetevents.protocol.item.HashedStack>> changed = new HashMap<>();
        int from = slot >= 36 && slot <= 44 ? slot - 36 : slot >= 9 && slot <= 35 ? slot : -1;
        ItemStack item = from < 0 ? null : inv.getItem(from);
        String n = item == null ? "" : item.getType().name();
        int armor = n.endsWith("_HELMET") ? 5 : n.endsWith("_CHESTPLATE") || n.equals("ELYTRA") ? 6 : n.endsWith("_LEGGINGS") ? 7 : n.endsWith("_BOOTS") ? 8 : -1;
        boolean equip = window == 0 && CLICK_TYPES[type.ordinal()] == WindowClickType.QUICK_MOVE && armor > 0 && inv.getItem(44 - armor) == null;
        if (equip) {
            changed.put(slot, Optional.empty());
            changed.put(armor, Optional.of(new com.github.retrooper.packetevents.protocol.item.HashedStack(
                    com.github.retrooper.packetevents.protocol.item.type.ItemTypes.getByName(n), item.getAmount())));
        }
        WrapperPlayClientClickWindow w = s.receive(p, new WrapperPlayClientClickWindow(window, slot, CLICK_BUTTONS[type.ordinal()],
                CLICK_TYPES[type.ordinal()], changed, Optional.empty()));
        if (w == null || w.getWindowId() != (c.window == null ? 0 : c.windowId)) return;
        ClickType click = ClickType.LEFT;
        for (ClickType t : ClickType.values()) {
            if (CLICK_TYPES[t.ordinal()] == w.getWindowClickType() && CLICK_BUTTONS[t.ordinal()] == w.getButton()) {
                click = t;
                break;
            }
        }
        InventoryClickEvent event = new InventoryClickEvent(p.getOpenInventory(), w.getSlot(), click);
        call(event);
        // Only the shift-click of an armour piece changes the inventory here; every other click
        // fires InventoryClickEvent and moves nothing, unlike a server, which carries out the
        // click.
        if (equip && !event.isCancelled()) {
            inv.setItem(44 - armor, item);
            inv.setItem(from, null);
        }
    }

    /** The swap-hands key: main hand and offhand items change places unless the event is cancelled. */
    private void swap(Player p) {
        WrapperPlayClientPlayerDigging w = s.receive(p, new WrapperPlayClientPlayerDigging(DiggingAction.SWAP_ITEM_WITH_OFFHAND, new Vector3i(0, 0, 0), 0, 0));
        if (w == null || w.getAction() != DiggingAction.SWAP_ITEM_WITH_OFFHAND) return;
        org.bukkit.event.player.PlayerSwapHandItemsEvent event = new org.bukkit.event.player.PlayerSwapHandItemsEvent(p);
        call(event);
        if (event.isCancelled()) return;
        PlayerInventory inv = p.getInventory();
        ItemStack main = held(p, EquipmentSlot.HAND), off = held(p, EquipmentSlot.OFF_HAND);
        inv.setItemInMainHand(off);
        inv.setItemInOffHand(main);
    }

    private void close(Player p) {
        StandInServer.Client c = s.client(p);
        WrapperPlayClientCloseWindow w = s.receive(p, new WrapperPlayClientCloseWindow(c.window == null ? 0 : c.windowId));
        if (w == null || c.window == null || w.getWindowId() != c.windowId) return;
        c.window = null;
        p.closeInventory();
    }

    // ---- the world

    private void give(Player p, ItemStack item) {
        PlayerInventory inv = p.getInventory();
        // Unlike the server's give command, which first tops up matching stacks and drops what
        // does not fit at the player's feet, this fills only the first empty slot of 0 to 35 and
        // throws when none is left.
        for (int slot = 0; slot < 36; slot++) {
            if (inv.getItem(slot) == null) {
                inv.setItem(slot, item);
                s.log("INFO", "Gave " + item.getAmount() + " [" + item.getType().name().toLowerCase(Locale.ROOT) + "] to " + p.getName());
                return;
            }
        }
        throw new Usage(p.getName() + "'s inventory is full");
    }

    private void effect(Player p, String name, int amplifier, int seconds) {
        PotionEffectType type = PotionEffectType.getByName(name);
        if (type == null) throw new Usage("Unknown effect " + name);
        PotionEffect old = p.getPotionEffect(type), effect = new PotionEffect(type, seconds * 20, amplifier);
        EntityPotionEffectEvent event = new EntityPotionEffectEvent(p, old, effect, old != null);
        call(event);
        if (event.isCancelled()) return;
        p.addPotionEffect(effect);
        s.send(p, new WrapperPlayServerEntityEffect(p.getEntityId(), type.getName().toLowerCase(Locale.ROOT), amplifier, seconds * 20));
    }
}
