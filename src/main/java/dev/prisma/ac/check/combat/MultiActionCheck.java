/*
 * Flags three overlapping actions: attacking (A) or starting to dig (B) while the server sees an
 * item in use, and using something while a dig is held (C). Use is treated as certain only after a
 * grace window of transaction ping plus a setting has passed since both the use began and the last
 * use packet. For C, dig packets, swings and tick ends must arrive in order. A dig stays live only
 * while a swing lands on each client tick after the start tick, and onUse then checks that the
 * previous tick was swung through.
 */
package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.util.Clock;

public final class MultiActionCheck extends Check {
   private boolean digging;
   private long digStartTick;
   /**
    * Long.MIN_VALUE is the sentinel for no tick recorded yet.
    */
   private long digSwungThrough = -9223372036854775808L;
   private long lastSwingTick = -9223372036854775808L;
   private long lastStrikeTick = -9223372036854775808L;

   public MultiActionCheck(PlayerData data) {
      super(data, "Combat", "multiaction");
   }

   private boolean judged() {
      return this.isEnabled() && !this.data.isBedrockClient() && !this.data.isLegacyCombatClient();
   }

   public boolean certainlyUsing(boolean serverUsing, long usingSince, long lastUsePacket, long now) {
      if (serverUsing && usingSince > 0L) {
         // For example, a ping of 100 and useGraceMs of 150 give a 250 ms window; a negative ping
         // counts as 0.
         long window = (long)Math.max(0, this.data.getTransactionPing()) + (long)this.setting("useGraceMs", 150.0);
         return now - usingSince > window && now - lastUsePacket > window;
      } else {
         return false;
      }
   }

   public boolean onAttack(boolean serverUsing, long usingSince, long lastUsePacket, long now, String item) {
      // Items whose names end in "spear" are never judged here.
      if (this.judged() && !item.endsWith("spear")) {
         if (!this.certainlyUsing(serverUsing, usingSince, lastUsePacket, now)) {
            this.decreaseBuffer(this.setting("reward", 0.05));
            return false;
         } else {
            this.increaseBuffer(
               1.0,
               this.setting("maxBuffer", 1.0),
               Lang.t("A: colpo mentre usa ", "A: hit while using ") + item + Lang.t(" (da ", " (for ") + (now - usingSince) / 50L + Lang.t(" tick)", " ticks)")
            );
            return this.setting("cancel", 1.0) >= 0.5;
         }
      } else {
         return false;
      }
   }

   public void onDigStart(boolean serverUsing, long usingSince, long lastUsePacket, long now, String item) {
      if (this.judged()) {
         if (this.certainlyUsing(serverUsing, usingSince, lastUsePacket, now)) {
            this.increaseBuffer(
               1.0,
               this.setting("maxBuffer", 1.0),
               Lang.t("B: scava mentre usa ", "B: digging while using ") + item + Lang.t(" (da ", " (for ") + (now - usingSince) / 50L + Lang.t(" tick)", " ticks)")
            );
         }
      }
   }

   public void onDigPacket(boolean start) {
      if (start) {
         this.digging = true;
         this.digStartTick = this.data.getClientTick();
         // Clears the swung-through marker so swings from an earlier dig cannot count toward this
         // one.
         this.digSwungThrough = -9223372036854775808L;
      } else {
         this.digging = false;
      }
   }

   public void onSwing() {
      this.lastSwingTick = this.data.getClientTick();
   }

   public void onEntityAttack() {
      this.digging = false;
   }

   public void onTickEnd(long tick) {
      // The start tick needs no swing, but every later tick must carry a swing on that same tick,
      // or the dig is dropped.
      if (this.digging && tick > this.digStartTick) {
         if (this.lastSwingTick == tick) {
            this.digSwungThrough = tick;
         } else {
            this.digging = false;
         }
      }
   }

   public boolean onUse(String what) {
      if (this.judged() && this.data.supportsTickEnd() && !this.data.getContext().creative) {
         if (this.digging) {
            long tick = this.data.getClientTick();
            // The previous tick must have been swung through and come after the start tick; for
            // example, a start at 100 and a swing at 101 flag a use on tick 102.
            if (this.digSwungThrough == tick - 1L && tick - 1L > this.digStartTick) {
               // The buffer grows at most once per tick, but every such use is still cancelled.
               if (tick != this.lastStrikeTick) {
                  this.lastStrikeTick = tick;
                  this.increaseBuffer(
                     1.0,
                     this.setting("maxBuffer", 1.0),
                     "C: " + what + Lang.t(" mentre scava (da ", " while digging (for ") + (tick - this.digStartTick) + Lang.t(" tick)", " ticks)")
                  );
               }

               if (this.setting("cancel", 1.0) >= 0.5) {
                  long ms = (long)this.setting("placeBlockMs", 500.0);
                  if (ms > 0L) {
                     this.data.getMitigation().blockPlacing(ms, Clock.millis());
                  }

                  return true;
               } else {
                  return false;
               }
            } else {
               return false;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }
}
