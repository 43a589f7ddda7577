/*
 * Compares how far the client claims to have fallen with how far gravity could have carried it,
 * and uses the gap to judge mace smash hits. onMovement adds every downward step to packetFall,
 * but adds to legitFall only up to a simulated gravity descent over the batched ticks. Upward
 * motion, ground contact and legitimate flight clear both totals. Each ATTACK signal saves a
 * snapshot of the totals into a bounded deque. judgeSmash later pairs the server-reported fall
 * with a snapshot and flags the hit when the claimed fall beats the legit one by more than a
 * tolerance.
 */
package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PendingVelocity;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.util.Clock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

public final class MaceCheck extends Check {
   private double legitFall;
   private double packetFall;
   private double velY;
   /**
    * Largest single movement drop that went more than 0.05 past the allowed descent since the last
    * reset; zero means no such drop was seen.
    */
   private double worstDrop;
   /**
    * Snapshots taken on attacks, oldest first, kept to at most 16 by onPacketSignal and consumed
    * by judgeSmash.
    */
   private final ConcurrentLinkedDeque<Stamp> stamps = new ConcurrentLinkedDeque<>();
   private volatile int smashes;
   private volatile int fakeSmashes;
   private volatile double lastFakeServer;
   private volatile double lastFakeLegit;

   public MaceCheck(PlayerData data) {
      super(data, "Combat", "mace");
   }

   @Override
   public void onMovement(MovementUpdate update) {
      MovementContext c = this.data.getContext();
      double dy = update.getDeltaY();
      // Clamps the batched tick count to 1..10 (0 becomes 1, 25 becomes 10); velY is stored per
      // tick by dividing by this.
      int spread = Math.max(1, Math.min(10, update.getTicks()));
      if (!this.data.canFlyLegitimately() && !c.creative && !this.data.isSpectator()) {
         if (dy > 0.0) {
            this.reset();
            this.velY = dy / spread;
         } else if (update.isOnGround()) {
            this.reset();
            this.velY = 0.0;
         } else {
            boolean exempt = this.exempt(c);
            // A near-zero descent within 150 ms of block support clears legitFall and worstDrop
            // but keeps packetFall, so a fall declared while standing shows up later as packetFall
            // above legitFall with worstDrop at zero.
            if (!exempt && c.supportedByBlock && dy > -0.005 && Clock.millis() - c.lastSupportedAt < 150L) {
               this.legitFall = 0.0;
               this.worstDrop = 0.0;
               this.velY = 0.0;
            } else if (dy == 0.0) {
               this.velY = 0.0;
            } else {
               double drop = -dy;
               this.packetFall += drop;
               // In exempt contexts the whole drop counts as legitimate.
               if (exempt) {
                  this.legitFall += drop;
                  this.velY = dy / spread;
               } else {
                  // Falls back to 0.08 gravity when attributes are unknown; a negative value is
                  // clamped to 0.
                  double g = Math.max(0.0, c.attributesKnown ? c.attrGravityMax : 0.08);
                  // First tick descent: any downward part of the previous velocity minus gravity,
                  // times 0.98 drag; with velY 0 and g 0.08 this gives -0.0784.
                  double first = (Math.min(this.velY, 0.0) - g) * 0.98;

                  for (PendingVelocity p : this.data.getPendingVelocities().recent()) {
                     // SET velocities replace the gravity step with p.y, and other kinds add p.y
                     // to it; the most negative candidate wins, so downward knockback widens what
                     // is allowed.
                     double candidate = p.kind == PendingVelocity.Kind.SET ? p.y : (Math.min(this.velY, 0.0) - g) * 0.98 + p.y;
                     first = Math.min(first, candidate);
                  }

                  // lowest descent the client could legitimately reach over the batched ticks
                  double minDy = first;
                  double v = first;

                  // With spread 2, g 0.08 and velY 0: v becomes (-0.0784-0.08)*0.98 = -0.155232,
                  // so minDy is -0.233632; after the 0.02 slack below, allowed is 0.253632.
                  for (int i = 1; i < spread; i++) {
                     v = (v - g) * 0.98;
                     minDy += v;
                  }

                  minDy -= 0.01 * spread;
                  double allowed = -minDy;
                  // packetFall has already taken the full drop; legitFall only gains up to the
                  // allowed amount.
                  double counted = Math.min(drop, allowed);
                  this.legitFall += counted;
                  if (drop > allowed + 0.05) {
                     this.worstDrop = Math.max(this.worstDrop, drop);
                  }

                  // Stores the per-tick average of the actual or simulated descent, whichever is
                  // less negative.
                  this.velY = Math.max(dy, minDy) / spread;
               }
            }
         }
      } else {
         this.reset();
         this.velY = 0.0;
      }
   }

   private boolean exempt(MovementContext c) {
      long now = Clock.millis();
      return this.data.recentlyTeleported()
         || this.data.isInVehicle()
         || now - c.lastVehicleAt < 1500L
         || c.riptiding
         || this.data.isGliding()
         || now - c.lastGlideAt < 1000L
         || now - c.lastPistonAt < 1000L
         || now - c.lastEntitySupportAt < 500L
         || c.fireworkUntil > now;
   }

   private void reset() {
      this.legitFall = 0.0;
      this.packetFall = 0.0;
      this.worstDrop = 0.0;
   }

   @Override
   public void onPacketSignal(PacketSignal signal) {
      if (signal.getType() == PacketSignal.Type.ATTACK) {
         // The signal value is saved as the attacked target id, together with the current time and
         // fall totals.
         this.stamps.addLast(new MaceCheck.Stamp(signal.getValue(), Clock.millis(), this.legitFall, this.packetFall, this.worstDrop));

         while (this.stamps.size() > 16) {
            this.stamps.pollFirst();
         }
      }
   }

   public void resetFall() {
      this.reset();
      this.velY = 0.0;
   }

   public double judgeSmash(int targetId, double serverFall) {
      // Falls of 1.5 blocks or less are not judged and return NaN.
      if (!(serverFall <= 1.5)) {
         MaceCheck.Stamp stamp = null;
         long now = Clock.millis();
         // The match window grows with the fall (10 blocks gives 0.4). Only stamps under 3000 ms
         // old for the same target within that window qualify, and the closest packetFall wins.
         double match = 0.1 + 0.03 * serverFall;
         double bestGap = Double.MAX_VALUE;

         for (MaceCheck.Stamp s : this.stamps) {
            double gap = Math.abs(s.packetFall - serverFall);
            if (!(now - s.at > 3000L) && s.targetId == targetId && !(gap > match) && gap < bestGap) {
               stamp = s;
               bestGap = gap;
            }
         }

         if (stamp == null) {
            return Double.NaN;
         } else {
            // Drops the matched stamp and every older one, so each stamp can judge only one smash.
            while (!this.stamps.isEmpty()) {
               if (this.stamps.pollFirst() == stamp) {
                  break;
               }
            }

            if (!this.isEnabled()) {
               return Double.NaN;
            } else {
               this.smashes++;
               // For example, a setting of 0.25 and a legitFall of 10 give a tolerance of 0.45, so
               // a packetFall of 10.4 still passes.
               double tolerance = this.setting("tolerance", 0.25) + 0.02 * stamp.legitFall;
               if (stamp.packetFall <= stamp.legitFall + tolerance) {
                  this.decreaseBuffer(this.setting("reward", 0.25));
                  return Double.NaN;
               } else {
                  this.fakeSmashes++;
                  this.lastFakeServer = serverFall;
                  this.lastFakeLegit = stamp.legitFall;
                  String how = stamp.worstDrop > 0.0
                     ? Lang.t("discesa di ", "drop of ")
                        + MathUtil.round(stamp.worstDrop, 2)
                        + Lang.t(" blocchi in un movimento", " blocks in one movement")
                     : Lang.t("caduta dichiarata stando su un blocco", "fall declared while standing on a block");
                  this.increaseBuffer(
                     1.0,
                     this.setting("maxBuffer", 0.5),
                     Lang.t("colpo di mazza con una caduta di ", "mace hit with a fall of ")
                        + MathUtil.round(serverFall, 2)
                        + Lang.t(" blocchi, vera ", " blocks, real ")
                        + MathUtil.round(stamp.legitFall, 2)
                        + " ("
                        + how
                        + ")"
                  );
                  // When cancelling, returns the legitimate fall as the value to use in its place;
                  // every other path returns NaN.
                  return this.setting("cancel", 1.0) >= 0.5 ? stamp.legitFall : Double.NaN;
               }
            }
         }
      } else {
         return Double.NaN;
      }
   }

   public int[] getStats() {
      return new int[]{this.smashes, this.fakeSmashes};
   }

   public double[] getLastFake() {
      return new double[]{this.lastFakeServer, this.lastFakeLegit};
   }

   public double[] currentFalls() {
      return new double[]{this.legitFall, this.packetFall};
   }

   public List<MaceCheck.Stamp> pendingStamps() {
      return new ArrayList<>(this.stamps);
   }

   public static final class Stamp {
      public final int targetId;
      public final long at;
      public final double legitFall;
      public final double packetFall;
      public final double worstDrop;

      Stamp(int targetId, long at, double legitFall, double packetFall, double worstDrop) {
         this.targetId = targetId;
         this.at = at;
         this.legitFall = legitFall;
         this.packetFall = packetFall;
         this.worstDrop = worstDrop;
      }
   }
}
