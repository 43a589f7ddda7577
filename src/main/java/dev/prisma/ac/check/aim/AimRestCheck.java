package dev.prisma.ac.check.aim;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.SensitivityResolver;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;

import java.util.function.Consumer;

/**
 * Works only with a locked sensitivity. Each tick's turn is counted in whole quanta, and a window
 * with many one-count steps but no run of three equal steps raises the buffer.
 */
public final class AimRestCheck extends Check {

    // hook per i test: riceve {serie di tre, passi da un conteggio, tick} di ogni finestra
    public static volatile Consumer<int[]> testWindows;

    // a sens bloccata ogni passo di tick è un numero intero di quanti su yaw e pitch:
    // qui si contano le serie di tre passi identici e i passi da un solo conteggio.
    private boolean have;
    private float lastYaw;
    private float lastPitch;
    private long prevStep = Long.MIN_VALUE; // i passi sono dx << 20 ^ dy: MIN_VALUE non può essere un passo
    private int run; // tick consecutivi con lo stesso passo
    private int ticks; // passi di tick nella finestra
    private int runs; // serie di tre passi uguali
    private int nudges; // passi da un solo conteggio
    private static final long BIG = 2000; // oltre è un salto: la serie riparte
    private static final long RESET_MS = 30_000;

    public AimRestCheck(PlayerData data) {
        super(data, "Aim", "rest");
    }

    @Override
    public void onPacketSignal(PacketSignal signal) {
        if (signal.getType() == PacketSignal.Type.TICK_END) endTick();
    }

    private void endTick() {
        float yaw = data.getRotation().getX();
        float pitch = data.getRotation().getY();
        SensitivityResolver sens = data.getSensitivity();
        // A non-judgeable tick drops the baseline and the current run. The window totals survive
        // short breaks and are cleared only after resetMs out of combat.
        if (!judgeable(sens)) {
            have = false;
            prevStep = Long.MIN_VALUE;
            run = 0;
            // fuori dal combattimento da resetMs la finestra si butta
            if (!data.isInCombat((long) setting("resetMs", RESET_MS))) {
                ticks = 0;
                runs = 0;
                nudges = 0;
            }
            return;
        }
        // The first judgeable tick only sets the baseline, so no step comes from a stale angle.
        if (!have) {
            have = true;
            lastYaw = yaw;
            lastPitch = pitch;
            return;
        }
        // passo del tick in conteggi del quanto
        double q = sens.getQuantum();
        // Only yaw is wrapped, because pitch stays within ±90 and never crosses the seam.
        long dx = Math.round(MathUtil.wrapDegrees(yaw - lastYaw) / q);
        long dy = Math.round((pitch - lastPitch) / q);
        lastYaw = yaw;
        lastPitch = pitch;
        // The 2000-count cap keeps dy inside the 20-bit field of the step key.
        if (Math.abs(dx) > BIG || Math.abs(dy) > BIG) { // salto troppo grande: la serie riparte
            prevStep = Long.MIN_VALUE;
            run = 0;
            return;
        }
        // dy is masked to 20 bits so its sign cannot flip dx's bits. For example, dx=0, dy=-1
        // gives 0xFFFFF, while dx=1, dy=-1 gives 0x1FFFFF.
        long step = (dx << 20) ^ (dy & 0xFFFFFL);
        run = step == prevStep ? run + 1 : 1;
        prevStep = step;
        // A run is counted once, when it reaches three. A run of seven equal steps still adds one.
        if (run == 3) runs++;
        // spostamento di un solo conteggio su un asse
        if (Math.abs(dx) + Math.abs(dy) == 1) nudges++;
        ticks++;
        // Only judged ticks fill the window, so breaks stretch it in time.
        if (ticks >= (int) setting("windowTicks", 400)) judge();
    }

    // solo con sens bloccata, in combattimento e senza rotazioni imposte o cinematiche
    private boolean judgeable(SensitivityResolver sens) {
        return isEnabled() && sens.isLocked() && !sens.isUnquantized() && !(sens.getQuantum() <= 0)
            && !data.isPacketTickClient() && data.getUuid().getMostSignificantBits() != 0L // esclusi i client a tick per pacchetto e gli UUID con i bit alti a zero
            && !data.viewTurnedByServer() && !data.isInVehicle() && !data.isGliding() && !data.isSpectator()
            && !data.getCinematic().isCinematic()
            && data.isInCombat((long) setting("combatWindow", 3000));
    }

    private void judge() {
        // The counters are copied and cleared before the tap and the verdict, so the next window
        // starts empty.
        int t = ticks;
        int r = runs;
        int one = nudges;
        ticks = 0;
        runs = 0;
        nudges = 0;
        Consumer<int[]> tap = testWindows;
        if (tap != null) tap.accept(new int[] {r, one, t});
        data.debug("&7rest " + r + " runs of 3, " + one + " one-count steps in " + t + " ticks");
        // nessuna serie di tre passi uguali ma tanti passi da un conteggio
        boolean bare = r == 0 && one >= (int) setting("minNudges", 40);
        if (bare) {
            increaseBuffer(1, setting("maxBuffer", 1),
                Lang.t("mai tre passi uguali di fila in ", "never three identical steps in a row in ") + t
                    + Lang.t(" tick, ", " ticks, ") + one + Lang.t(" passi da un conteggio", " one-count steps"));
        } else {
            decreaseBuffer(setting("decay", 1));
        }
    }

}
