package dev.prisma.ac.staff.test;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.compat.BukkitPlayerHandle;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

/**
 * Autototem test: moves the totem out of the offhand into a free inventory slot and times how
 * quickly it comes back. The clock starts when the client acknowledges the transaction marker
 * sent with the move, so ping does not count; a return faster than
 * {@code checks.autototem.challengeReactionMs} is suspicious. On timeout, stop or quit the totem
 * is put back.
 */
final class TotemTest extends ActiveTest {

    private final PlayerData data;
    private final BukkitPlayerHandle handle;
    private boolean started;
    /** Slot holding the stashed totem, -1 once it is back or was never moved. */
    private int slot = -1;
    private int marker;
    private long movedAt;

    TotemTest(PrismaPlugin plugin, Player target, PlayerData data, UUID staff, boolean automatic) {
        super(plugin, target, staff, automatic);
        this.data = data;
        this.handle = new BukkitPlayerHandle(target);
    }

    @Override
    String name() { return "autototem"; }

    /** The first tick moves the totem; a refusal is reported and ends the test. */
    private String start(long now) {
        GameMode mode = target.getGameMode();
        if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) {
            return Lang.t("e' in ", "is in ") + mode.name().toLowerCase();
        }
        if (target.isDead()) return Lang.t("e' morto", "is dead");
        // The check's own challenge is already moving the totem: two at once would clash.
        if (data.getAutoTotemCheck().isChallengeActive()) {
            return Lang.t("la prova del check autototem e' gia' in corso", "the autototem check's own test is already running");
        }
        if (!handle.offhandTotem()) return Lang.t("non ha un totem nella mano sinistra", "has no totem in the offhand");
        slot = handle.stashOffhandTotem();
        if (slot < 0) return Lang.t("non ha uno slot libero nell'inventario", "has no free inventory slot");
        marker = data.getTransactions().sendMarker();
        movedAt = now;
        return null;
    }

    @Override
    boolean tick(long now) {
        if (!started) {
            started = true;
            String refusal = start(now);
            if (refusal != null) {
                report(Lang.t("&7Prova autototem su &f", "&7Autototem test on &f") + target.getName()
                        + Lang.t(" &7impossibile: ", " &7not possible: ") + refusal);
                return true;
            }
            if (!automatic) {
                report(Lang.t("&7Prova autototem su &f", "&7Autototem test on &f") + target.getName()
                        + Lang.t("&7: totem spostato nello slot ", "&7: totem moved to slot ") + slot
                        + Lang.t(", misuro quanto ci mette a rimetterlo.", ", timing how long it takes to come back."));
            }
            return false;
        }
        if (target.isDead()) {
            abort("dead");
            report(Lang.t("&7Prova autototem su &f", "&7Autototem test on &f") + target.getName()
                    + Lang.t(" &7annullata: e' morto.", " &7cancelled: they died."));
            return true;
        }
        if (handle.offhandTotem()) {
            // The totem is back (from the stash or from another stack): the player's reaction ends
            // the test, and the stash slot keeps whatever is in it now.
            slot = -1;
            finish(now);
            return true;
        }
        if (now - movedAt > (long) setting("challengeWindowMs", 3000.0)) {
            abort("timeout");
            if (!automatic) {
                report(Lang.t("&a&lNORMALE &7Prova autototem su &f", "&a&lNORMAL &7Autototem test on &f") + target.getName()
                        + Lang.t("&7: non l'ha rimesso entro ", "&7: did not put it back within ")
                        + (long) setting("challengeWindowMs", 3000.0) + Lang.t(" ms, totem restituito.", " ms, totem returned."));
            }
            return true;
        }
        return false;
    }

    private void finish(long now) {
        // Like the check: from the marker acknowledgement when there is one; otherwise a return
        // within ping + 100 ms counts as 0 and anything later cannot be judged.
        long ack = marker == 0 ? 0 : data.getTransactions().markerAckTime(marker);
        long elapsed = ack > 0 ? Math.max(0, now - ack)
                : now - movedAt <= Math.max(0, target.getPing()) + 100 ? 0 : -1;
        long limit = (long) setting("challengeReactionMs", 300.0);
        String who = "&f" + target.getName();
        String verdict;
        boolean suspicious = elapsed >= 0 && elapsed <= limit;
        if (elapsed < 0) {
            verdict = Lang.t("&7Prova autototem su ", "&7Autototem test on ") + who
                    + Lang.t("&7: rimesso, ma la conferma del client non e' arrivata: non giudicabile",
                    "&7: put back, but the client's acknowledgement never came: cannot be judged");
        } else if (suspicious) {
            verdict = Lang.t("&c&lSOSPETTO &7Prova autototem su ", "&c&lSUSPICIOUS &7Autototem test on ") + who
                    + Lang.t("&7: totem rimesso in ", "&7: totem put back in ") + elapsed
                    + Lang.t(" ms (soglia ", " ms (limit ") + limit + " ms)";
        } else {
            verdict = Lang.t("&a&lNORMALE &7Prova autototem su ", "&a&lNORMAL &7Autototem test on ") + who
                    + Lang.t("&7: totem rimesso in ", "&7: totem put back in ") + elapsed + " ms";
        }
        if (disturbed) verdict += Lang.t(" &8(e' stato colpito durante la prova)", " &8(was hit during the test)");
        // Automatic runs report only when suspicious.
        if (!automatic || suspicious) report(verdict);
    }

    @Override
    void abort(String reason) {
        // The totem goes back only into an empty offhand (see restoreTotem).
        if (slot >= 0 && target.isOnline()) handle.restoreTotem(slot);
        slot = -1;
    }

    /** A lethal hit while the totem is stashed: it goes back to the hand and the test ends. */
    @Override
    boolean onLethalDamage() {
        if (slot < 0) return false;
        handle.restoreTotem(slot);
        slot = -1;
        return true;
    }

    private double setting(String key, double fallback) {
        return plugin.getSettings().getCheckValue("autototem", key, fallback);
    }
}
