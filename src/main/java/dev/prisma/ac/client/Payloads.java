package dev.prisma.ac.client;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Reads the inbound plugin-channel frames without relying on a protocol library.
 *
 * <ul>
 *   <li>{@code minecraft:register} / {@code unregister} carry a plain channel list
 *       split on {@code \0}.</li>
 *   <li>{@code c:register} carries a version, a phase and a list of length-prefixed
 *       channel names; {@link #commonRegister} parses it.</li>
 * </ul>
 *
 * A malformed register frame yields {@code null} or an empty list.
 */
public final class Payloads {
    /** Stop collecting channels past this, so a flood cannot balloon memory. */
    public static final int MAX_CHANNELS = 128;
    private static final int MAX_NAME = 100;

    /**
     * Static helpers only.
     */
    private Payloads() {}

    public enum Kind { BRAND, REGISTER, UNREGISTER, COMMON_REGISTER, OTHER }

    /** Classifies an inbound channel, old and new names included. */
    public static Kind kind(String channel) {
        if (channel == null) {
            return Kind.OTHER;
        }
        // Locale.ROOT keeps lower-casing stable, so a default locale such as Turkish cannot turn
        // 'I' into a dotless i and miss a match.
        String c = channel.toLowerCase(Locale.ROOT);
        switch (c) {
            case "minecraft:brand":
            case "mc|brand":
                return Kind.BRAND;
            case "minecraft:register":
            case "register":
                return Kind.REGISTER;
            case "minecraft:unregister":
            case "unregister":
                return Kind.UNREGISTER;
            case "c:register":
                return Kind.COMMON_REGISTER;
            default:
                return Kind.OTHER;
        }
    }

    /**
     * Reads a varint-length-prefixed UTF-8 string. If the declared length does not
     * fit the buffer, the whole buffer is decoded and trimmed instead.
     */
    public static String readString(byte[] data) {
        if (data == null) {
            return "";
        }
        int[] at = {0};
        int len = readVarInt(data, at);
        // The fallback decodes the prefix bytes too, so a brand sent without a length prefix still
        // comes back as readable text.
        if (len < 0 || at[0] + len > data.length) {
            // The prefix does not fit: decode the whole buffer as text.
            return new String(data, StandardCharsets.UTF_8).trim();
        }
        return new String(data, at[0], len, StandardCharsets.UTF_8);
    }

    /** {@code 00}-separated channel names; ignores empties and control chars, capped. */
    public static List<String> splitChannels(byte[] data) {
        if (data == null || data.length == 0) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>();
        int start = 0;
        // Going to i == data.length flushes a last name that has no closing 0 byte.
        for (int i = 0; i <= data.length && out.size() < MAX_CHANNELS; i++) {
            if (i == data.length || data[i] == 0) {
                if (i > start) {
                    String name = clean(new String(data, start, i - start, StandardCharsets.UTF_8));
                    if (!name.isEmpty()) {
                        out.add(name);
                    }
                }
                // Consecutive or leading 0 bytes leave start == i at the next separator, so empty
                // slices are never decoded.
                start = i + 1;
            }
        }
        return out;
    }

    /**
     * Parses a {@code c:register} packet: a version varint, a length-prefixed phase
     * (skipped), then a varint count of length-prefixed channel names (each at most
     * 32767 bytes). Returns null on any malformed field or trailing bytes.
     */
    public static List<String> commonRegister(byte[] data) {
        if (data == null) {
            return null;
        }
        int[] at = {0};
        int version = readVarInt(data, at);
        if (version < 0 || version > 1000) {
            return null;
        }
        int phaseLen = readVarInt(data, at);
        if (phaseLen < 0 || phaseLen > 64 || at[0] + phaseLen > data.length) {
            return null;
        }
        at[0] += phaseLen;
        int count = readVarInt(data, at);
        if (count < 0 || count > 4096) {
            return null;
        }
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int len = readVarInt(data, at);
            if (len < 0 || len > 32767 || at[0] + len > data.length) {
                return null;
            }
            // Names past the cap are still stepped over, so the count and trailing-byte checks
            // still cover the whole frame.
            if (out.size() < MAX_CHANNELS) {
                String name = clean(new String(data, at[0], len, StandardCharsets.UTF_8));
                if (!name.isEmpty()) {
                    out.add(name);
                }
            }
            at[0] += len;
        }
        if (at[0] != data.length) {
            // Trailing bytes: the frame is not what it claims to be.
            return null;
        }
        return out;
    }

    /**
     * Reads a little-endian varint of 7-bit groups, where a set high bit means another byte
     * follows, and advances at[0] past every byte it consumed. For example, 0xAC 0x02 gives 0x2C |
     * (0x02 << 7) = 44 + 256 = 300. It returns -1 if the buffer ends mid-value or a fifth byte
     * still asks for more. Five full groups can set the sign bit, so callers treat any negative
     * result as malformed.
     */
    static int readVarInt(byte[] data, int[] at) {
        int value = 0;
        int position = 0;
        while (at[0] < data.length) {
            byte b = data[at[0]++];
            value |= (b & 0x7F) << position;
            if ((b & 0x80) == 0) {
                return value;
            }
            position += 7;
            if (position >= 32) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Strips section signs, '&', control, format and surrogate characters and
     * whitespace, keeping at most 100 characters.
     */
    public static String clean(String raw) {
        if (raw == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(Math.min(raw.length(), MAX_NAME));
        // The cap counts kept characters, not input characters. Surrogates are dropped one by one,
        // so a character outside the BMP vanishes entirely.
        for (int i = 0; i < raw.length() && out.length() < MAX_NAME; i++) {
            char c = raw.charAt(i);
            if (c == '\u00A7' || c == '&' || Character.isISOControl(c)
                    // Format characters such as RIGHT-TO-LEFT OVERRIDE are dropped too.
                    || Character.getType(c) == Character.FORMAT
                    || Character.isSurrogate(c) || Character.isWhitespace(c)) {
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Same neutralizing, for brands: inner whitespace is kept and the result is
     * trimmed, capped at 64 characters.
     */
    public static String cleanBrand(String raw) {
        if (raw == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(Math.min(raw.length(), 64));
        for (int i = 0; i < raw.length() && out.length() < 64; i++) {
            char c = raw.charAt(i);
            if (c == '\u00A7' || c == '&' || Character.isISOControl(c)
                    || Character.getType(c) == Character.FORMAT
                    || Character.isSurrogate(c)) {
                continue;
            }
            out.append(c);
        }
        // Trimming runs after the cap, so the result can be shorter than 64 characters.
        return out.toString().trim();
    }
}
