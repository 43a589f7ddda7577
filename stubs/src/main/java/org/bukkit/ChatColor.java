// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit;

/** Legacy colour and format codes: the section sign followed by one code character. */
public enum ChatColor {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'), GOLD('6'),
    GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'),
    WHITE('f'), MAGIC('k', true), BOLD('l', true), STRIKETHROUGH('m', true), UNDERLINE('n', true),
    ITALIC('o', true), RESET('r');

    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

    private final char code;
    private final boolean format;

    ChatColor(char code) { this(code, false); }
    ChatColor(char code, boolean format) { this.code = code; this.format = format; }

    private static ChatColor byChar(char c) {
        char l = Character.toLowerCase(c);
        for (ChatColor cc : values()) if (cc.code == l) return cc;
        return null;
    }

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] b = text.toCharArray();
        for (int i = 0; i < b.length - 1; i++) {
            if (b[i] == altColorChar && CODES.indexOf(b[i + 1]) > -1) {
                b[i] = COLOR_CHAR;
                b[i + 1] = Character.toLowerCase(b[i + 1]);
            }
        }
        return new String(b);
    }

    public static String stripColor(String input) {
        return input == null ? null : input.replaceAll("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]", "");
    }

    /** The colour and formats in effect at the end of the text, as codes. */
    public static String getLastColors(String input) {
        StringBuilder result = new StringBuilder();
        // Hex colour sequences that start with code x are skipped here, because no constant has
        // code x. Bukkit's own method returns the whole hex colour instead.
        for (int i = input.length() - 2; i >= 0; i--) {
            if (input.charAt(i) != COLOR_CHAR) continue;
            ChatColor c = byChar(input.charAt(i + 1));
            if (c == null) continue;
            result.insert(0, c);
            if (!c.format) break;
        }
        return result.toString();
    }

    @Override public String toString() { return new String(new char[] {COLOR_CHAR, code}); }
}
