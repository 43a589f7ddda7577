package dev.prisma.ac.util;

import dev.prisma.ac.gui.Lang;

import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Comandi della console con dentro il nome di un giocatore: il nome entra solo se non puo'
 * cambiare il senso del comando (selettori come @a, spazi, virgolette, caratteri di controllo).
 */
public final class ConsoleCommands {

    /**
     * A Java name, optionally behind the one-character prefix that Floodgate gives Bedrock
     * players ("." or "*"). Nothing else can reach a console line.
     */
    private static final Pattern SAFE = Pattern.compile("[.*]?[A-Za-z0-9_]{1,16}");

    private ConsoleCommands() {
    }

    /** Se il nome si puo' mettere in un comando della console. */
    public static boolean safeName(String name) {
        return name != null && SAFE.matcher(name).matches();
    }

    /**
     * Il modello con %player% sostituito dal nome; {@code null} (e un avviso nel log) quando il
     * nome non e' sicuro. %reason% e %duration% li sostituisce chi chiama.
     */
    public static String withPlayer(String template, String playerName, Logger log, String context) {
        if (!safeName(playerName)) {
            if (log != null) log.warning(Lang.t("[sicurezza] ", "[security] ") + context
                    + Lang.t(": il nome \"", ": the name \"") + printable(playerName)
                    + Lang.t("\" non si puo' mettere in un comando della console: comando non eseguito.",
                            "\" cannot be put in a console command: command not run."));
            return null;
        }
        return template.replace("%player%", playerName);
    }

    /** Il nome reso innocuo per il log: caratteri di controllo e di formato diventano \\uXXXX. */
    public static String printable(String name) {
        if (name == null) return "null";
        StringBuilder out = new StringBuilder();
        // Long names are cut, so a hostile name cannot flood the log.
        for (int i = 0; i < name.length() && i < 64; i++) {
            char c = name.charAt(i);
            int type = Character.getType(c);
            if (Character.isISOControl(c) || type == Character.FORMAT || type == Character.LINE_SEPARATOR
                    || type == Character.PARAGRAPH_SEPARATOR || c == '\u00a7') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        if (name.length() > 64) out.append("...");
        return out.toString();
    }
}
