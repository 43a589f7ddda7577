package dev.prisma.ac.staff.test;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.Settings;
import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.staff.Audit;
import dev.prisma.ac.util.Clock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Prove attive dell'anticheat. Due modi di arrivarci:
 *
 *  - lo staff lancia una prova a mano;
 *  - in automatico: il knockback quando scatta il check velocity (se
 *    {@code tests.knockback.auto} e' acceso), il bot quando scatta un check
 *    di mira o di combattimento, l'esca periodicamente su chi combatte.
 *
 * Ogni automazione ha la sua cooldown per giocatore.
 *
 * @see KnockbackTest
 * @see TotemTest
 */
public final class ActiveTests implements Listener {

    /**
     * These are the canonical names listed in the unknown-test reply. start also accepts aliases
     * such as kb, esca or aura.
     */
    public static final List<String> TYPES = List.of("autototem", "knockback", "bot", "lure");

    private final PrismaPlugin plugin;
    /**
     * There is at most one test per target UUID. An entry leaves on completion, stop, quit, lethal
     * rescue or shutdown.
     */
    private final Map<UUID, ActiveTest> running = new HashMap<>();

    /** Ultima automazione del knockback per giocatore, per la cooldown. */
    private final Map<UUID, Long> lastAutoKnockback = new HashMap<>();

    /** Ultimo bot d'indagine automatico per giocatore, per la cooldown propria. */
    private final Map<UUID, Long> lastAutoBot = new HashMap<>();

    /** Ultimo tiro d'esca automatico per giocatore, per la cooldown propria. */
    private final Map<UUID, Long> lastAutoLure = new HashMap<>();

    /**
     * This counts ticks so that the automatic lure runs only once every 20 ticks.
     */
    private int scanTicks;

    /** I check che, se scattano, possono far lanciare un bot d'indagine. */
    private static final Set<String> BOT_TRIGGERS = Set.of(
            "killaura", "reaction", "silentaura", "switchaura", "hitbox",
            "reach", "handnoclip", "keepsprint", "triggerbot", "backtrack",
            "autoclicker", "lockpoint");

    private BukkitTask task;
    private volatile boolean knockbackAuto;
    private volatile double knockbackStrength = 0.4;
    private volatile long knockbackCooldownMs = 300_000L;

    public ActiveTests(PrismaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load(FileConfiguration config) {
        knockbackAuto = config.getBoolean("tests.knockback.auto", false);
        // The strength is clamped to [0.1, 1.5]. For example, a configured 3.0 becomes 1.5.
        knockbackStrength = Math.max(0.1,
                Math.min(1.5, config.getDouble("tests.knockback.strength", 0.4)));
        // The cooldown has a 10 second floor. For example, 300 becomes 300000 ms and 2 becomes
        // 10000 ms.
        knockbackCooldownMs = (long) (Math.max(10.0,
                config.getDouble("tests.knockback.cooldownSeconds", 300)) * 1000);
    }

    public void enable() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // This runs every tick on the main thread, starting one tick after enable.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    public void disable() {
        // task is null if enable was never called.
        if (task != null) {
            task.cancel();
        }
        // Abort works on a copy, and the map is cleared only after every test has been aborted.
        for (ActiveTest test : new ArrayList<>(running.values())) {
            test.abort("shutdown");
        }
        running.clear();
    }

    /**
     * Vale per le prove a mano (con un autore) e per l'automazione (senza).
     *
     * @return null se la prova e' partita, altrimenti il motivo.
     */
    public String start(String type, Player target, UUID staff, boolean automatic) {
        // Only one test is allowed per target. This also keeps automation from stacking on a
        // manual test.
        if (running.containsKey(target.getUniqueId())) {
            return Lang.t("c'e' gia' una prova in corso su ", "a test is already running on ") + target.getName();
        }
        PlayerData data = plugin.getDataManager().get(target.getUniqueId());
        // A player without PlayerData cannot be tested.
        if (data == null) {
            return target.getName() + Lang.t(" non e' ancora tracciato dall'anticheat", " is not tracked by the anticheat yet");
        }

        ActiveTest test;
        switch (type.toLowerCase(Locale.ROOT)) {
            case "autototem", "totem" -> test = new TotemTest(plugin, target, data, staff, automatic);
            case "knockback", "kb", "velocity" -> {
                KnockbackTest kb = new KnockbackTest(
                        plugin, target, data, staff, automatic, knockbackStrength);
                // Knockback launches directly, not through launch(), so an exception thrown here
                // reaches the caller.
                String error = kb.launch();
                if (error != null) {
                    return Lang.t("prova knockback impossibile ora: ", "knockback test not possible now: ") + target.getName() + " " + error;
                }
                test = kb;
            }
            case "lure", "esca", "aimbot", "assist" -> {
                LureTest lure = new LureTest(plugin, target, data, staff, automatic);
                // Lure and bot start through launch(), which turns a start exception into a
                // returned reason.
                String error = launch(lure, lure::launch);
                if (error != null) {
                    return Lang.t("prova esca impossibile ora: ", "lure test not possible now: ") + target.getName() + " " + error;
                }
                test = lure;
            }
            case "bot", "aurabot", "killaura", "aura" -> {
                BotTest bot = new BotTest(plugin, target, data, staff, automatic);
                String error = launch(bot, bot::launch);
                if (error != null) {
                    return Lang.t("prova bot impossibile ora: ", "bot test not possible now: ") + target.getName() + " " + error;
                }
                test = bot;
            }
            default -> {
                return Lang.t("prova sconosciuta: ", "unknown test: ") + type + Lang.t(" (disponibili: ", " (available: ") + String.join(", ", TYPES) + ")";
            }
        }

        // The test is stored only after a successful launch. On any error nothing is stored and
        // the target stays free.
        running.put(target.getUniqueId(), test);
        // Only manual starts are audited. Console starts still pass false here, but with a null
        // staff.
        if (!automatic) {
            Audit.log(staff, "test", target.getName(), type.toLowerCase(Locale.ROOT));
        }
        return null;
    }

    /**
     * Avvia una prova. Se l'avvio lancia un errore, la prova viene fermata
     * e l'errore ritorna come motivo.
     *
     * @return null se partita, altrimenti il motivo gia' tradotto
     */
    private static String launch(ActiveTest test, Supplier<String> start) {
        try {
            return start.get();
        } catch (RuntimeException error) {
            // If abort throws as well, that second error is dropped so that the start error
            // becomes the reason.
            try {
                test.abort("error");
            } catch (RuntimeException ignored) {
            }
            return Lang.t("errore all'avvio: ", "error at start: ") + error;
        }
    }

    public boolean isRunning(UUID uuid) {
        return running.containsKey(uuid);
    }

    /**
     * Ferma una prova a mano. Ritorna il nome della prova fermata, o null se
     * non ce n'era una.
     */
    public String stop(UUID uuid) {
        // The test is removed before abort, so it is no longer ticked even if abort throws.
        ActiveTest test = running.remove(uuid);
        if (test == null) {
            return null;
        }
        test.abort(Lang.t("fermata dallo staff", "stopped by staff"));
        return test.name();
    }

    /** I giocatori su cui c'e' un bot in giro adesso. */
    public List<String> botTargets() {
        List<String> names = new ArrayList<>();
        for (ActiveTest test : running.values()) {
            if (test instanceof BotTest) {
                names.add(test.target.getName());
            }
        }
        return names;
    }

    public boolean isKnockbackAuto() {
        return knockbackAuto;
    }

    public double getKnockbackStrength() {
        return knockbackStrength;
    }

    /**
     * Gancio dai check: valuta il bot d'indagine e, se scatta il check
     * velocity e l'automazione e' accesa, lancia la prova del knockback con
     * un piccolo ritardo.
     */
    public void onViolation(PlayerData data, Check check) {
        // The bot is evaluated on every violation, and before the velocity branch.
        botOnViolation(data, check);
        if (knockbackAuto && check.getName().equals("velocity")) {
            Player player = Bukkit.getPlayer(data.getUuid());
            if (player == null || running.containsKey(player.getUniqueId())) {
                return;
            }
            long now = Clock.millis();
            Long last = lastAutoKnockback.get(player.getUniqueId());
            // With the default of 300000 ms, a second velocity flag within 5 minutes does nothing.
            if (last != null && now - last < knockbackCooldownMs) {
                return;
            }
            // The cooldown is stamped when the start is scheduled. A start that later fails still
            // uses up the cooldown.
            lastAutoKnockback.put(player.getUniqueId(), now);
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The player may leave during the 30 tick delay. start checks the running map
                // again.
                if (!player.isOnline()) {
                    return;
                }
                String error = start("knockback", player, null, true);
                if (error != null) {
                    plugin.getLogger().info(Lang.t("[prova automatica] ", "[automatic test] ") + error);
                }
            }, 30L); // 1.5 secondi
            return;
        }
    }

    /**
     * Se scatta un check di mira o di combattimento su un giocatore in
     * combattimento, gli manda un bot d'indagine (con la sua cooldown).
     */
    private void botOnViolation(PlayerData data, Check check) {
        // Any Aim-category check triggers this, as does any of the named combat checks.
        if (!check.getCategory().equals("Aim") && !BOT_TRIGGERS.contains(check.getName())) {
            return;
        }
        Settings settings = plugin.getSettings();
        if (!settings.isCheckEnabled("aurabot")
            || settings.getCheckValue("aurabot", "challenge", 1.0) < 0.5) {
            return;
        }
        // The combat window passed here is 3000, wider than the 2000 used for the lure.
        if (!data.isInCombat(3000)) {
            return; // nessun combattimento: niente bot
        }
        Player player = Bukkit.getPlayer(data.getUuid());
        if (player == null || running.containsKey(player.getUniqueId())) {
            return;
        }
        long now = Clock.millis();
        // The default is 120 seconds, which is 120000 ms. The floor is 10 seconds.
        long cooldown = (long) (Math.max(10.0,
                settings.getCheckValue("aurabot", "cooldownSeconds", 120)) * 1000);
        Long last = lastAutoBot.get(player.getUniqueId());
        if (last != null && now - last < cooldown) {
            return;
        }
        // As with knockback, the stamp is set before the delayed start and is kept even if the
        // start fails.
        lastAutoBot.put(player.getUniqueId(), now);
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            String error = start("bot", player, null, true);
            if (error != null) {
                plugin.getLogger().info(Lang.t("[prova automatica] ", "[automatic test] ") + error);
            }
        }, 10L); // mezzo secondo
    }

    /**
     * L'esca automatica: periodica (cooldown per giocatore), solo su chi e'
     * in combattimento e non ha il permesso di bypass.
     */
    private void autoLure() {
        Settings settings = plugin.getSettings();
        if (!settings.isCheckEnabled("lure")
            || settings.getCheckValue("lure", "auto", 1.0) < 0.5) {
            return;
        }
        long now = Clock.millis();
        // The default is 30 seconds, which is 30000 ms. The floor is 10 seconds.
        long every = (long) (Math.max(10.0,
                settings.getCheckValue("lure", "everySeconds", 30)) * 1000);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (running.containsKey(player.getUniqueId())
                    || player.hasPermission("prisma.bypass")) {
                continue;
            }
            PlayerData data = plugin.getDataManager().get(player.getUniqueId());
            if (data == null || !data.isInCombat(2000)) {
                continue; // niente combattimento: niente tiro
            }
            Long last = lastAutoLure.get(player.getUniqueId());
            if (last != null && now - last < every) {
                continue;
            }
            // The stamp is set before start. A failed start still waits the full interval, and its
            // returned reason is discarded.
            lastAutoLure.put(player.getUniqueId(), now);
            start("lure", player, null, true);
        }
    }

    private void tick() {
        // This is one second at 20 ticks per second.
        if (++scanTicks >= 20) { // esca automatica valutata una volta ogni 20 tick
            scanTicks = 0;
            autoLure();
        }
        if (running.isEmpty()) {
            return;
        }
        long now = Clock.millis();
        Iterator<Map.Entry<UUID, ActiveTest>> iterator = running.entrySet().iterator();
        while (iterator.hasNext()) {
            ActiveTest test = iterator.next().getValue();
            boolean done;
            try {
                // A target that is no longer online ends the test without a call to tick or abort.
                done = !test.target.isOnline() || test.tick(now);
            } catch (RuntimeException error) {
                plugin.getLogger().warning(
                        Lang.t("Prova ", "Test ") + test.name() + Lang.t(" interrotta: ", " interrupted: ") + error);
                test.abort("error");
                done = true;
            }
            if (done) {
                // Removal goes through the iterator, because the loop is still walking the map.
                iterator.remove();
            }
        }
    }

    // -----------------------------------------------------------------
    // Salvataggio del bersaglio
    // -----------------------------------------------------------------

    /**
     * Se un colpo non cancellato lascerebbe il bersaglio a 4 di vita o meno,
     * la prova puo' fermarsi e ridargli il totem.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLethalDamage(EntityDamageEvent event) {
        // HIGHEST priority sees the final damage after most handlers. ignoreCancelled skips hits
        // that were already blocked.
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getEntity();
        ActiveTest test = running.get(player.getUniqueId());
        // For example, health 10 and final damage 7 leaves 3, so the test is asked. Damage 5
        // leaves 5 and is ignored.
        if (test == null || player.getHealth() - event.getFinalDamage() > 4.0) {
            return;
        }
        if (test.onLethalDamage()) {
            // The test is removed only when it accepts the rescue. There is no abort call here,
            // and the event is not cancelled.
            running.remove(player.getUniqueId());
            test.report(Lang.t("&7Prova ", "&7Test ") + test.name() + Lang.t(" su &f", " on &f") + player.getName()
                    + Lang.t(" &7interrotta: stava per prendere un colpo mortale, il totem e' tornato in mano.", " &7interrupted: they were about to take a lethal hit, the totem is back in their hand."));
        }
    }

    /**
     * MONITOR priority with ignoreCancelled marks only damage that goes through. A hit rescued
     * above has already removed the test.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        ActiveTest test = running.get(event.getEntity().getUniqueId());
        if (test != null) {
            test.disturbed = true;
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Quitting ends the test and clears every cooldown stamp, so a rejoin starts with fresh
        // cooldowns.
        ActiveTest test = running.remove(event.getPlayer().getUniqueId());
        if (test != null) {
            test.abort("left");
            test.report(Lang.t("&7Prova ", "&7Test ") + test.name() + Lang.t(" su &f", " on &f") + event.getPlayer().getName()
                    + Lang.t(" &7interrotta: e' uscito dal server.", " &7interrupted: they left the server."));
        }
        lastAutoKnockback.remove(event.getPlayer().getUniqueId());
        lastAutoBot.remove(event.getPlayer().getUniqueId());
        lastAutoLure.remove(event.getPlayer().getUniqueId());
        BotGuardListener.forget(event.getPlayer().getUniqueId());
    }
}
