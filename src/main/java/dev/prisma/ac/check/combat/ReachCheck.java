/*
 * Runs two reach checks. A compares the server-measured attack distance against maxDistance plus
 * any extra item or attribute range. B runs at each tick end: it measures from the latched eye
 * position to each hitbox the client might have seen for the attacked entity, and flags distances
 * past range plus margin using a separate buffer. Packet signals feed B by latching the first
 * attack and first move of each tick and recording sneak changes in ticks. Tick-end signals then
 * judge the tick and clear the per-tick state. Legacy ticks also use old-style player boxes and
 * pass ray misses to the hitbox check.
 */
package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.check.CrawlPose;
import dev.prisma.ac.data.AttackInfo;
import dev.prisma.ac.data.ClientEntityView;
import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.math.Vec2f;
import dev.prisma.ac.util.Clock;

import java.util.ArrayList;
import java.util.List;

public final class ReachCheck extends Check {
   private static final int NONE = -2147483648;
   /**
    * Only the first entity attacked in a tick is judged; MIN_VALUE means none.
    */
   private int attackedThisTick = Integer.MIN_VALUE;
   private boolean moveSeen;
   private double eyeX;
   private double eyeY;
   private double eyeZ;
   private boolean sneaking;
   /**
    * Counts processed tick-end signals and serves as the clock for sneak changes.
    */
   private long ticks;
   private long lastSneakChangeTick = -1000L;
   private double bufferB;
   private volatile int judgedB;
   private volatile int failedB;
   private volatile double worstB = Double.NEGATIVE_INFINITY;

   public ReachCheck(PlayerData data) {
      super(data, "Combat", "reach");
   }

   @Override
   public void onAttackContext(AttackInfo info) {
      if (this.isEnabled()) {
         if (this.data.recentlyTeleported() || this.data.isInVehicle()) {
            return;
         }

         if (info.getPing() > this.setting("maxPing", 400.0)) {
            return;
         }

         double[] reach = this.reachNow();
         // For example, maxDistance 3.5 with range 4.5 and grow 0.2 allows 3.5 + 1.5 + 0.2 = 5.2.
         double max = this.setting("maxDistance", 3.5) + Math.max(0.0, reach[0] - 3.0) + reach[1];
         if (info.getDistance() > max) {
            this.increaseBuffer(
               1.0, this.setting("maxBuffer", 4.0), "A: dist=" + MathUtil.round(info.getDistance(), 3) + " max=" + max + " ping=" + info.getPing()
            );
         } else {
            this.decreaseBuffer(1.0);
         }
      }
   }

   @Override
   public void onPacketSignal(PacketSignal signal) {
      switch (signal.getType()) {
         case ATTACK:
            if (this.attackedThisTick == Integer.MIN_VALUE) {
               this.attackedThisTick = signal.getValue();
            }
            break;
         case MOVE:
            if (!this.moveSeen) {
               this.moveSeen = true;
               // Latches the position at the first move signal of the tick, and keeps it for the
               // whole tick.
               this.eyeX = this.data.getLastX();
               this.eyeY = this.data.getLastY();
               this.eyeZ = this.data.getLastZ();
            }
            break;
         case TICK_END:
         case LEGACY_TICK:
         case PACKET_TICK:
            try {
               // PACKET_TICK is judged only once the tick view has settled; the finally block
               // clears per-tick state even if judging throws.
               if (signal.getType() != PacketSignal.Type.PACKET_TICK || this.data.isTickViewSettled()) {
                  this.endTick(signal.getType() == PacketSignal.Type.LEGACY_TICK);
               }
            } finally {
               this.attackedThisTick = Integer.MIN_VALUE;
               this.moveSeen = false;
               this.ticks++;
            }
            break;
         case SNEAK_STATE:
            boolean now = signal.getValue() == 1;
            if (now != this.sneaking) {
               this.sneaking = now;
               this.lastSneakChangeTick = this.ticks;
            }
      }
   }

   private void endTick(boolean legacy) {
      // Without a move this tick, the current last position is used as the eye base.
      if (!this.moveSeen) {
         this.eyeX = this.data.getLastX();
         this.eyeY = this.data.getLastY();
         this.eyeZ = this.data.getLastZ();
      }

      // Keeps sneak state in line with the context and records the tick of any change.
      boolean packetSneak = this.data.getContext().packetSneaking;
      if (packetSneak != this.sneaking) {
         this.sneaking = packetSneak;
         this.lastSneakChangeTick = this.ticks;
      }

      int target = this.attackedThisTick;
      if (target != Integer.MIN_VALUE && this.isEnabled()) {
         ClientEntityView view = this.data.getEntityView();
         if (view.isAcking() && this.judgeable()) {
            List<double[]> boxes = view.candidates().get(target);
            if (boxes != null && !boxes.isEmpty()) {
               MovementContext c = this.data.getContext();
               double scale = c.attrScale > 0.0 ? c.attrScale : 1.0;
               double range;
               double grow;
               double margin = this.setting("marginB", 0.03);
               // Within 3 ticks of a sneak change both eye heights are tried, and the closer
               // result is used.
               boolean sneakDoubt = this.ticks - this.lastSneakChangeTick <= 3L;
               double[] eyes;
               // Legacy ticks use a fixed range of 3.0, a grow of 0.1, an extra 0.035 margin and
               // unscaled eye heights.
               if (legacy) {
                  range = 3.0;
                  grow = 0.1;
                  margin += 0.035;
                  List<double[]> atLeast = new ArrayList<>(boxes.size());

                  for (double[] b : boxes) {
                     atLeast.add(legacyBox(b));
                  }

                  boxes = atLeast;
                  double[] eyeHeights;
                  if (sneakDoubt) {
                     eyeHeights = new double[]{1.62, 1.54};
                  } else {
                     eyeHeights = new double[]{this.sneaking ? 1.54 : 1.62};
                  }

                  eyes = eyeHeights;
               } else {
                  double[] reach = this.reachNow();
                  range = reach[0];
                  grow = reach[1];
                  double[] eyeHeights;
                  if (sneakDoubt) {
                     eyeHeights = new double[]{1.62 * scale, 1.27 * scale};
                  } else {
                     eyeHeights = new double[]{(this.sneaking ? 1.27 : 1.62) * scale};
                  }

                  // Modern eye heights are scaled by the scale attribute before CrawlPose.eyes
                  // picks the heights to test.
                  eyes = CrawlPose.eyes(this.data, eyeHeights, scale);
               }

               double best = Double.MAX_VALUE;

               for (double eye : eyes) {
                  double oy = this.eyeY + eye;

                  for (double[] b : boxes) {
                     best = Math.min(best, distanceToBox(this.eyeX, oy, this.eyeZ, b, grow));
                  }
               }

               if (legacy) {
                  this.judgeLegacyHitbox(boxes, eyes, range);
               }

               // For example, best 3.2 against range 3.0 and margin 0.03 gives an excess of 0.17,
               // which adds 1 + min(1, 0.85) = 1.85; two such hits pass the default limit of 3.0.
               double excess = best - (range + margin);
               this.judgedB++;
               this.worstB = Math.max(this.worstB, excess);
               if (excess > 0.0) {
                  this.failedB++;
                  this.bufferB = this.bufferB + (1.0 + Math.min(1.0, excess * 5.0));
                  String info = Lang.t("B: colpo a ", "B: hit at ")
                     + MathUtil.round(best, 3)
                     + Lang.t(" blocchi dalla hitbox mostrata dal client (portata ", " blocks from the hitbox shown by the client (reach ")
                     + MathUtil.round(range, 2)
                     + (
                        legacy
                           ? ", client 1.8"
                           : (
                              grow > 0.0 ? Lang.t(", portata dell'oggetto in mano", ", reach of the held item") : ""
                           )
                     )
                     + ")";
                  this.data.debug("&7reach buffer B: " + MathUtil.round(this.bufferB, 2) + " " + info);
                  if (this.bufferB > this.setting("maxBufferB", 3.0)) {
                     this.bufferB = 0.0;
                     this.fail(info);
                  }
               } else {
                  this.bufferB = Math.max(0.0, this.bufferB - this.setting("rewardB", 0.1));
               }
            }
         }
      }
   }

   private void judgeLegacyHitbox(List<double[]> boxes, double[] eyes, double range) {
      Vec2f rotation = this.data.getRotation();
      double[] look = HitboxMath.look(rotation.getX(), rotation.getY());
      double miss = Double.MAX_VALUE;
      double exact = Double.MAX_VALUE;

      for (double eye : eyes) {
         double oy = this.eyeY + eye;

         for (double[] b : boxes) {
            // Two ray tests on each box: one grown by 0.13 with reach range + 0.13, and an exact
            // one grown by 0.1 with reach range + 0.1; each keeps the minimum over all eyes and
            // boxes.
            miss = Math.min(miss, HitboxMath.miss(this.eyeX, oy, this.eyeZ, look[0], look[1], look[2], b, 0.13, range + 0.13));
            exact = Math.min(exact, HitboxMath.miss(this.eyeX, oy, this.eyeZ, look[0], look[1], look[2], b, 0.1, range + 0.1));
         }
      }

      // Skipped while miss still holds its MAX_VALUE starting value.
      if (miss != Double.MAX_VALUE) {
         this.data.getHitboxCheck().judge(miss, exact);
      }
   }

   private boolean judgeable() {
      if (this.data.recentlyTeleported()
         || this.data.isInVehicle()
         || this.data.canFlyLegitimately()
         || this.data.isGliding()
         || this.data.isSpectator()) {
         return false;
      } else {
         MovementContext c = this.data.getContext();
         long now = Clock.millis();
         return !c.creative && !c.riptiding && !c.lowPose && now - c.lastVehicleAt >= 1500L;
      }
   }

   private double[] reachNow() {
      MovementContext c = this.data.getContext();
      // Base range comes from the attribute or defaults to 3.0; a held item with reach raises the
      // range and adds its margin as grow.
      double base = c.attrEntityRange > 0.0 ? c.attrEntityRange : 3.0;
      return c.itemReach <= 0.0 ? new double[]{base, 0.0} : new double[]{Math.max(base, c.itemReach), c.itemReachMargin};
   }

   /**
    * Boxes are [minX, minY, minZ, maxX, maxY, maxZ]. The box is recentred with half the x width
    * (at least 0.3) used on both x and z, and a height of at least 1.8 from the bottom; a 0.5-wide
    * box becomes 0.6 wide.
    */
   private static double[] legacyBox(double[] b) {
      double cx = (b[0] + b[3]) / 2.0;
      double cz = (b[2] + b[5]) / 2.0;
      double half = Math.max(0.3, (b[3] - b[0]) / 2.0);
      double height = Math.max(1.8, b[4] - b[1]);
      return new double[]{cx - half, b[1], cz - half, cx + half, b[1] + height, cz + half};
   }

   /**
    * Distance from the point to the box grown by grow on each side, zero when inside; a point 1
    * past maxX only gives 1 - grow.
    */
   public static double distanceToBox(double x, double y, double z, double[] b, double grow) {
      double dx = Math.max(Math.max(b[0] - grow - x, 0.0), x - (b[3] + grow));
      double dy = Math.max(Math.max(b[1] - grow - y, 0.0), y - (b[4] + grow));
      double dz = Math.max(Math.max(b[2] - grow - z, 0.0), z - (b[5] + grow));
      return Math.sqrt(dx * dx + dy * dy + dz * dz);
   }

   public int[] getStatsB() {
      return new int[]{this.judgedB, this.failedB};
   }

   public double getWorstB() {
      return this.worstB;
   }
}
