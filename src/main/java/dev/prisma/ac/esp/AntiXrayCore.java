package dev.prisma.ac.esp;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.world.blockentity.BlockEntityType;
import com.github.retrooper.packetevents.protocol.world.blockentity.BlockEntityTypes;
import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import com.github.retrooper.packetevents.protocol.world.chunk.Column;
import com.github.retrooper.packetevents.protocol.world.chunk.TileEntity;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockAction;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockEntityData;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChunkData;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMultiBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUnloadChunk;

import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.platform.ConfigView;
import dev.prisma.ac.platform.Platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Anti-xray: riscrive i chunk in uscita nascondendo minerali, contenitori e
 * blocchi rari, aggiunge minerali finti e invia i blocchi reali quando
 * diventano visibili. Sotto il soffitto del giocatore i blocchi reali non si
 * vedono affatto.
 *
 * Il codice gira su thread diversi (rete, scheduler, main): lo stato per
 * giocatore è in una mappa concorrente, la tabella dei blocchi è un campo
 * volatile sostituito dopo la costruzione asincrona. Un contatore di
 * generazione scarta le tabelle superate da un load() successivo.
 */
public abstract class AntiXrayCore<W> {

    /** Stato per giocatore. */
    static final class Viewer {
        volatile String world;
        volatile int env;
        // Quota sotto la quale il giocatore non vede i blocchi reali;
        // MIN_VALUE significa nessun soffitto.
        volatile int floor = Integer.MIN_VALUE;
        // Chunk spediti con un soffitto più alto possono essere rimasti
        // mascherati: vanno rispediti.
        volatile boolean mayBeStale;
        volatile long floorChangedAt;   // ultimo cambio del soffitto, millis
        volatile long lastFarScan;      // ultimo giro sull'intero view-distance
        final Map<Long, ChunkState> chunks = new ConcurrentHashMap<>();
    }

    /** Stato per chunk: pending per la rivelazione, tile rimosse, mascheramento. */
    static final class ChunkState {
        /**
         * These three maps are plain HashMaps. They are read and changed from the packet path,
         * from resolvePending, and from forget().
         */
        final Map<Long, Integer> pending = new HashMap<>();
        final Map<Long, Object[]> removedTiles = new HashMap<>();
        final Set<Long> hiddenSpecial = new HashSet<>();
        volatile long maskedBits;
        /**
         * maskedTop stays MIN_VALUE for a chunk sent without masking; stale() and refreshAllMasked
         * rely on that.
         */
        volatile int maskedTop = Integer.MIN_VALUE;       // quota mascherata più alta
        volatile int minY;
        volatile long refreshAt;        // ultima rigenerazione, millis

        boolean masked(int y) {
            return DepthMask.isMasked(maskedBits, minY, y);
        }
    }

    private final EdgeCache edges = new EdgeCache();
    private final Map<UUID, Viewer> viewers = new ConcurrentHashMap<>();

    private volatile BlockTable table;
    private volatile boolean enabled;
    private volatile boolean fake;
    private volatile double density;
    private volatile int maxY;
    private volatile Set<String> worlds = Set.of();
    private volatile Set<String> disabledWorlds = Set.of();
    private volatile boolean errorLogged;
    private final long salt = new Random().nextLong();

    // Mascheramento in profondità: sotto il soffitto del giocatore i blocchi
    // reali non si vedono.
    private volatile boolean depthEnabled;
    private volatile int depthLayerY = 0;
    private volatile int depthBelow = 24;
    private volatile int depthRefreshRadius = 3;
    private volatile DepthMask.Palette depthPalette;

    // Generazione della tabella: ogni load() ne prepara una nuova in
    // background, e chi finisce si ritira se nel frattempo è stato superato.
    private final AtomicInteger generation = new AtomicInteger();

    public void load(ConfigView config) {
        String p = "antiEsp.blocks.";
        // Se il mascheramento era attivo e ora si spegne, i chunk mascherati
        // vanno rispediti.
        boolean wasMasking = enabled && depthEnabled;
        // The generation is bumped before any field changes, so a build still running from an
        // earlier load() sees the mismatch and drops its table.
        int gen = generation.incrementAndGet();

        enabled = config.getBoolean(p + "enabled", true);
        // I minerali finti sono sempre attivi.
        fake = true;
        // The density is clamped to [0, 0.5]. The default 0.06 is logged as 6%.
        density = Math.max(0.0, Math.min(0.5, config.getDouble(p + "fake.density", 0.06)));
        depthEnabled = config.getBoolean(p + "depth.enabled", true);
        depthLayerY = config.getInt(p + "depth.layerY", 0);
        // The depth band is at least 8 blocks, and the refresh radius is kept within 1..8 chunks.
        depthBelow = Math.max(8, config.getInt(p + "depth.below", 24));
        depthRefreshRadius = Math.max(1, Math.min(8, config.getInt(p + "depth.refreshRadius", 3)));
        maxY = config.getInt(p + "fake.maxY", 64);
        worlds = new HashSet<>(config.getStringList(p + "worlds"));
        disabledWorlds = new HashSet<>(config.getStringList(p + "disabledWorlds"));

        if (wasMasking && (!enabled || !depthEnabled)) {
            // Con l'anti-xray spento si dimentica anche lo stato dei chunk.
            boolean clear = !enabled;
            Platform.get().runSync(() -> refreshAllMasked(clear));
        }

        if (!enabled) {
            // With no table, onPacketSend and reveal() return at once.
            table = null;
            depthPalette = null;
            return;
        }
        List<String> ores = config.getBoolean(p + "hideOres", true)
                ? config.getStringList(p + "ores") : List.of();
        List<String> containers = config.getBoolean(p + "hideContainers", true)
                ? config.getStringList(p + "containers") : List.of();
        List<String> rare = config.getBoolean(p + "hideRare", true)
                ? config.getStringList(p + "rare") : List.of();
        List<String> fakes = config.getStringList(p + "fake.blocks");

        // The block lists are read from the config here, before the task starts; the background
        // task only receives the finished lists.
        Platform.get().runAsync(() -> {
            try {
                ClientVersion version = PacketEvents.getAPI().getServerManager().getVersion().toClientVersion();
                long start = System.nanoTime();
                BlockTable built = BlockTable.build(version, this::occluding,
                        ores, containers, rare, fakes);
                DepthMask.Palette palette = DepthMask.palette(version, fakes);
                // Un load() successivo ha superato questa costruzione: il
                // risultato non si pubblica.
                if (generation.get() != gen) return;
                depthPalette = palette;
                table = built;
                Platform.get().logger().info(Lang.t("Anti-xray pronto: ", "Anti-xray ready: ")
                        + built.size() + Lang.t(" stati di blocco, minerali finti ", " block states, fake ores ") + Math.round(density * 100) + "%"
                        + (depthEnabled ? Lang.t(", sotto il deepslate non si vede", ", nothing below deepslate is visible")
                                        : "")
                        + " (" + (System.nanoTime() - start) / 1_000_000 + " ms)");
            } catch (Throwable error) {
                if (generation.get() != gen) return;
                Platform.get().logger().warning(Lang.t("Anti-xray disattivato: tabella dei blocchi non costruita (",
                        "Anti-xray disabled: block table not built (") + error + ")");
                table = null;
            }
        });
    }

    protected abstract boolean occluding(String namespacedKey);

    // ------------------------------------------------------------------
    // Helper comuni.
    // ------------------------------------------------------------------

    /** Attivo e con una tabella pronta. */
    public boolean isActive() {
        return enabled && table != null;
    }

    private boolean worldEnabled(String world) {
        // An unknown world counts as enabled. The disabled list wins over the allow list, and an
        // empty allow list allows every world.
        if (world == null) return true;
        if (disabledWorlds.contains(world)) return false;
        return worlds.isEmpty() || worlds.contains(world);
    }

    private Viewer viewer(UUID uuid) {
        return viewers.computeIfAbsent(uuid, u -> new Viewer());
    }

    private static long chunkKey(int cx, int cz) {
        // The high 32 bits hold cx and the low 32 bits hold cz, masked so a negative cz cannot
        // spill into the high half. Example: cx = 1, cz = -1 gives 0x00000001FFFFFFFF.
        // refreshAllMasked decodes it with (int)(key >> 32) and (int)key.
        return (long) cx << 32 ^ (cz & 0xFFFFFFFFL);
    }

    // ------------------------------------------------------------------
    // Pacchetti in uscita: chunk offuscati e rivelazioni.
    // ------------------------------------------------------------------

    public void onPacketSend(PacketSendEvent event, UUID uuid) {
        BlockTable t = table;
        if (!enabled || t == null) return;
        try {
            PacketTypeCommon type = event.getPacketType();
            if (type == PacketType.Play.Server.CHUNK_DATA) {
                onChunk(event, uuid, t);
            } else if (type == PacketType.Play.Server.UNLOAD_CHUNK) {
                WrapperPlayServerUnloadChunk w = new WrapperPlayServerUnloadChunk(event);
                viewer(uuid).chunks.remove(chunkKey(w.getChunkX(), w.getChunkZ()));
            } else if (type == PacketType.Play.Server.BLOCK_ACTION) {
                // Le animazioni di blocco tradirebbero un blocco nascosto o
                // mascherato: per quelli si annullano.
                WrapperPlayServerBlockAction w = new WrapperPlayServerBlockAction(event);
                Vector3i pos = w.getBlockPosition();
                if (isHiddenSpecial(uuid, pos.getX(), pos.getY(), pos.getZ())
                        || maskedAt(uuid, pos.getX(), pos.getY(), pos.getZ())) {
                    event.setCancelled(true);
                }
            } else if (type == PacketType.Play.Server.BLOCK_ENTITY_DATA) {
                // I dati di una tile nascosta si conservano per la rivelazione
                // e non si inviano.
                WrapperPlayServerBlockEntityData w = new WrapperPlayServerBlockEntityData(event);
                Vector3i pos = w.getPosition();
                ChunkState st = stateAt(uuid, pos.getX(), pos.getZ());
                long k = ChunkObfuscator.key(pos.getX(), pos.getY(), pos.getZ());
                if (st != null && st.hiddenSpecial.contains(k)) {
                    // The type and NBT are kept so that sendReveals can rebuild the block entity
                    // packet when the block is revealed.
                    st.removedTiles.put(k, new Object[]{w.getType(), w.getNBT()});
                    event.setCancelled(true);
                } else if (st != null && st.masked(pos.getY())) {
                    // Sotto il soffitto le tile non si inviano.
                    event.setCancelled(true);
                }
            } else if (type == PacketType.Play.Server.BLOCK_CHANGE) {
                // Sotto il soffitto i cambi non si inviano; altrove il client
                // riceve il blocco reale e lo stato nascosto si dimentica.
                WrapperPlayServerBlockChange w = new WrapperPlayServerBlockChange(event);
                Vector3i pos = w.getBlockPosition();
                if (maskedAt(uuid, pos.getX(), pos.getY(), pos.getZ())) {
                    event.setCancelled(true);
                } else {
                    // The client now holds the real block, so the pending, hidden and removed-tile
                    // entries for it are dropped.
                    forget(uuid, pos.getX(), pos.getY(), pos.getZ());
                }
            } else if (type == PacketType.Play.Server.MULTI_BLOCK_CHANGE) {
                // La sezione si giudica dal primo blocco: o si tace tutta o
                // parla tutta.
                WrapperPlayServerMultiBlockChange w = new WrapperPlayServerMultiBlockChange(event);
                WrapperPlayServerMultiBlockChange.EncodedBlock[] blocks = w.getBlocks();
                // An empty change list is never cancelled, and the loop below then does nothing.
                if (blocks.length > 0 && maskedAt(uuid, blocks[0].getX(),
                        blocks[0].getY(), blocks[0].getZ())) {
                    event.setCancelled(true);
                } else {
                    for (WrapperPlayServerMultiBlockChange.EncodedBlock b : blocks) {
                        forget(uuid, b.getX(), b.getY(), b.getZ());
                    }
                }
            } else if (type == PacketType.Play.Server.RESPAWN
                    || type == PacketType.Play.Server.JOIN_GAME) {
                // Cambio mondo o respawn: il client scarta i suoi chunk, lo
                // stato per chunk non vale più.
                viewer(uuid).chunks.clear();
            }
        } catch (Throwable error) {
            // Il pacchetto parte com'è; l'errore si segnala una volta sola.
            if (!errorLogged) {
                errorLogged = true;
                Platform.get().logger().warning(Lang.t("Anti-xray: errore su un pacchetto (", "Anti-xray: error on a packet (")
                        + error + Lang.t("). Il pacchetto parte com'e'; il messaggio non si ripete.",
                        "). The packet is sent as is; this message will not repeat."));
            }
        }
    }

    private void onChunk(PacketSendEvent event, UUID uuid, BlockTable t) {
        Viewer v = viewer(uuid);
        String world = v.world;
        if (!worldEnabled(world)) return;

        User user = event.getUser();
        WrapperPlayServerChunkData wrapper = new WrapperPlayServerChunkData(event);
        Column column = wrapper.getColumn();
        if (column == null) return;
        BaseChunk[] sections = column.getChunks();
        if (sections == null || sections.length == 0) return;

        int minY = user.getMinWorldHeight();
        int cx = column.getX();
        int cz = column.getZ();
        ChunkObfuscator.Settings s = new ChunkObfuscator.Settings();
        s.fake = fake;
        s.density = density;
        s.maxY = maxY;
        s.env = v.env;
        s.salt = salt;
        int floor = v.floor;
        // Masking applies only when env is 0, a ceiling is set, and that ceiling lies above the
        // world's bottom.
        boolean depth = depthEnabled && v.env == 0 && floor != Integer.MIN_VALUE && floor > minY;

        ChunkObfuscator.Result r = ChunkObfuscator.process(sections, minY, cx, cz,
                column.getTileEntities(), t, edges.around(world, cx, cz), s,
                depth ? floor : Integer.MIN_VALUE);
        // The edges of this chunk are stored only after process() has read its neighbours' edges
        // through around().
        edges.put(world, cx, cz, minY, r.edges);

        boolean masked = false;
        DepthMask.Result m = null;
        if (depth) {
            m = DepthMask.apply(sections, minY, cx, cz, floor,
                    column.getTileEntities(), t, s, depthPalette);
            if (m.maskedSections > 0) {
                masked = true;
                // I blocchi in attesa nelle quote mascherate non vanno più
                // rivelati.
                long bits = m.maskedBits;
                // Pending entries are dropped by their Y only. A whole masked band is withheld
                // from reveal regardless of its neighbours.
                r.pending.removeIf(item ->
                        DepthMask.isMasked(bits, minY, ChunkObfuscator.keyY(item[0])));

                // Le tile sotto il soffitto si tolgono dal chunk e si tengono
                // come blocchi speciali nascosti.
                Set<TileEntity> already = Collections.newSetFromMap(new IdentityHashMap<>());
                already.addAll(r.removedTiles);
                int bx = cx << 4;
                int bz = cz << 4;
                for (TileEntity tile : m.removedTiles) {
                    if (already.add(tile)) r.removedTiles.add(tile);
                    r.hiddenSpecial.add(ChunkObfuscator.key(
                            bx + tile.getX(), tile.getY(), bz + tile.getZ()));
                }
                r.modified = true;
            }
        }

        // Lo stato del chunk si registra prima di risolvere le attese dei
        // vicini.
        ChunkState st = new ChunkState();
        st.minY = minY;
        if (masked) {
            st.maskedBits = m.maskedBits;
            st.maskedTop = m.maskedTop;
        }
        for (long[] pend : r.pending) st.pending.put(pend[0], (int) pend[1]);
        st.hiddenSpecial.addAll(r.hiddenSpecial);
        int baseX = cx << 4;
        int baseZ = cz << 4;
        for (TileEntity tile : r.removedTiles) {
            long k = ChunkObfuscator.key(baseX + tile.getX(), tile.getY(), baseZ + tile.getZ());
            st.removedTiles.put(k, new Object[]{tile.getType(), tile.getNBT()});
        }

        if (r.modified) {
            // Con tile rimosse o sezioni mascherate si ricostruisce la
            // colonna senza quelle tile.
            if (!r.removedTiles.isEmpty() || masked) {
                TileEntity[] kept = ChunkObfuscator.withoutRemoved(column.getTileEntities(), r.removedTiles);
                // The replacement column keeps whichever heightmap form the original column
                // carries.
                Column replaced = column.getHeightmaps() != null
                        ? new Column(cx, cz, column.isFullChunk(), sections, kept, column.getHeightmaps())
                        : new Column(cx, cz, column.isFullChunk(), sections, kept, column.getHeightMaps());
                wrapper.setColumn(replaced);
            }
            // Re-encoding is needed even when the column is not replaced, because the sections
            // were rewritten in place.
            event.markForReEncode(true);
        }
        v.chunks.put(chunkKey(cx, cz), st);

        // I blocchi in attesa nei chunk vicini che ora risultano visibili si
        // rivelano dopo l'invio di questo chunk.
        List<Object[]> reveals = resolvePending(v, world, cx, cz, user);
        if (!reveals.isEmpty()) {
            // The reveals are queued as after-send tasks so they follow this chunk's data on the
            // wire instead of preceding it.
            event.getTasksAfterSend().add(() -> sendReveals(user, reveals));
        }
    }

    /** Sui quattro vicini del chunk appena arrivato: un blocco in attesa che
     *  ora confina con un blocco non coprente viene rivelato. */
    private List<Object[]> resolvePending(Viewer v, String world, int cx, int cz, User user) {
        List<Object[]> out = new ArrayList<>();
        int[][] around = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        for (int[] d : around) {
            ChunkState ns = v.chunks.get(chunkKey(cx + d[0], cz + d[1]));
            if (ns == null || ns.pending.isEmpty()) continue;
            Iterator<Map.Entry<Long, Integer>> it = ns.pending.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, Integer> e = it.next();
                long k = e.getKey();
                int x = ChunkObfuscator.keyX(k);
                int y = ChunkObfuscator.keyY(k);
                int z = ChunkObfuscator.keyZ(k);
                boolean visible = false;
                boolean unknown = false;
                int[][] side = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
                for (int[] sd : side) {
                    int nx = x + sd[0];
                    int nz = z + sd[1];
                    // Sides that stay inside the block's own chunk are skipped. Only sides
                    // crossing into another chunk are checked, through the edge cache.
                    if (nx >> 4 == x >> 4 && nz >> 4 == z >> 4) continue;
                    // covering() returning 0 means the neighbour does not cover, so the block is
                    // revealed. Returning -1 means the neighbour is not known yet, so the entry
                    // stays pending until another chunk arrives.
                    int c = edges.covering(world, nx, y, nz);
                    if (c == 0) visible = true;
                    else if (c == -1) unknown = true;
                }
                if (visible) {
                    it.remove();
                    ns.hiddenSpecial.remove(k);
                    Object[] tile = ns.removedTiles.remove(k);
                    out.add(new Object[]{k, e.getValue(), tile});
                } else if (!unknown) {
                    // Coperto su tutti i lati verso i vicini: resta nascosto.
                    it.remove();
                }
            }
        }
        return out;
    }

    private static void sendReveals(User user, List<Object[]> reveals) {
        for (Object[] r : reveals) {
            long k = (Long) r[0];
            Vector3i pos = new Vector3i(ChunkObfuscator.keyX(k), ChunkObfuscator.keyY(k), ChunkObfuscator.keyZ(k));
            // r[1] is the real block state id stored from the pending entry.
            user.sendPacketSilently(new WrapperPlayServerBlockChange(pos, (Integer) r[1]));
            if (r[2] != null) {
                Object[] tile = (Object[]) r[2];
                NBTCompound nbt = (NBTCompound) tile[1];
                // Without NBT or with an unknown type, only the block change is sent and the block
                // entity data is skipped.
                if (nbt == null) continue;
                BlockEntityType type = BlockEntityTypes.getById(
                        PacketEvents.getAPI().getServerManager().getVersion().toClientVersion(), (Integer) tile[0]);
                if (type == null) continue;
                user.sendPacketSilently(new WrapperPlayServerBlockEntityData(pos, type, nbt));
            }
        }
    }

    private ChunkState stateAt(UUID uuid, int x, int z) {
        Viewer v = viewers.get(uuid);
        return v == null ? null : v.chunks.get(chunkKey(x >> 4, z >> 4));
    }

    private boolean maskedAt(UUID uuid, int x, int y, int z) {
        ChunkState st = stateAt(uuid, x, z);
        return st != null && st.masked(y);
    }

    private boolean isHiddenSpecial(UUID uuid, int x, int y, int z) {
        ChunkState st = stateAt(uuid, x, z);
        return st != null && st.hiddenSpecial.contains(ChunkObfuscator.key(x, y, z));
    }

    private void forget(UUID uuid, int x, int y, int z) {
        ChunkState st = stateAt(uuid, x, z);
        if (st == null) return;
        long k = ChunkObfuscator.key(x, y, z);
        st.hiddenSpecial.remove(k);
        st.pending.remove(k);
        st.removedTiles.remove(k);
    }

    // ------------------------------------------------------------------
    // Eventi di gioco: rivelazione e bordi dei chunk.
    // ------------------------------------------------------------------

    /** Lettura del blocco reale. Da chiamare sul main thread della piattaforma. */
    protected abstract String blockName(W world, int x, int y, int z);
    protected abstract boolean chunkLoaded(W world, int cx, int cz);
    /** UUID, x e z di ogni giocatore del mondo. */
    protected abstract List<Object[]> playersIn(W world);
    protected abstract int viewDistance();
    /** Invia al giocatore i blocchi reali di queste posizioni. */
    protected abstract void sendReal(W world, UUID player, List<int[]> blocks);

    public void track(UUID player, String world, int env) {
        Viewer v = viewer(player);
        v.world = world;
        v.env = env;
    }

    public void quit(UUID player) {
        // All chunk state and the ceiling are dropped along with the player.
        viewers.remove(player);
    }

    public void worldUnloaded(String world) {
        edges.clearWorld(world);
    }

    public void chunkUnloaded(String world, int cx, int cz) {
        edges.remove(world, cx, cz);
    }

    /** Blocco posato: se sta sul bordo del chunk, aggiorna la cache dei bordi. */
    public void placed(String world, int x, int y, int z, String namespacedKey) {
        BlockTable t = table;
        int lx = x & 0xF;
        int lz = z & 0xF;
        // Only blocks on a chunk border column (local x or z equal to 0 or 15) are cached.
        // Example: x = -1 gives lx = 15.
        if (t == null || (lx != 0 && lx != 15 && lz != 0 && lz != 15)) return;
        byte f = t.flagsByName(namespacedKey);
        // The same low-four-bit test as covers() decides whether the block counts as covering.
        edges.update(world, x, y, z, (f & 0xF) != 0);
    }

    /** Se il blocco copre ciò che gli sta accanto. */
    public boolean covers(String namespacedKey) {
        BlockTable t = table;
        return t != null && (t.flagsByName(namespacedKey) & 0xF) != 0;
    }

    /** Blocchi cambiati: la rivelazione gira sul main thread della
     *  piattaforma. */
    public void changed(W world, List<int[]> positions) {
        if (!isActive() || world == null || positions.isEmpty()) return;
        if (!worldEnabled(worldName(world))) return;
        Platform.get().runSync(() -> reveal(world, positions));
    }

    protected abstract String worldName(W world);

    private void reveal(W world, List<int[]> changed) {
        BlockTable t = table;
        if (t == null) return;
        String name = worldName(world);
        Set<Long> seen = new HashSet<>();
        List<int[]> states = new ArrayList<>();
        int[][] faces = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (int[] c : changed) {
            if (!chunkLoaded(world, c[0] >> 4, c[2] >> 4)) continue;
            // Il bordo del chunk si aggiorna col cambiamento, prima di
            // chiedere a un vicino se può vedere dentro.
            byte f = t.flagsByName(blockName(world, c[0], c[1], c[2]));
            boolean nowCovers = (f & 0xF) != 0;
            edges.update(name, c[0], c[1], c[2], nowCovers);
            // Se il blocco copre, i vicini restano nascosti.
            if (nowCovers) continue;
            for (int[] dc : faces) {
                int x = c[0] + dc[0];
                int y = c[1] + dc[1];
                int z = c[2] + dc[2];
                // seen de-duplicates neighbours shared by several changed blocks in one batch, so
                // each position is read and sent at most once.
                if (!seen.add(ChunkObfuscator.key(x, y, z))) continue;
                if (!chunkLoaded(world, x >> 4, z >> 4)) continue;
                byte bf = t.flagsByName(blockName(world, x, y, z));
                // 0xE is tested here, not 0xF, so a block can be hideable without being covering.
                boolean hideable = (bf & 0xE) != 0;
                // Con i minerali finti si rispediscono anche i blocchi che
                // possono esserlo.
                boolean deepFake = fake && (bf & 0x10) != 0;
                if (hideable || deepFake) {
                    // The fourth field is 1 for a hideable block and 0 for one sent only because
                    // it may be a fake ore.
                    states.add(new int[]{x, y, z, hideable ? 1 : 0});
                }
            }
        }
        if (states.isEmpty()) return;

        // One chunk is added to the view distance as a margin.
        int view = viewDistance() + 1;
        for (Object[] p : playersIn(world)) {
            UUID uuid = (UUID) p[0];
            int pcx = (Integer) p[1] >> 4;
            int pcz = (Integer) p[2] >> 4;
            Viewer pv = viewers.get(uuid);
            int floor = pv != null && depthEnabled ? pv.floor : Integer.MIN_VALUE;
            // Solo ai giocatori a portata di vista e solo sopra il loro
            // soffitto.
            List<int[]> mine = new ArrayList<>();
            for (int[] s : states) {
                if (Math.abs((s[0] >> 4) - pcx) <= view && Math.abs((s[2] >> 4) - pcz) <= view
                        && (floor == Integer.MIN_VALUE || s[1] >= floor)) {
                    mine.add(s);
                }
            }
            if (mine.isEmpty()) continue;
            try {
                sendReal(world, uuid, mine);
            } catch (Throwable error) {
                if (!errorLogged) {
                    errorLogged = true;
                    Platform.get().logger().warning(Lang.t("Anti-xray: rivelazione non riuscita (", "Anti-xray: reveal failed (") + error + ")");
                }
            }
        }
    }

    /** Chunk presenti nella cache dei bordi. */
    public int cachedChunks() {
        return edges.size();
    }

    // ------------------------------------------------------------------
    // Mascheramento in profondità.
    // ------------------------------------------------------------------

    /**
     * Soffitto del giocatore a questa quota, o MIN_VALUE se il
     * mascheramento non si applica.
     */
    protected int computeFloor(String world, boolean overworld, int minHeight,
                               double y, boolean seesAll, double extra) {
        if (!depthEnabled || world == null || !overworld || !worldEnabled(world) || seesAll) {
            return Integer.MIN_VALUE;
        }
        int floor = DepthMask.floorFor(y, depthLayerY, depthBelow, extra);
        // A ceiling at or below the world's minimum height has nothing under it to mask, so it
        // counts as no ceiling.
        return floor <= minHeight ? Integer.MIN_VALUE : floor;
    }

    private void setFloor(Viewer v, int next) {
        int previous = v.floor;
        if (next == previous) return;
        v.floor = next;
        v.floorChangedAt = System.currentTimeMillis();
        // Se il soffitto scende o sparisce, i chunk mascherati più in alto
        // vanno rispediti.
        if (previous != Integer.MIN_VALUE && (next == Integer.MIN_VALUE || next < previous)) {
            v.mayBeStale = true;
        }
    }

    /** Aggiorna il soffitto di un giocatore e rispedisce i chunk vecchi. */
    protected void applyFloor(UUID player, W world, int next, int blockX, int blockZ) {
        Viewer v = viewer(player);
        setFloor(v, next);
        if (!v.mayBeStale) return;

        refreshStale(world, v, next, blockX, blockZ, depthRefreshRadius, Integer.MAX_VALUE);

        // Qualche secondo dopo l'ultimo cambio, al più una volta al secondo,
        // un giro sull'intero view-distance.
        long now = System.currentTimeMillis();
        // The far scan waits 3 s after the last ceiling change and runs at most once per second.
        // It resends at most 16 chunks per pass, while the near refresh above has no count limit.
        if (now - v.floorChangedAt > 3_000L && now - v.lastFarScan > 1_000L) {
            v.lastFarScan = now;
            int stale = refreshStale(world, v, next, blockX, blockZ,
                    Math.max(depthRefreshRadius, viewDistance() + 1), 16);
            // mayBeStale is cleared only when a full view-distance pass finds no stale chunk at
            // all. Until then every applyFloor call repeats the near refresh.
            if (stale == 0) v.mayBeStale = false;
        }
    }

    /** Imposta il soffitto senza rispedire chunk; restituisce il precedente. */
    protected int applyFloorSilently(UUID player, int floor) {
        Viewer v = viewer(player);
        int previous = v.floor;
        setFloor(v, floor);
        return previous;
    }

    public int getFloor(UUID player) {
        Viewer v = viewers.get(player);
        return v == null ? Integer.MIN_VALUE : v.floor;
    }

    protected void refreshNear(UUID player, W world, int blockX, int blockZ) {
        Viewer v = viewers.get(player);
        if (!isActive() || v == null || world == null) return;
        refreshStale(world, v, v.floor, blockX, blockZ, depthRefreshRadius, Integer.MAX_VALUE);
    }

    /** Chunk mascherato sopra il soffitto attuale, o mascherato quando il
     *  soffitto non c'è più. */
    private static boolean stale(ChunkState st, int floor) {
        // Example: maskedTop 10 with floor 0 is stale, while maskedTop 10 with floor 20 is not. A
        // chunk that was never masked (maskedTop MIN_VALUE) is never stale.
        int top = st.maskedTop;
        return top != Integer.MIN_VALUE && (floor == Integer.MIN_VALUE || top > floor);
    }

    /** Rispedisce i chunk vecchi nel raggio, al più uno ogni cinque secondi
     *  per chunk; restituisce quanti chunk vecchi ha trovato. */
    private int refreshStale(W world, Viewer v, int floor, int blockX, int blockZ,
                             int radius, int limit) {
        long now = System.currentTimeMillis();
        int pcx = blockX >> 4;
        int pcz = blockZ >> 4;
        int stale = 0;
        List<int[]> todo = new ArrayList<>();
        List<ChunkState> states = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                ChunkState st = v.chunks.get(chunkKey(pcx + dx, pcz + dz));
                if (st == null || !stale(st, floor)) continue;
                stale++;
                if (now - st.refreshAt >= 5_000) {
                    todo.add(new int[]{pcx + dx, pcz + dz, dx * dx + dz * dz, states.size()});
                    states.add(st);
                }
            }
        }
        if (todo.isEmpty()) return stale;
        // Prima i chunk più vicini, e non più di limit per giro.
        todo.sort((a, b) -> Integer.compare(a[2], b[2]));
        // Only the nearest `limit` chunks get a new refreshAt. The stale ones left over keep their
        // old timestamp and are picked up on a later pass. The return value still counts every
        // stale chunk found, throttled ones included.
        if (todo.size() > limit) todo = new ArrayList<>(todo.subList(0, limit));
        for (int[] c : todo) states.get(c[3]).refreshAt = now;
        schedule(world, todo);
        return stale;
    }

    /** Rispedisce a ogni giocatore i chunk mascherati e toglie il soffitto;
     *  con {@code clear} dimentica anche lo stato dei chunk. */
    private void refreshAllMasked(boolean clear) {
        for (Map.Entry<UUID, Viewer> entry : viewers.entrySet()) {
            W world = worldOf(entry.getKey());
            int[] at = blockOf(entry.getKey());
            // Players with no known world or position are skipped and keep their ceiling and chunk
            // state.
            if (world == null || at == null) continue;
            Viewer v = entry.getValue();
            int pcx = at[0] >> 4;
            int pcz = at[1] >> 4;
            List<int[]> todo = new ArrayList<>();
            for (Map.Entry<Long, ChunkState> e : v.chunks.entrySet()) {
                if (e.getValue().maskedTop == Integer.MIN_VALUE) continue;
                long key = e.getKey();
                int x = (int) (key >> 32);
                int z = (int) key;
                todo.add(new int[]{x, z, (x - pcx) * (x - pcx) + (z - pcz) * (z - pcz)});
            }
            if (clear) v.chunks.clear();
            v.mayBeStale = false;
            // The ceiling is reset so the resent chunks go out unmasked.
            v.floor = Integer.MIN_VALUE;
            todo.sort((a, b) -> Integer.compare(a[2], b[2]));
            schedule(world, todo);
        }
    }

    protected abstract W worldOf(UUID player);
    protected abstract int[] blockOf(UUID player);
    protected abstract boolean mainThread();

    private void schedule(W world, List<int[]> chunks) {
        // Dodici chunk per tick; il primo lotto parte subito se si è già sul
        // main thread.
        int perTick = 12;
        for (int i = 0; i < chunks.size(); i += perTick) {
            // Each batch is copied so the scheduled task does not hold a view onto the caller's
            // list.
            List<int[]> batch = new ArrayList<>(chunks.subList(i, Math.min(chunks.size(), i + perTick)));
            Runnable send = () -> {
                for (int[] c : batch) {
                    if (!chunkLoaded(world, c[0], c[1])) continue;
                    try {
                        // One failing chunk must not stop the rest of its batch.
                        resendChunk(world, c[0], c[1]);
                    } catch (Throwable ignored) {
                    }
                }
            };
            // Batch n is deferred through n nested runSync calls, with batches 0 and 1 both using
            // one call. Example: i = 36 gives batch 3 and three nested calls.
            if (i == 0 && mainThread()) send.run();
            else runLater(send, i / perTick);
        }
    }

    private static void runLater(Runnable task, int ticks) {
        // Ticks of 0 and 1 are handled the same way, each through a single runSync call.
        if (ticks <= 1) Platform.get().runSync(task);
        else Platform.get().runSync(() -> runLater(task, ticks - 1));
    }

    protected abstract void resendChunk(W world, int cx, int cz);

    public boolean isDepthEnabled() {
        return depthEnabled;
    }
}
