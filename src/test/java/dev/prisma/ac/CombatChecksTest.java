/*
 * Each test plays one cheat's packet pattern from Bob's client and asserts the alert text the
 * matching Combat check gives to Admin. Most tests pass a scripted command sequence and the
 * expected alert prefix to alerts(). Tests that need timing or long runs instead use paced or
 * tick-by-tick runs and search the accumulated output themselves. Several tests work out the sent
 * values in Java first so they match what a cheat would produce: vanilla sprint and jump physics,
 * a 3-tick glide of where Bob's client shows a target, and a bow-shot solver.
 */
package dev.prisma.ac;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Combat checks, each fed what its cheat sends from Bob's client, up to the alert Admin reads. */
class CombatChecksTest extends FightHarness {

    /** Bob online with his first rotation known; a zombie 2 blocks in front of him. Returns its id. */
    private String bobAndZombie() throws InterruptedException {
        ready("Bob");
        // The first rotation is sent before any hit, so the checks that compare views have a
        // starting look.
        run("look Bob 0 0");
        return spawn("ZOMBIE", "0.5 64 2.5");
    }

    @Test
    void killAuraFlagsHitsWithoutASwing() throws Exception {
        String z = bobAndZombie();
        // Attacks with no swing packet in any tick, repeated five times.
        alerts(times(5, "attack Bob " + z, "tickend Bob"), "Bob failed Combat killaura (hit without an arm swing)");
    }

    @Test
    void reachFlagsHitsFromTooFar() throws Exception {
        ready("Bob");
        // Five blocks further than the zombie from bobAndZombie, and each hit has its swing, so
        // only distance is at fault.
        String z = spawn("ZOMBIE", "0.5 64 7.5");
        alerts(times(6, "attack Bob " + z, "swing Bob", "tickend Bob"), "Bob failed Combat reach (A: dist=");
    }

    @Test
    void hitboxFlagsHitsWithTheViewOffTheTarget() throws Exception {
        String z = bobAndZombie();
        // The view turns 90 to 92 degrees away before the two hits, so the aim ray misses the
        // zombie's box.
        alerts(seq("look Bob 90 0", "look Bob 91 0", "look Bob 92 0", times(2, "attack Bob " + z, "swing Bob")),
                "Bob failed Combat hitbox (A: aim outside the hitbox by");
    }

    @Test
    void criticalsFlagsPositionsSentBeforeTheHitInTheSameTick() throws Exception {
        String z = bobAndZombie();
        alerts(times(3, "move Bob 0.5 64 0.6{i} ground", "attack Bob " + z, "swing Bob", "tickend Bob"),
                "Bob failed Combat criticals (C: 1 position sent before the hit in the same tick)");
    }

    @Test
    void handNoClipFlagsHitsThroughAWall() throws Exception {
        ready("Bob");
        // Stone at z 2, at both body heights, stands between Bob and the zombie at z 3.5, and the
        // alert gives the hit distance as 2.7 blocks.
        String z = spawn("ZOMBIE", "0.5 64 3.5");
        alerts(seq("block 0 64 2 STONE", "block 0 65 2 STONE", times(2, "attack Bob " + z, "swing Bob")),
                "Bob failed Combat handnoclip (A: hit through stone at 2.7 blocks)");
    }

    @Test
    void autoClickerFlagsFortyClicksASecond() throws Exception {
        ready("Bob");
        // Two swings per tick over 20 ticks: 2 × 20 = 40 clicks in a second.
        alerts(times(20, "swing Bob", "swing Bob", "tickend Bob"), "Bob failed Combat autoclicker (A: 40.0 CPS)");
    }

    @Test
    void superKnockbackFlagsSprintResetsWithoutAMove() throws Exception {
        ready("Bob");
        // Sprint goes on, off and on again after a single move in the tick, so two sprint-on
        // commands have no movement between them.
        alerts(times(3, "move Bob 0.5 64 0.6{i} ground", "sprint Bob on", "sprint Bob off", "sprint Bob on", "tickend Bob"),
                "Bob failed Combat superknockback (A: 2 sprint commands without a movement in between");
    }

    @Test
    void silentAuraFlagsASnapOnTheHitUndoneTheTickAfter() throws Exception {
        String z = bobAndZombie();
        // Five idle ticks first. Then three times: a 30-degree snap on the hit tick, back to 0 the
        // next tick, and four quiet ticks.
        alerts(seq(times(5, "tickend Bob"), times(3, "look Bob 30 0", "attack Bob " + z, "swing Bob", "tickend Bob",
                "look Bob 0 0", "tickend Bob", "tickend Bob", "tickend Bob", "tickend Bob")),
                "Bob failed Combat silentaura (snap of 30 degrees on the hit and return");
    }

    @Test
    void hitFlickFlagsYawTurnedAwayBeforeTheHitAndBackOnIt() throws Exception {
        String z = bobAndZombie();
        // The yaw turns to 30 a tick before the hit and returns to 0 on the hit tick, which is the
        // reverse of the silentaura pattern above.
        alerts(seq(times(5, "tickend Bob"), times(3, "look Bob 30 0", "tickend Bob", "look Bob 0 0", "attack Bob " + z,
                "swing Bob", "tickend Bob", "tickend Bob", "tickend Bob")),
                "Bob failed Combat hitflick (yaw turned 30 degrees in 1 ticks before the hit and back");
    }

    @Test
    void vehicleOneHitFlagsTenHitsOnABoatInOneTick() throws Exception {
        ready("Bob");
        String boat = spawn("OAK_BOAT", "0.5 64 2.5");
        // Ten attacks per tick on one boat. The alert counts 9 hits in the same tick, one fewer
        // than were sent.
        alerts(seq("tickend Bob", times(2, seq(times(10, "attack Bob " + boat), "tickend Bob"))),
                "Bob failed Combat vehicleonehit (A: 9 hits on a vehicle in the same tick");
    }

    @Test
    void autoWeaponFlagsASlotChangeAfterTheHitInTheSameTick() throws Exception {
        String z = bobAndZombie();
        // The held slot changes after the attack and swing, inside the same tick, and this happens
        // twice.
        alerts(seq("tickend Bob", "attack Bob " + z, "swing Bob", "held Bob 1", "tickend Bob", "attack Bob " + z, "swing Bob",
                "held Bob 2", "tickend Bob"), "Bob failed Combat autoweapon (C: slot change after the hit in the same tick");
    }

    @Test
    void multiActionFlagsUsingAnItemWhileDigging() throws Exception {
        ready("Bob");
        // Digging starts once, and then each of four ticks carries a swing and an item use while
        // the dig is still open.
        alerts(seq("tickend Bob", "dig Bob 0 63 2 start", times(4, "swing Bob", "use Bob", "tickend Bob")),
                "Bob failed Combat multiaction (C: using an item while digging");
    }

    @Test
    void switchAuraFlagsHitsOnTargetsFarApartInConsecutiveTicks() throws Exception {
        ready("Bob");
        // The two zombies stand at x 3.5 and x -2.5, six blocks apart on either side of Bob.
        String east = spawn("ZOMBIE", "3.5 64 0.5"), west = spawn("ZOMBIE", "-2.5 64 0.5");
        // Hits go to east and then west on consecutive ticks, followed by three quiet ticks, and
        // this happens three times.
        alerts(seq("move Bob 0.5 64 0.5 ground", ticks(6), times(3, seq(ticks(1, "attack Bob " + east, "swing Bob"),
                ticks(1, "attack Bob " + west, "swing Bob"), ticks(3)))), "Bob failed Combat switchaura (target switch of");
    }

    @Test
    void stillSnapFlagsOneTickSnapsFromAStillView() throws Exception {
        String z = bobAndZombie();
        // An initial hit gives the check a target before the snaps are played.
        run(seq("move Bob 0.5 64 0.5 ground", ticks(4), "attack Bob " + z, "swing Bob"));
        // Ticks at the client's pace; then five times: turn away, hold still, one tick back onto it.
        String out = paced(40, seq(ticks(20), times(5, seq(ticks(1, "look Bob 40 0"), ticks(1), ticks(1, "look Bob 0 0"))),
                "tick 2"));
        // The paced run sends five one-tick returns from a view that was still, which is the count
        // the alert reports.
        assertTrue(out.contains("Admin: [Prisma] Bob failed Combat stillsnap (still view, then one tick all the way into the hitbox: 5 times"), out);
    }

    @Test
    void triggerBotFlagsHitsOnTheTickTheTargetEntersTheCrosshair() throws Exception {
        // Admin, Carl and Dan get the bypass permission so that only Bob's hits are judged.
        ready("Bob", "Carl", "Dan");
        // Carl, then Dan, step across Bob's crosshair and away; Bob hits the very tick they enter it.
        run("perm Admin prisma.bypass", "perm Carl prisma.bypass", "perm Dan prisma.bypass", "confirm Admin",
                "move Admin 5 64 -5 ground", "move Carl 1 64 2.5 ground", "move Dan 1 64 3.5 ground", "tick 1",
                "move Admin 5.1 64 -5 ground", "move Carl 1.1 64 2.5 ground", "move Dan 1.1 64 3.5 ground", "move Bob 0.5 64 0.5 ground");
        // Bob lands 26 hits in all across the strafes, and the alert reports 12 of 12.
        alerts(seq(ticks(6), times(13, strafe("Carl", "2.5")), times(13, strafe("Dan", "3.5"))),
                "Bob failed Combat triggerbot (A: 12/12 hits on the tick the crosshair enters the hitbox");
    }

    /** The target steps into Bob's crosshair (x 0.5), is hit that tick, then steps out of it. */
    private static String[] strafe(String target, String z) {
        // The target enters at x 0.81, is hit that tick, then moves to 1 and 1.1 and waits four
        // ticks before the next pass.
        return seq("move " + target + " 0.81 64 " + z + " ground", ticks(1, "attack Bob " + target, "swing Bob"),
                "move " + target + " 1 64 " + z + " ground", ticks(1), "move " + target + " 1.1 64 " + z + " ground", ticks(4));
    }

    @Test
    void maceFlagsASmashWithAFallGravityCannotExplain() throws Exception {
        String z = bobAndZombie();
        // Bob claims a climb to y 70 and then a drop of 5 blocks in one tick. After only two air
        // ticks, the alert puts the fall gravity allows at 0.09.
        alerts(seq("give Bob MACE", "move Bob 0.5 64 0.5 ground", ticks(3), "move Bob 0.5 70 0.5 air", "tickend Bob",
                "move Bob 0.5 65 0.5 air", "tickend Bob", "attack Bob " + z, "swing Bob"),
                "Bob failed Combat mace (mace hit with a fall of 5.0 blocks, real 0.09");
    }

    @Test
    void autoTotemFlagsATotemPutBackTooFastAfterTheTestTookIt() throws Exception {
        // Two totems are given so one can be back in the offhand right after the check stashes the
        // first.
        ready("Bob");
        // A click on the offhand while walking puts a totem there; the check then stashes it, and
        // another totem is in the offhand 1 tick later.
        alerts(seq("give Bob TOTEM_OF_UNDYING", "give Bob TOTEM_OF_UNDYING", "move Bob 0.5 64 0.5 ground", ticks(3),
                "input Bob forward", "click Bob 45", "swap Bob", ticks(2), "held Bob 1", "swap Bob", ticks(3)),
                "Bob failed Combat autototem (C: totem removed by the anticheat and put back in");
    }

    @Test
    void velocityFlagsKnockbackTheClientNeverTakes() throws Exception {
        ready("Bob");
        // A ground position is sent after loading so that the knockback below has a resting start.
        run(seq("loaded Bob", "move Bob 0.5 64 0.5 ground", ticks(3)));
        // Knockback is sent twice, and each time Bob keeps reporting the same position for six
        // ticks, so none of it is taken.
        String out = paced(45, seq(times(2, seq("velocity Bob 0 0.42 0.4", ticks(6, "move Bob 0.5 64 0.5 ground"))), "tick 2"));
        assertTrue(out.contains("Admin: [Prisma] Bob failed Combat velocity (A: taken=0.0%"), out);
    }

    @Test
    void auraBotFlagsHitsOnTheInvisibleBotOutOfView() throws Exception {
        ready("Bob");
        run(seq("move Bob 0.5 64 0.5 ground", ticks(3)));
        // Strips the whole output, across line breaks, down to the entity id from the spawn packet
        // Bob receives for the bot.
        String bot = run("/bot check Bob").replaceAll("(?s).*Bob: \\[packet] SPAWN_ENTITY entityId=(\\d+).*", "$1");
        // The bot comes down over Bob's head after its warm-up; Bob, looking ahead, hits it twice.
        alerts(seq(ticks(40), ticks(1, "look Bob 0 0"), ticks(1, "attack Bob " + bot, "swing Bob"), ticks(2), ticks(1, "attack Bob " + bot, "swing Bob"), ticks(3)),
                "Bob failed Combat aurabot (hit the invisible bot out of view (2 times))");
    }

    @Test
    void droppedAttackFlagsBareSwingsRightAtAPlayer() throws Exception {
        // No automatic decoy test: its decoy would hold the check back.
        Path config = dir.resolve("plugins/PrismaAC/config.yml");
        // Edits the automatic decoy count in the config text from 1 to 0. If the text does not
        // match exactly, the file stays as it was and the decoy remains.
        Files.writeString(config, Files.readString(config).replace("    auto: 1\n    # Decoy", "    auto: 0\n    # Decoy"));
        run("/prisma reload");
        ready("Bob", "Carl");
        // Carl stands 2 blocks ahead on Bob's crosshair, and one real hit comes first.
        run("perm Carl prisma.bypass", "move Carl 0.5 64 2.4 ground", "tick 1", "move Carl 0.5 64 2.5 ground", "look Bob 0 0",
                "move Bob 0.5 64 0.5 ground", "attack Bob Carl", "swing Bob");
        // Swings with Carl's whole body on the crosshair and no attack packet, then time to settle.
        String out = paced(50, seq(ticks(10), ticks(4, "swing Bob"), ticks(6), "tick 2"));
        assertTrue(out.contains("Admin: [Prisma] Bob failed Combat droppedattack (A: swing on the target without a hit, at"), out);
    }

    @Test
    void keepSprintFlagsSprintHitsThatDoNotSlowDown() throws Exception {
        ready("Bob");
        String first = spawn("ZOMBIE", "1.5 64 3.5"), second = spawn("ZOMBIE", "1.5 64 6.5");
        run("look Bob 0 0", "move Bob 0.5 64 0.5 ground", "tickend Bob", "input Bob forward sprint", "sprint Bob on");
        // Bob sprints at the vanilla pace and keeps it through a hit on each zombie.
        List<String> lines = new ArrayList<>();
        // Vanilla sprint pace on the ground: v = v·0.546 + 0.13. v goes 0.13, then 0.201, and
        // tends to 0.13 / 0.454 ≈ 0.286. Keeping that speed through a hit gives the 0.28 in the
        // alert.
        double z = 0.5, v = 0;
        for (int t = 0; t < 24; t++) {
            z += v = v * 0.546 + 0.13;
            lines.addAll(List.of("tick 1", "pong Bob", String.format(Locale.ROOT, "move Bob 0.5 64 %.5f ground", z)));
            // Hits at tick 7 on the first zombie and tick 18 on the second. Each is added before
            // the tick ends, after that tick's move.
            if (t == 7 || t == 18) lines.addAll(List.of("attack Bob " + (t == 7 ? first : second), "swing Bob"));
            lines.add("tickend Bob");
        }
        // The moves are paced so they arrive at the client's real rate.
        String out = paced(50, seq(lines.toArray(new String[0]), "tick 2"));
        assertTrue(out.contains("Admin: [Prisma] Bob failed Combat keepsprint (sprint hit without slowing down: 0.28"), out);
    }

    @Test
    void lockPointFlagsASnapOnTheHitHeldStillThenTurnedBack() throws Exception {
        String z = bobAndZombie();
        // Twelve idle ticks, then three times: a 20-degree snap on the hit, three still ticks, and
        // a return of 20.
        alerts(seq(times(12, "tickend Bob"), times(3, "look Bob 20 0", "attack Bob " + z, "swing Bob", "tickend Bob",
                "tickend Bob", "tickend Bob", "tickend Bob", "look Bob 0 0", "tickend Bob")),
                "Bob failed Combat lockpoint (B: snap of 20 degrees on the hit, 3 ticks still, return of 20)");
    }

    @Test
    void backtrackFlagsHitsOnWhereTheTargetWasTicksAgo() throws Exception {
        ready("Bob", "Carl");
        run("perm Carl prisma.bypass", "look Bob 0 0", "move Bob 0.5 64 0.5 ground");
        // Carl stands in Bob's crosshair, steps two blocks aside, and Bob hits him where he stood.
        alerts(times(3, seq("move Carl 0.5 64 2.5 ground", ticks(4), "move Carl 2.5 64 2.5 ground", ticks(1),
                "move Carl 2.6 64 2.5 ground", ticks(3), ticks(1, "attack Bob Carl", "swing Bob"))),
                "Bob failed Combat backtrack (A: hit on the position from ");
    }

    @Test
    void autoCrystalFlagsHitsOnACrystalTheClientCannotHaveSeenYet() throws Exception {
        ready("Bob");
        // An extra tick runs after the warm-up so a fresh ping is out before the crystal spawns.
        run(seq("look Bob 0 0", "move Bob 0.5 64 0.5 ground", ticks(3), "tick 1"));
        // The crystal appears after a ping Bob has not answered yet, and he hits it at once.
        String crystal = spawn("END_CRYSTAL", "0.5 64 2.5");
        // The crystal is hit in the very next commands, before Bob has answered the ping that
        // followed its spawn.
        alerts(times(2, "attack Bob " + crystal, "swing Bob", "tickend Bob"),
                "Bob failed Combat autocrystal (A: crystal hit before the client could see it (confirmed ");
    }

    @Test
    void autoAnchorFlagsAnchorChargesSentAfterTheMovement() throws Exception {
        ready("Bob");
        // The anchor is placed 2 blocks ahead, with glowstone to charge it.
        run(seq("block 0 64 2 RESPAWN_ANCHOR", "give Bob GLOWSTONE 8", "move Bob 0.5 64 0.5 ground", ticks(3)));
        // Each charge follows the movement packet within the same tick, and this happens twice.
        alerts(times(2, seq(ticks(1, "move Bob 0.5 64 0.5{i} ground", "place Bob 0 64 2 north"), ticks(2))),
                "Bob failed Combat autoanchor (C: charge after the movement packet (aura post))");
    }

    @Test
    void projectileAimFlagsBowShotsWithExactLeadOnAMovingTarget() throws Exception {
        // Bob's movement checks are exempted, and Carl stands 20 blocks ahead.
        fastBob("Carl");
        run(seq("perm Carl prisma.bypass", "give Bob BOW", "look Bob 0 0", "move Carl 0.5 64 20.5 ground", ticks(12)));
        Thread.sleep(350);
        // Full draws; in the last 10 ticks of each Carl speeds up sideways, there and back, and Bob looses with the exact lead.
        // The speed-up is gentle, so case B (a sudden new direction) stays out and A's alert is not folded into B's group.
        // Three samples of 8 shots: the first picks the fit, the next two find it exact. One more shot for the one
        // whose view the keep-alive's extra ping delays.
        for (int shot = 0; shot < 25; shot++) {
            // Even shots start at x 0.5 with acceleration 0.025. The odd ones start at 0.5 +
            // 0.025·10·11/2 = 1.875, where the previous shot left Carl, and brake back.
            double from = shot % 2 == 0 ? 0.5 : 1.875, acc = shot % 2 == 0 ? 0.025 : -0.025;
            // Where Bob's client shows Carl: each new position glides in over 3 ticks from where he is shown.
            double[] shown = new double[10];
            shown[0] = from;
            // Each shown position closes a third of the gap to Carl's real one, which is what the
            // glide over 3 ticks means here.
            for (int i = 1; i < 10; i++) shown[i] = shown[i - 1] + (from + acc * i * (i + 1) / 2 - shown[i - 1]) / 3;
            // Aims at the last shown position, led by the last shown step per tick.
            String aim = bowAim(shown[9], shown[9] - shown[8]);
            String[] draw = seq(ticks(1, "use Bob"), ticks(11), each(10, i -> {
                // Move i sends position i + 1, so shown[i] always trails one step behind the real
                // move of that tick.
                String move = String.format(Locale.ROOT, "move Carl %.4f 64 20.5 ground", from + acc * (i + 1) * (i + 2) / 2);
                return i < 9 ? ticks(1, move) : ticks(1, move, aim, "release Bob");
            }));
            // Bob's client answers every ping before each draw (a keep-alive brings an extra one).
            pongAll("Bob");
            // Only the 25th shot is checked with alerts(). The earlier 24 just play.
            if (shot < 24) run(draw);
            else alerts(draw, "Bob failed Combat projectileaim (A: ballistic aim with exact lead on 8 shots (median error 0.0 degrees, age 0, v1");
        }
    }

    @Test
    void reactionAndAssistFlagTheViewFollowingTheTargetInTheSameTick() throws Exception {
        fastBob("Carl");
        run(seq("perm Carl prisma.bypass", "look Bob 0 0", "move Carl 0.5 64 3.5 ground", ticks(4)));
        // Carl circles Bob 3 blocks away in random steps; each tick Bob's view turns onto where his client shows Carl.
        Random r = new Random(5);
        // Single-element arrays let the lambda below update the angle and the shown position.
        double[] angle = {0}, shown = {0.5, 3.5};
        StringBuilder out = new StringBuilder();
        for (int round = 0; round < 42; round++) {
            pongAll("Bob");
            out.append(run(each(20, i -> {
                // A random step of ±4 degrees, pulled 5 % back toward 0 each tick so Carl stays in
                // front.
                angle[0] += (r.nextDouble() - 0.5) * 8 - 0.05 * angle[0];
                // A circle of radius 3 around Bob's position. Angle 0 gives (0.5, 3.5), where Carl
                // was placed.
                double x = 0.5 - 3 * Math.sin(Math.toRadians(angle[0])), z = 0.5 + 3 * Math.cos(Math.toRadians(angle[0]));
                shown[0] += (x - shown[0]) / 3;
                shown[1] += (z - shown[1]) / 3;
                double dx = shown[0] - 0.5, dz = shown[1] - 0.5;
                String move = String.format(Locale.ROOT, "move Carl %.5f 64 %.5f ground", x, z);
                // Yaw from atan2(-dx, dz), and pitch down toward a point 0.72 below the eye at the
                // horizontal distance.
                String aim = look(Math.toDegrees(Math.atan2(-dx, dz)), Math.toDegrees(Math.atan2(0.72, Math.hypot(dx, dz))));
                // Only the first tick of each 20-tick round carries a hit. 42 rounds give 840
                // ticks, 8.4 blocks of 100.
                return i == 0 ? ticks(1, move, aim, "attack Bob Carl", "swing Bob") : ticks(1, move, aim);
            })));
        }
        out.append(run("tick 2"));
        // Reaction judges blocks of 100 ticks; assist, fed by it, waits for 6 blocks first.
        for (String alert : List.of("reaction (response to target within 50 ms: ", "assist (the aim follows the target in the same tick: ")) {
            // On failure the message lists only the output lines containing "Prisma]".
            assertTrue(out.toString().contains("Admin: [Prisma] Bob failed Combat " + alert), () -> lines(out.toString(), "Prisma]").toString());
        }
    }

    @Test
    void lureFlagsAnAimThatFollowsTheInvisibleDecoy() throws Exception {
        fastBob();
        run(seq("look Bob 0 0", ticks(4)));
        // The decoy test puts an invisible zombie in front of Bob's view and makes it jump sideways; Bob's aim
        // turns onto it wherever the server sends it.
        String out = run("/prisma test Bob lure");
        // The captured groups are the decoy's entity id and its starting x and z.
        Matcher spawn = Pattern.compile("Bob: \\[packet] SPAWN_ENTITY entityId=(\\d+) .*position=\\((\\S+), \\S+, (\\S+)\\)").matcher(out);
        assertTrue(spawn.find(), out);
        double[] decoy = {Double.parseDouble(spawn.group(2)), Double.parseDouble(spawn.group(3))};
        Pattern move = Pattern.compile("Bob: \\[packet] ENTITY_RELATIVE_MOVE entityId=" + spawn.group(1) + " deltaX=(\\S+) deltaY=\\S+ deltaZ=(\\S+)");
        StringBuilder all = new StringBuilder();
        // Stops once the alert is seen, or after 260 ticks.
        for (int t = 0; t < 260 && !all.toString().contains("failed Combat lure"); t++) {
            String tick = run("tick 1");
            all.append(tick);
            // Adds every relative move the server sent to the decoy this tick.
            for (Matcher m = move.matcher(tick); m.find(); ) {
                decoy[0] += Double.parseDouble(m.group(1));
                decoy[1] += Double.parseDouble(m.group(2));
            }
            // Bob answers the ping and turns his yaw onto the decoy's updated position in the same
            // tick.
            all.append(run("pong Bob", look(Math.toDegrees(Math.atan2(-(decoy[0] - 0.5), decoy[1] - 0.5)), 0), "tickend Bob"));
        }
        assertTrue(all.toString().contains("Admin: [Prisma] Bob failed Combat lure (A: the aim follows the invisible decoy: "),
                () -> lines(all.toString(), "Prisma]").toString());
    }

    @Test
    void jumpResetFlagsAJumpPressedForOneTickExactlyOnEachKnockback() throws Exception {
        fastBob();
        run(ticks(6));
        StringBuilder out = new StringBuilder();
        double z = 0.5;
        // 14 pushes; on the first move after each, Bob's client presses jump for that tick only and flies the arc.
        for (int push = 0; push < 14; push++) {
            out.append(run("velocity Bob 0 0.42 0.4"));
            pongAll("Bob");
            List<String> lines = new ArrayList<>();
            // Each push starts a jump at vy 0.42 with vz 0.4, the values of the velocity packet.
            double y = 64, vy = 0.42, vz = 0.4;
            for (int t = 0; t < 16; t++) {
                y += vy;
                z += vz;
                // Landing clamps y to 64, and after that the vertical speed stays 0.
                boolean ground = y <= 64;
                if (ground) y = 64;
                String move = String.format(Locale.ROOT, "move Bob 0.5 %.5f %.5f %s", y, z, ground ? "ground" : "air");
                // Jump is held on the first move only, and the next tick sends an input with no
                // keys, so it is pressed for exactly one tick.
                lines.addAll(List.of(t < 2 ? ticks(1, t == 0 ? "input Bob jump" : "input Bob", move) : ticks(1, move)));
                vy = ground ? 0 : (vy - 0.08) * 0.98;
                // Horizontal drag of 0.91 in the air and 0.546 on the ground. z carries over
                // between pushes.
                vz *= ground ? 0.546 : 0.91;
            }
            out.append(run(lines.toArray(new String[0])));
        }
        out.append(run("tick 2"));
        assertTrue(out.toString().contains("Admin: [Prisma] Bob failed Combat jumpreset (jump pressed on the exact knockback tick and for one tick only in 14 of the last 14"),
                () -> lines(out.toString(), "Prisma]").toString());
    }

    @Test
    void smartCritFlagsHitsHeldBackToTheFirstCriticalTickOfEachJump() throws Exception {
        fastBob();
        // Six zombies on one spot ahead of Bob's lowered view: each takes 12 critical hits, short of its 20 health.
        String[] zombies = new String[6];
        // All six zombies share one spot. jump / 12 moves to the next zombie every 12 jumps,
        // giving indices 0 to 5 over 64 jumps.
        for (int i = 0; i < 6; i++) zombies[i] = spawn("ZOMBIE", "0.5 64 2.5");
        run(seq("look Bob 0 30", ticks(6),
                ticks(1, "attack Bob " + zombies[0], "swing Bob"), ticks(6)));
        // 64 jumps on the spot at vanilla gravity; each hit lands on the tick after the first falling move.
        StringBuilder out = new StringBuilder();
        for (int jump = 0; jump < 64; jump++) {
            pongAll("Bob");
            List<String> lines = new ArrayList<>();
            double y = 64, vy = 0.42;
            // Runs until the jump lands, with at least one tick. vy goes 0.42, 0.333, 0.248,
            // 0.165, 0.083, 0.003, then -0.075, so y peaks at about 65.252 after t 5 and first
            // falls at t 6 (65.177). The hit comes at t 7.
            for (int t = 0; y > 64 || t == 0; t++) {
                y = Math.max(64, y + vy);
                String move = String.format(Locale.ROOT, "move Bob 0.5 %.6f 0.5 %s", y, y > 64 ? "air" : "ground");
                lines.addAll(List.of(t == 7 ? ticks(1, "attack Bob " + zombies[jump / 12], "swing Bob", move) : ticks(1, move)));
                vy = (vy - 0.08) * 0.98;
            }
            out.append(run(lines.toArray(new String[0])));
        }
        out.append(run("tick 2"));
        assertTrue(out.toString().contains("Admin: [Prisma] Bob failed Combat smartcrit (hit held back to the first critical tick of the jump in 64 of the last 64"),
                () -> lines(out.toString(), "Prisma]").toString());
    }

    /**
     * Bob (and the others) ready, Bob at 0.5 64 0.5. His ticks run faster than real time: his movement checks (timer)
     * are exempted, as their setbacks would turn his view and stop the judging.
     */
    private void fastBob(String... others) throws InterruptedException {
        // Bob comes first in the ready list, followed by the others.
        ready(seq("Bob", others));
        // The exemption lasts 60 and covers the Movement group. Bob's start position is set right
        // after it.
        run("/prisma exempt Bob Movement 60", "move Bob 0.5 64 0.5 ground");
    }

    /** The look of a bow shot from Bob's eye (0.5 65.52 0.5) at Carl's middle (x, 64.9, 20.5) led by vx a tick. */
    private static String bowAim(double x, double vx) {
        // Fixed-point search over the flight time t. Each round leads the target by t ticks,
        // solves the elevation for that distance, and recomputes t, twenty times.
        double t = 0, dx = 0, dz = 20, theta = 0;
        for (int round = 0; round < 20; round++) {
            dx = x + vx * t - 0.5;
            // The search starts from the straight line to the point 0.62 below the eye, which is
            // 65.52 - 64.9.
            double d = Math.hypot(dx, dz), lo = 0, hi = Math.atan2(-0.62, d);
            // Raises hi by 0.01 rad until the arrow passes above the target. The last angle that
            // did not clear it becomes lo.
            for (; bowDrop(hi, d) <= 0; hi += 0.01) lo = hi;
            // Sixty bisection steps narrow the elevation between lo and hi.
            for (int k = 0; k < 60; k++) {
                theta = (lo + hi) / 2;
                if (bowDrop(theta, d) > 0) hi = theta;
                else lo = theta;
            }
            // The horizontal speed 3·cosθ shrinks by 0.99 each tick, so distance after n ticks is
            // 3·cosθ·(1 - 0.99ⁿ)/0.01. This line solves it for n at distance d.
            t = Math.log(1 - 0.01 * d / (3 * Math.cos(theta))) / Math.log(0.99);
        }
        // Minecraft pitch grows downward, so the upward elevation is negated.
        return look(Math.toDegrees(Math.atan2(-dx, dz)), -Math.toDegrees(theta));
    }

    /** How far above the point 0.62 below the eye, d away, an arrow at elevation theta passes (speed 3, gravity 0.05, drag 0.99). */
    private static double bowDrop(double theta, double d) {
        // n is the flight time in ticks to cover d horizontally. If 0.01·d reaches 3·cosθ, the
        // arrow never gets there and the log gives NaN.
        double rn = 1 - 0.01 * d / (3 * Math.cos(theta)), n = Math.log(rn) / Math.log(0.99);
        // The drop under gravity 0.05 with drag 0.99 over n ticks is subtracted from the straight
        // rise d·tanθ. Adding 0.62 measures the result from the target point, so a positive value
        // means the arrow passes above it.
        return d * Math.tan(theta) - 0.05 * (n - (1 - rn) / 0.01) / 0.01 + 0.62;
    }
}
