package dev.prisma.ac.log;

import dev.prisma.ac.gui.Lang;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;

/**
 * The read-only tool for tuning checks: it looks at verdicts and flags and
 * says what to do. It touches nothing: the advice is given, the values stay yours.
 *
 * <p>The advice rests on the precision of the voted verdicts, not on how many
 * flags a check raises.
 */
public final class Tuning {

    /** Below this precision is too many false positives: the threshold is a problem. */
    public static final double LOW = 0.60;

    /** Below this, but not a disaster: worth looking, raising a bit. */
    public static final double OK = 0.85;

    /** From here up, with nothing wrong: if it can punish, it was born to do so. */
    public static final double RELIABLE = 0.95;

    /**
     * ALZA is below LOW, GUARDA is from LOW up to OK, AFFIDABILE suggests punishment, and
     * POCHI_VOTI means too few votes.
     */
    public enum Level { ALZA, GUARDA, AFFIDABILE, POCHI_VOTI }

    /**
     * One piece of advice: the text and, when there is one, the key to change with its
     * current and suggested value. The tool applies nothing by itself.
     */
    public record Advice(String check, Level level, double precision, int right, int wrong,
                         String text, String key, Double from, Double to) {}

    private Tuning() {}

    /**
     * Advice for every check with precision data. {@code current} gives a check's current
     * value for a key, or null when it has none.
     */
    public static List<Advice> advise(FlagStats stats, BiFunction<String, String, Double> current, int minVotes) {
        List<Advice> out = new ArrayList<>();
        for (FlagStats.Precision p : stats.precision()) {
            Advice a = advise(p, stats.signals(p.check()), current, minVotes);
            if (a != null) out.add(a);
        }
        return out;
    }

    /** Pure core of the advice for a single check. */
    public static Advice advise(FlagStats.Precision p, List<FlagStats.Precision> signals,
                                BiFunction<String, String, Double> current, int minVotes) {
        String check = p.check();
        double precision = p.value();
        String head = percent(precision) + " (" + p.right()
                + Lang.t(" giusti, ", " correct, ")
                + p.wrong() + Lang.t(" falsi)", " false)");

        // The vote count is checked first, so a check with few votes gets only this note whatever
        // its precision.
        if (p.votes() < minVotes) {
            return new Advice(check, Level.POCHI_VOTI, precision, p.right(), p.wrong(),
                    head + Lang.t(": servono almeno ", ": needs at least ")
                            + minVotes + Lang.t(" voti per un consiglio", " votes for advice"), null, null, null);
        }

        // A NaN precision fails this comparison and the RELIABLE one, so it gets no advice.
        if (precision < OK) {
            // The lower the precision, the larger the raise.
            double factor = precision < LOW ? 1.50 : 1.25;
            // The check's current maxBuffer, if it has one.
            Double buffer = current.apply(check, "maxBuffer");
            StringBuilder text = new StringBuilder(head).append(": ");
            Double to = null;
            String key = null;
            // A missing or non-positive buffer gets generic text, and key and target stay null.
            if (buffer != null && buffer > 0) {
                key = "maxBuffer";
                // Rounded up after scaling: 3 * 1.25 = 3.75 becomes 4, and 8 * 1.25 = 10 stays 10.
                to = nice(buffer * factor);
                text.append(precision < LOW
                                ? Lang.t("troppi falsi, alza ", "too many false flags, raise ")
                                : Lang.t("un po' di falsi, alza ", "some false flags, raise "))
                        .append(Lang.t("maxBuffer da ", "maxBuffer from ")).append(fmt(buffer))
                        .append(Lang.t(" a ", " to ")).append(fmt(to));
            } else {
                text.append(precision < LOW
                        ? Lang.t("troppi falsi: alza le sue soglie", "too many false flags: raise its thresholds")
                        : Lang.t("un po' di falsi: alza un po' le sue soglie", "some false flags: raise its thresholds a little"))
                        .append(Lang.t(" (o abbassa il suo livello nel menu)", " (or lower its level in the menu)"));
            }
            // If one signal carries most of the false flags, point at it first.
            FlagStats.Precision worst = signals.isEmpty() ? null : signals.get(0); // the first signal is taken as the worst
            // The "-" signal is never pointed at; with 5 false flags the worst signal needs at
            // least 3.
            if (worst != null && !"-".equals(worst.signal()) && worst.wrong() >= 2
                    && worst.wrong() * 2 > p.wrong()) { // more than half of the false originate there
                text.append(Lang.t("; il segnale ", "; the signal ")).append(worst.signal()).append(Lang.t(" fa ", " causes "))
                        .append(worst.wrong()).append(Lang.t(" dei ", " of the "))
                        .append(p.wrong()).append(Lang.t(" falsi: guardalo per primo", " false flags: look at it first"));
            }
            return new Advice(check, precision < LOW ? Level.ALZA : Level.GUARDA, precision,
                    p.right(), p.wrong(), text.toString(), key, buffer, to);
        }

        // With minVotes 10, this needs 20 votes and no false flags.
        if (precision >= RELIABLE && p.wrong() == 0 && p.votes() >= 2 * minVotes) {
            // Only with no false flags and at least twice the minimum votes.
            Double punishable = current.apply(check, "punishable");
            // Below 0.5 counts as not punishing; a missing value or one already on gives no
            // advice.
            if (punishable != null && punishable < 0.5) {
                return new Advice(check, Level.AFFIDABILE, precision, p.right(), p.wrong(),
                        head + Lang.t(": affidabile, se vuoi puo' punire (punishable 1)", ": reliable, it can punish if you want (punishable 1)"),
                        "punishable", punishable, 1.0);
            }
        }
        return null; // nothing to say
    }

    /** A round buffer value to suggest: whole numbers from 10 up, half points below. */
    static double nice(double value) {
        // Always rounds up, so a suggestion is never below the scaled value: 10.2 becomes 11.
        if (value >= 10) return Math.ceil(value);
        return Math.ceil(value * 2) / 2.0; // the half points: 3.2 becomes 3.5
    }

    public static String percent(double p) {
        // NaN means no voted verdicts and prints "-"; 0.855 prints "86%".
        return Double.isNaN(p) ? "-" : Math.round(p * 100) + "%";
    }

    public static String fmt(double v) {
        // Two decimals with trailing zeros removed: 3.5 gives "3.5", and 6.0 gives "6".
        return v == Math.rint(v) ? String.valueOf((long) v)
                : String.format(Locale.ROOT, "%.2f", v).replaceAll("0+$", "");
    }
}
