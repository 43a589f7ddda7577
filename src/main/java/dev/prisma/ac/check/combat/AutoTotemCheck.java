package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.platform.PlayerHandle;
import dev.prisma.ac.util.Clock;

/**
 * AutoTotem — tre misure sul modo in cui il totem torna nella mano sinistra.
 *
 * <p><b>A</b> — tempo fra il pop del totem e il nuovo totem nella mano sinistra.
 *
 * <p><b>B</b> — totem messo nella mano sinistra subito dopo un click fatto muovendosi.
 *
 * <p><b>C</b> — prova: l'anticheat sposta il totem dalla mano sinistra in un altro slot e misura quanto
 * ci mette il giocatore a rimetterlo.
 */
public final class AutoTotemCheck extends Check {

    /** Momento del pop; 0 = nessun pop in attesa. */
    private long popAt;
    /**
     * 0 means no marker has been sent yet. The marker is sent on the next tick(), not in
     * onTotemPop.
     */
    private int popMarker;
    private boolean popMarkerPending;

    /** Ultimo click sulla mano sinistra fatto muovendosi. */
    private volatile long movingOffhandClickAt;

    /** Prova in corso. */
    private boolean challengeActive;
    private long challengeAt;
    private int challengeMarker;
    private int challengeSlot = -1;
    /** Avvio dell'ultima prova. */
    private long lastChallenge;

    /** Una prova va avviata appena il totem &egrave; nella mano sinistra. */
    private boolean challengeWanted;
    private boolean offhandWasTotem;

    public AutoTotemCheck(PlayerData data) {
        super(data, "Combat", "autototem");
    }

    /** Click sulla mano sinistra: segna se fatto muovendosi. */
    public void onOffhandClick(boolean movingKeys) {
        if (movingKeys) movingOffhandClickAt = Clock.millis();
    }

    /** Pop del totem. */
    public void onTotemPop() {
        popAt = Clock.millis();
        popMarker = 0;
        popMarkerPending = true;
    }

    /**
     * Con una prova in corso consuma il totem spostato e chiude la prova; restituisce true se l'ha fatto.
     */
    public boolean protectFromDeath() {
        if (!challengeActive) return false;
        final PlayerHandle player = data.getHandle();
        if (player == null) return false;
        // During a test the totem sits in the stash slot, so it is consumed from there. The result
        // is true only while a test is active and a handle exists.
        if (challengeSlot >= 0) player.consumeTotem(challengeSlot);
        endChallenge(false);
        return true;
    }

    public void tick(PlayerHandle player) {
        if (!isEnabled()) return;
        final long now = Clock.millis();
        final boolean offhandTotem = player.offhandTotem();
        if (popMarkerPending) {
            popMarkerPending = false;
            popMarker = data.getTransactions().sendMarker();
        }

        /* Misura A: totem rimesso troppo presto dopo il pop. */
        if (popAt > 0) {
            // Only the change from no totem to totem counts. Holding one all along never measures.
            if (offhandTotem && !offhandWasTotem) {
                final long elapsed = reaction(player, popMarker, popAt, now);
                if (elapsed < 0) {
                    popAt = 0;   /* reazione non misurabile */
                } else if (elapsed <= (long) setting("reactionMs", 100.0)) {
                    increaseBuffer(1.0, setting("maxBuffer", 1.0),
                            Lang.t("A: totem rimesso ", "A: totem put back ") + elapsed + Lang.t(" ms dopo il pop", " ms after the pop"));
                    challengeWanted = true;
                } else {
                    /* reazione rapida ma non abbastanza per segnalare: si chiede una prova */
                    if (elapsed <= (long) setting("challengeTriggerMs", 250.0)) challengeWanted = true;
                    decreaseBuffer(setting("reward", 0.25));
                }
                popAt = 0;
            } else if (now - popAt > 3000) {
                popAt = 0;
            }
        }

        /* Misura B: totem nella mano sinistra subito dopo un click fatto muovendosi. */
        if (offhandTotem && !offhandWasTotem) {
            // movingOffhandClickAt starts at 0 and is reset after use, so only a fresh click
            // within 300 ms counts.
            if (now - movingOffhandClickAt < 300) {
                increaseBuffer(1.0, setting("maxBuffer", 1.0),
                        Lang.t("B: totem messo nella mano sinistra mentre si muoveva (inventario chiuso)", "B: totem put in the offhand while moving (inventory closed)"));
                challengeWanted = true;
                movingOffhandClickAt = 0; /* un click conta una volta sola */
            }
        }

        /* Misura C: prova in corso o da avviare. */
        if (challengeActive) {
            // Any totem back in the offhand ends the test. It scores only when the reaction is
            // measurable and at or under challengeReactionMs.
            if (offhandTotem) {
                final long elapsed = reaction(player, challengeMarker, challengeAt, now);
                if (elapsed >= 0 && elapsed <= (long) setting("challengeReactionMs", 300.0)) {
                    increaseBuffer(setting("challengeWeight", 2.0),
                            setting("challengeMaxBuffer", 1.0),
                            Lang.t("C: totem tolto dall'anticheat e rimesso in ", "C: totem removed by the anticheat and put back in ") + elapsed + " ms");
                }
                endChallenge(false);
            } else if (now - challengeAt > (long) setting("challengeWindowMs", 3000.0)) {
                // On timeout the stashed totem is put back into the offhand.
                endChallenge(true);
            }
        } else if (challengeWanted && offhandTotem) {
            challengeWanted = false;
            startChallenge(player, now);
        }

        // The player is read again, not offhandTotem, because startChallenge may have just moved
        // the totem. Putting it back then shows up as a fresh change.
        offhandWasTotem = player.offhandTotem();
    }

    private void startChallenge(PlayerHandle player, long now) {
        // challengeWanted is already cleared, so a start refused by any guard here drops the
        // request.
        if (setting("challenge", 1.0) < 0.5) return;
        if (now - lastChallenge < (long) setting("challengeCooldownMs", 30000.0)) return;
        if (player.isCreativeOrSpectator() || player.hasBypass()) return;
        final int free = player.stashOffhandTotem();
        // A negative slot means nothing was moved, so no test starts.
        if (free < 0) return; /* nessuno slot libero */
        challengeMarker = data.getTransactions().sendMarker();
        challengeSlot = free;
        challengeAt = now;
        lastChallenge = now;
        challengeActive = true;
        data.debug(Lang.t("&7autototem: prova avviata, totem spostato nello slot ", "&7autototem: test started, totem moved to slot ") + free);
    }

    /** Chiude la prova; con {@code forced} rimette il totem spostato. */
    private void endChallenge(boolean forced) {
        if (forced && challengeSlot >= 0) {
            PlayerHandle player = data.getHandle();
            if (player != null) player.restoreTotem(challengeSlot);
        }
        challengeActive = false;
        challengeSlot = -1;
    }

    /**
     * Reazione in ms dalla conferma del marcatore. Senza conferma: 0 se il cambio &egrave; avvenuto entro
     * ping + 100 ms, altrimenti -1 (nessun giudizio).
     */
    private long reaction(final PlayerHandle player, final int marker, final long changeAt, final long now) {
        // Marker 0 counts as never sent. An ack of 0 or less means not yet confirmed.
        final long ack = marker == 0 ? 0 : data.getTransactions().markerAckTime(marker);
        if (ack > 0) return Math.max(0, now - ack);
        final long rtt = Math.max(0, player.ping());
        // With ping 80, a change 150 ms after the event gives 0, within 180. At 200 ms it gives
        // -1.
        return now - changeAt <= rtt + 100 ? 0 : -1;
    }

    public boolean isChallengeActive() { return challengeActive; }
}
