package dev.prisma.ac.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Durate scritte a mano ("7d", "1d12h", "30m", "perm") e date di scadenza.
 */
public final class Durations {

    private static final long SECOND = 1000L, MINUTE = 60 * SECOND, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    /** One number and its unit; "mo" comes before "m" so months are not read as minutes. */
    private static final Pattern PART = Pattern.compile("(\\d{1,9})(mo|[smhdwy])");

    /** The year is kept, because a ban can expire next year. */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    private Durations() {
    }

    /**
     * Millisecondi della durata: 0 = permanente ("perm"), negativo = illeggibile.
     * Un numero senza unita' sono giorni; le parti si sommano ("1d12h").
     */
    public static long parse(String text) {
        if (text == null) return -1;
        String s = text.trim().toLowerCase(Locale.ROOT);
        if (s.equals("perm")) return 0;
        if (s.isEmpty() || s.length() > 40) return -1;
        try {
            // A bare number means days: "7" is a week.
            if (s.chars().allMatch(Character::isDigit)) return Math.multiplyExact(Long.parseLong(s), DAY);
            Matcher m = PART.matcher(s);
            long total = 0;
            int end = 0;
            // Every character must belong to a part, so reason ids such as "bot" never parse.
            while (m.lookingAt()) {
                long unit = switch (m.group(2)) {
                    case "s" -> SECOND;
                    case "m" -> MINUTE;
                    case "h" -> HOUR;
                    case "d" -> DAY;
                    case "w" -> 7 * DAY;
                    case "mo" -> 30 * DAY;
                    default -> 365 * DAY;
                };
                total = Math.addExact(total, Math.multiplyExact(Long.parseLong(m.group(1)), unit));
                end = m.end();
                m.region(end, s.length());
            }
            return end == s.length() ? total : -1;
        } catch (ArithmeticException | NumberFormatException tooLong) {
            return -1;
        }
    }

    /**
     * Forma breve rileggibile da {@link #parse}: "perm", "7d", "1d12h", "30m".
     */
    public static String shortForm(long ms) {
        if (ms <= 0) return "perm";
        StringBuilder out = new StringBuilder();
        // Days are the largest unit, so 30 days stay "30d" instead of "1mo".
        long[] units = {DAY, HOUR, MINUTE, SECOND};
        String[] names = {"d", "h", "m", "s"};
        long left = ms;
        for (int i = 0; i < units.length; i++) {
            if (left >= units[i]) {
                out.append(left / units[i]).append(names[i]);
                left %= units[i];
            }
        }
        // Under a second there is nothing to write; parse never gives such values.
        return out.length() == 0 ? "1s" : out.toString();
    }

    /** La data (fuso del server), ad esempio per %expires% nella schermata di ban. */
    public static String date(long epochMs) {
        return Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()).format(DATE);
    }
}
