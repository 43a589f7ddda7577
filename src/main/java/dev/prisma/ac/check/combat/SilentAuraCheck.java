/*
 * Detects a rotation that snaps sharply on or around an attack tick and then swings back almost to
 * where it began. Rotation deltas are summed within each tick. At each tick end the sums and an
 * attack flag are shifted into a four-slot history, with slot 0 as the newest. Once four ticks are
 * filled and the tick is certain, it looks for an older large jump tied to an attack, followed by
 * a newest-tick return of similar size. The net rotation must be small and the movement in between
 * slight.
 */
package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.RotationUpdate;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;

import java.util.Arrays;

public final class SilentAuraCheck extends Check {
   private static final int HISTORY = 4;
   private final float[] tickYaw = new float[HISTORY];
   private final float[] tickPitch = new float[HISTORY];
   private final boolean[] tickAttack = new boolean[HISTORY];
   private int ticks;
   private float yawThisTick;
   private float pitchThisTick;
   private boolean attackedThisTick;
   private double score;

   public SilentAuraCheck(PlayerData data) {
      super(data, "Combat", "silentaura");
   }

   @Override
   public void onRotation(RotationUpdate update) {
      this.yawThisTick += update.getDeltaYaw();
      this.pitchThisTick += update.getDeltaPitch();
   }

   @Override
   public void onPacketSignal(PacketSignal signal) {
      // Attacks on crystals are ignored.
      if (signal.getType() == PacketSignal.Type.ATTACK && !this.data.getAutoCrystalCheck().isCrystal(signal.getValue())) {
         this.attackedThisTick = true;
      } else if (signal.getType() == PacketSignal.Type.TICK_END) {
         this.endTick();
      } else if (signal.getType() == PacketSignal.Type.PACKET_TICK) {
         this.endTick();
         if (signal.getValue() == 0) {
            // A PACKET_TICK value of 0 restarts the warm-up, so four fresh ticks are needed before
            // judging again.
            this.ticks = 0;
         }
      }
   }

   private void endTick() {
      // Shifts each history one slot older, dropping the oldest entry.
      System.arraycopy(this.tickYaw, 0, this.tickYaw, 1, HISTORY - 1);
      System.arraycopy(this.tickPitch, 0, this.tickPitch, 1, HISTORY - 1);
      System.arraycopy(this.tickAttack, 0, this.tickAttack, 1, HISTORY - 1);
      this.tickYaw[0] = this.yawThisTick;
      this.tickPitch[0] = this.pitchThisTick;
      this.tickAttack[0] = this.attackedThisTick;
      this.yawThisTick = 0.0F;
      this.pitchThisTick = 0.0F;
      this.attackedThisTick = false;
      if (this.ticks < HISTORY) {
         this.ticks++;
      }

      if (this.judgeable() && this.ticks >= HISTORY && this.data.isTickCertain()) {
         double minSnap = this.setting("snapAngle", 10.0);

         for (int j = 1; j < HISTORY; j++) {
            double jump = Math.hypot(this.tickYaw[j], this.tickPitch[j]);
            if (!(jump < minSnap)) {
               // The attack may fall on the jump tick itself, or, when j is at least 2, on the
               // tick after it.
               boolean attack = this.tickAttack[j] || j >= 2 && this.tickAttack[j - 1];
               if (attack) {
                  double sumYaw = 0.0;
                  double sumPitch = 0.0;
                  double between = 0.0;

                  // Sums rotation from the jump tick through the newest tick; between measures
                  // only the ticks strictly between the jump and the return.
                  for (int k = j; k >= 0; k--) {
                     sumYaw += this.tickYaw[k];
                     sumPitch += this.tickPitch[k];
                     if (k != j && k != 0) {
                        between = Math.max(between, Math.hypot(this.tickYaw[k], this.tickPitch[k]));
                     }
                  }

                  double rest = Math.hypot(sumYaw, sumPitch);
                  double back = Math.hypot(this.tickYaw[0], this.tickPitch[0]);
                  // For a 30 degree jump: the return must be at least 18, the net rest at most
                  // min(3, 6) = 3, and each tick between at most 9.
                  if (back >= jump * 0.6 && rest <= Math.min(3.0, jump * 0.2) && between <= jump * 0.3) {
                     this.score++;
                     this.data
                        .debug(
                           Lang.t("&7silentaura scatto e ritorno ", "&7silentaura snap and return ")
                              + Math.round(jump)
                              + Lang.t(" gradi, punteggio ", " degrees, score ")
                              + MathUtil.round(this.score, 2)
                        );
                     if (this.score > this.setting("maxBuffer", 2.0)) {
                        this.score = 0.0;
                        this.fail(
                           Lang.t("scatto di ", "snap of ")
                              + Math.round(jump)
                              + Lang.t(" gradi sul colpo e ritorno (resto ", " degrees on the hit and return (remainder ")
                              + MathUtil.round(rest, 2)
                              + ")"
                        );
                     }

                     // Clears the attack flags so the same snap is not counted again on the next
                     // tick; returning also skips the decay below.
                     Arrays.fill(this.tickAttack, false);
                     return;
                  }
               }
            }
         }

         // Decays the score only when an attack is about to leave the history without having
         // matched a snap.
         if (this.tickAttack[HISTORY - 1]) {
            this.score = Math.max(0.0, this.score - this.setting("snapDecay", 0.02));
         }
      }
   }

   private boolean judgeable() {
      return this.isEnabled()
         && this.data.hasTickClock()
         && !this.data.recentlyTeleported()
         && !this.data.isInVehicle()
         && !this.data.getCinematic().isCinematic();
   }
}
