package dev.prisma.ac.staff;

import dev.prisma.ac.log.ToolText;
import dev.prisma.ac.util.Durations;
import net.md_5.bungee.api.ChatColor;
import org.bukkit.command.CommandSender;

import java.util.ArrayList;
import java.util.List;

/**
 * Testi per lo staff: colori con '&', messaggi, numeri, durate e date. Le durate scritte e la
 * loro forma breve sono quelle di {@link Durations}; numeri e durate leggibili quelli di
 * {@link ToolText}, cosi' comandi e menu scrivono allo stesso modo.
 */
public final class Text {

    private static final String CODES = "0123456789abcdefklmnorABCDEFKLMNOR";

    private Text() {
    }

    /** '&' colour codes become '§' ones. */
    public static String color(String text) {
        return text == null ? "" : ChatColor.translateAlternateColorCodes('&', text);
    }

    public static void send(CommandSender sender, String message) {
        sender.sendMessage(color(message));
    }

    /** Come send, col prefisso [Prisma]. */
    public static void prefixed(CommandSender sender, String message) {
        send(sender, ToolText.PREFIX + message);
    }

    /** Numero compatto: 5.0 -> "5", 0.35 -> "0.35". */
    public static String number(double value) {
        // ToolText.number cannot scale NaN or infinity.
        return Double.isFinite(value) ? ToolText.number(value) : String.valueOf(value);
    }

    /** Durata leggibile nella lingua del menu; 0 = permanente. */
    public static String formatDuration(long ms) {
        return ToolText.duration(ms);
    }

    public static String formatDate(long epochMs) {
        return Durations.date(epochMs);
    }

    /** Millisecondi, 0 = permanente, negativo = illeggibile (vedi Durations.parse). */
    public static long parseDuration(String text) {
        return Durations.parse(text);
    }

    /** "7d", "1d12h", "perm": la forma che capiscono anche i comandi di ban esterni. */
    public static String shortDuration(long ms) {
        return Durations.shortForm(ms);
    }

    /**
     * Manda a capo a parole entro width caratteri visibili (i codici colore non contano); ogni
     * riga comincia con colour e riprende i colori rimasti attivi dalla riga prima.
     */
    public static List<String> wrap(String text, int width, String colour) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        int visible = 0;
        for (String word : (text == null ? "" : text.trim()).split("\\s+")) {
            int length = visibleLength(word);
            if (visible > 0 && visible + 1 + length > width) {
                lines.add(colour + line);
                // The next line starts with the colour and formats still active at the break; the
                // line itself began with those of the break before, so it alone tells them.
                line = new StringBuilder(activeCodes(line));
                visible = 0;
            }
            if (visible > 0) {
                line.append(' ');
                visible++;
            }
            line.append(word);
            visible += length;
        }
        // A blank text still gives one (empty) line, so blank lines keep their place.
        lines.add(colour + line);
        return lines;
    }

    private static int visibleLength(String word) {
        int n = 0;
        for (int i = 0; i < word.length(); i++) {
            if (word.charAt(i) == '&' && i + 1 < word.length() && CODES.indexOf(word.charAt(i + 1)) >= 0) i++;
            else n++;
        }
        return n;
    }

    /** The last colour code and the formats after it, as '&' codes. */
    private static String activeCodes(CharSequence text) {
        StringBuilder codes = new StringBuilder();
        for (int i = 0; i + 1 < text.length(); i++) {
            if (text.charAt(i) != '&') continue;
            char c = Character.toLowerCase(text.charAt(i + 1));
            if (CODES.indexOf(c) < 0) continue;
            // A colour (or &r) resets the formats; k-o add to it.
            if (c < 'k' || c == 'r') codes.setLength(0);
            if (c != 'r') codes.append('&').append(c);
            i++;
        }
        return codes.toString();
    }
}
