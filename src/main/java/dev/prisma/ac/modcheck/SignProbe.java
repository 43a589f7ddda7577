package dev.prisma.ac.modcheck;

import com.github.retrooper.packetevents.protocol.nbt.NBTByte;
import com.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import com.github.retrooper.packetevents.protocol.nbt.NBTList;
import com.github.retrooper.packetevents.protocol.nbt.NBTString;
import com.github.retrooper.packetevents.protocol.nbt.NBTType;

import dev.prisma.ac.gui.Lang;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Sonda mod-check via cartello. Distribuisce fino a {@link #MAX_KEYS} chiavi
 * nelle prime 3 righe del cartello: ciascuna riga fonde 1-3 chiavi separate da
 * {@link #SEPARATOR}. La quarta riga è di controllo ({@link #CONTROL_KEY}).
 * Le chiavi tradotte dal client vengono riportate come mod rilevate (o avvisi),
 * purché la riga di controllo risulti tradotta; altrimenti la lettura è
 * inconcludente.
 */
public final class SignProbe {

    /** Chiave della riga di controllo: deve risultare tradotta. */
    public static final String CONTROL_KEY = "key.jump";
    /** Prefisso del token di fallback: se compare, la chiave non è stata tradotta. */
    public static final String TOKEN_PREFIX = "prisma-";
    /** Prefisso per le chiavi da inviare come componente keybind. */
    public static final String KEYBIND_PREFIX = "keybind:";
    /** Prefisso per le chiavi "solo avviso": nel report finiscono in
     *  notices invece che in detected. */
    public static final String NOTICE_PREFIX = "notice:";
    /** Nome legacy dello stesso prefisso. */
    public static final String OLD_NOTICE_PREFIX = "avviso:";
    /** Numero massimo di chiavi per cartello. */
    public static final int MAX_KEYS = 9;

    public static final class Key {
        public final String client;
        public final String key;
        public final boolean keybind;   // componente keybind invece di translate
        public final boolean notice;    // mod nella lista avvisi: report in notices

        public Key(String client, String key) { this(client, key, false); }

        public Key(String client, String key, boolean keybind) { this(client, key, keybind, false); }

        public Key(String client, String key, boolean keybind, boolean notice) {
            this.client = client; this.key = key; this.keybind = keybind; this.notice = notice;
        }

        /** Legge la riga "nome=chiave"; accetta il prefisso "keybind:" per
         *  chiavi da inviare come keybind (forma "nome=keybind:chiave") e il
         *  prefisso "notice:" (o "avviso:") per chiavi che vanno segnalate come
         *  avviso e non come mod rilevata. Chiave vuota o oltre 200 caratteri => null. */
        public static Key parse(String line) {
            if (line == null) return null;
            int eq = line.indexOf('=');
            // With no '=', or '=' at position 0, the whole trimmed line becomes the key and the
            // client is "?".
            String client = eq > 0 ? line.substring(0, eq).trim() : "?";
            String key = (eq > 0 ? line.substring(eq + 1) : line).trim();
            // Prefix matches ignore case, and notice is stripped before keybind, so
            // "x=notice:keybind:k" sets both flags. The reverse order leaves "notice:" inside the
            // key.
            boolean notice = key.regionMatches(true, 0, NOTICE_PREFIX, 0, NOTICE_PREFIX.length());
            if (!notice && key.regionMatches(true, 0, OLD_NOTICE_PREFIX, 0, OLD_NOTICE_PREFIX.length()))
                { notice = true; key = key.substring(OLD_NOTICE_PREFIX.length()).trim(); }
            else if (notice) key = key.substring(NOTICE_PREFIX.length()).trim();
            boolean keybind = key.regionMatches(true, 0, KEYBIND_PREFIX, 0, KEYBIND_PREFIX.length());
            if (keybind) key = key.substring(KEYBIND_PREFIX.length()).trim();
            // The length limit applies after the prefixes are removed.
            if (key.isEmpty() || key.length() > 200) return null;
            return new Key(client.isEmpty() ? "?" : client, key, keybind, notice);
        }
    }

    /** Esito valutazione di una lettura del cartello. */
    public static final class Result {
        public final List<String> detected = new ArrayList<>();
        /** Mod da segnalare solo come avviso. */
        public final List<String> notices = new ArrayList<>();
        /** Lettura inconcludente. */
        public boolean blocked;
        /** Tutte le righe vuote. */
        public boolean empty;
        /** Righe con JSON grezzo invece del testo risolto. */
        public boolean formatError;
        /** Righe senza la firma per-sessione (nonce): inconcludente. */
        public boolean incoherent;
    }

    private final Key[] keys;
    private final String fallback;
    private final String nonce; // firma per-sessione; null = senza firma

    /** Senza firma. */
    public SignProbe(List<Key> keys, String fallback) { this(keys, fallback, null); }

    /** @param nonce token per-sessione aggiunto come componente extra a ogni
     *  riga; null = senza firma. */
    public SignProbe(List<Key> keys, String fallback, String nonce) {
        // evaluate and the layout assume 1 to MAX_KEYS keys, so an empty or oversized list is
        // rejected here.
        if (keys.isEmpty() || keys.size() > MAX_KEYS)
            throw new IllegalArgumentException(
                    Lang.t("da 1 a ", "from 1 to ") + MAX_KEYS
                    + Lang.t(" chiavi per cartello", " keys per sign"));
        this.keys = keys.toArray(new Key[0]);
        this.fallback = fallback;
        this.nonce = nonce;
    }

    public String getFallback() { return fallback; }

    public String clientNames() {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (Key k : keys) names.add(k.client);
        return String.join(", ", names);
    }

    // ---- layout righe placeholder ----

    /** Chiavi ripartite su 3 righe, massimo 3 per riga. */
    private static final int PER_LINE = 3;
    public static final String SEPARATOR = "\u2016";

    /** Intervallo [da, a) delle chiavi della riga line. */
    private int[] lineRange(int line) {
        int per = Math.max(1, Math.min(PER_LINE, (keys.length + 2) / 3));
        int from = Math.min(keys.length, line * per);
        int to = Math.min(keys.length, from + per);
        return new int[] { from, to };
    }

    /** Formato di una riga con count componenti: "%s‖%s‖%s". */
    private static String format(int count) {
        StringBuilder sb = new StringBuilder("%s");
        for (int i = 1; i < count; i++) sb.append(SEPARATOR).append("%s");
        return sb.toString();
    }

    /** Argomento JSON di una chiave: translate+fallback, o keybind. */
    private String jsonArg(Key key) {
        return key.keybind
                ? "{\"keybind\":" + quote(key.key) + "}"
                : "{\"translate\":" + quote(key.key) + ",\"fallback\":" + quote(fallback) + "}";
    }

    /** 4 righe JSON: 3 placeholder (0-3 chiavi ciascuna) + controllo, con la firma se presente. */
    public String[] jsonLines() {
        String[] s = new String[4];
        for (int line = 0; line < 3; line++) {
            int[] r = lineRange(line);
            if (r[0] >= r[1]) { s[line] = "{\"text\":\"\"}"; continue; }
            StringBuilder with = new StringBuilder();
            for (int k = r[0]; k < r[1]; k++)
                with.append(k > r[0] ? "," : "").append(jsonArg(keys[k]));
            // The format string is sent as the translate key, so each %s is filled by one resolved
            // argument, joined by SEPARATOR.
            s[line] = "{\"translate\":" + quote(format(r[1] - r[0]))
                    + ",\"with\":[" + with + "]}";
        }
        s[3] = "{\"translate\":" + quote(CONTROL_KEY)
                + ",\"fallback\":" + quote(fallback) + "}";
        // Each line is a single JSON object ending in '}'. Dropping that last character lets
        // "extra" be spliced in as a sibling field.
        if (nonce != null) for (int i = 0; i < 4; i++)
            s[i] = s[i].substring(0, s[i].length() - 1)
                    + ",\"extra\":[{\"text\":" + quote(nonce) + "}]}";
        return s;
    }

    /** CompoundTag del cartello: con componentsAsNbt le righe sono componenti
     *  NBT annidati, altrimenti stringhe JSON; la retro resta vuota. */
    public NBTCompound nbt(boolean componentsAsNbt) {
        NBTCompound front = new NBTCompound();
        if (componentsAsNbt) {
            NBTList<NBTCompound> messages = NBTList.createCompoundList();
            for (int line = 0; line < 3; line++) {
                int[] r = lineRange(line);
                messages.addTag(r[0] >= r[1] ? text("") : nested(r[0], r[1]));
            }
            NBTCompound control = new NBTCompound();
            control.setTag("translate", new NBTString(CONTROL_KEY));
            control.setTag("fallback", new NBTString(fallback));
            messages.addTag(control);
            if (nonce != null) for (NBTCompound line : messages.getTags()) {
                NBTList<NBTCompound> extra = NBTList.createCompoundList();
                extra.addTag(text(nonce));
                line.setTag("extra", extra);
            }
            front.setTag("messages", messages);
        } else {
            NBTList<NBTString> messages = NBTList.createStringList();
            for (String line : jsonLines()) messages.addTag(new NBTString(line));
            front.setTag("messages", messages);
        }
        front.setTag("color", new NBTString("black"));
        front.setTag("has_glowing_text", new NBTByte((byte) 0));

        NBTCompound back = new NBTCompound();
        NBTList<NBTString> empty = NBTList.createStringList();
        // The back side shows nothing: empty strings in NBT mode, empty text JSON otherwise.
        for (int i = 0; i < 4; i++) empty.addTag(new NBTString(componentsAsNbt ? "" : "{\"text\":\"\"}"));
        back.setTag("messages", empty);
        back.setTag("color", new NBTString("black"));
        back.setTag("has_glowing_text", new NBTByte((byte) 0));

        NBTCompound root = new NBTCompound();
        root.setTag("front_text", front);
        root.setTag("back_text", back);
        root.setTag("is_waxed", new NBTByte((byte) 0));
        return root;
    }

    /** Le chiavi [from, to) di una riga come componente NBT. */
    private NBTCompound nested(int from, int to) {
        NBTList<?> with = new NBTList<>(NBTType.COMPOUND);
        for (int k = from; k < to; k++) {
            NBTCompound inner = new NBTCompound();
            if (keys[k].keybind) inner.setTag("keybind", new NBTString(keys[k].key));
            else {
                inner.setTag("translate", new NBTString(keys[k].key));
                inner.setTag("fallback", new NBTString(fallback));
            }
            //noinspection unchecked
            ((NBTList<NBTCompound>) with).addTag(inner);
        }
        NBTCompound outer = new NBTCompound();
        outer.setTag("translate", new NBTString(format(to - from)));
        outer.setTag("with", with);
        return outer;
    }

    private static NBTCompound text(String value) {
        NBTCompound c = new NBTCompound();
        c.setTag("text", new NBTString(value));
        return c;
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    // ---- valutazione ----

    public Result evaluate(String[] lines) {
        Result r = new Result();
        String[] l = new String[4];
        boolean allEmpty = true;
        for (int i = 0; i < 4; i++) {
            // A null array, a short array or null entries count as empty lines, so indexing below
            // always sees 4 strings.
            l[i] = lines != null && i < lines.length && lines[i] != null ? lines[i] : "";
            allEmpty &= l[i].isEmpty();
        }
        // An early return leaves the other flags false and both lists empty.
        if (allEmpty) { r.empty = true; return r; }

        // Raw JSON is tested before the nonce check, so a format error takes precedence over
        // incoherent.
        for (String line : l) if (looksLikeRawJson(line)) { r.formatError = true; return r; }

        // Firma: ogni riga deve terminare col nonce della sessione, altrimenti
        // la lettura è inconcludente.
        if (nonce != null) for (int i = 0; i < 4; i++) {
            if (!l[i].endsWith(nonce)) { r.incoherent = true; return r; }
            // The nonce is removed so that later comparisons see only the rendered text.
            l[i] = l[i].substring(0, l[i].length() - nonce.length());
        }

        String control = l[3];
        // The control counts as translated only if it is non-empty, differs from the raw key and
        // lacks the fallback token. Otherwise every translated key below is downgraded to blocked.
        boolean controlOk = !control.isEmpty()
                && !control.equals(CONTROL_KEY)
                && !control.contains(TOKEN_PREFIX);
        if (!controlOk) r.blocked = true;

        for (int line = 0; line < 3; line++) {
            int[] rng = lineRange(line);
            int count = rng[1] - rng[0];
            if (count <= 0) continue;
            // A single-key line is not split, so a SEPARATOR produced by its own translation
            // cannot change the part count. The limit -1 keeps trailing empty parts, so a missing
            // last argument still counts.
            String[] parts = count == 1 ? new String[] { l[line] }
                    : l[line].split(SEPARATOR, -1);
            if (parts.length != count) { r.blocked = true; continue; } // numero di parti errato
            for (int k = 0; k < count; k++)
                judge(keys[rng[0] + k], parts[k], controlOk, r);
        }
        return r;
    }

    private static void judge(Key key, String line, boolean controlOk, Result r) {
        if (key.keybind) {
            // A keybind the client does not recognise comes back as its own name, which means no
            // mod is present.
            if (line.equals(key.key)) return; // keybind non riconosciuto dal client
            // Vuoto, %s o token di fallback: inconcludente; altro testo: mod solo
            // con controllo affidabile.
            if (line.isEmpty() || line.equals("%s") || line.contains(TOKEN_PREFIX)) {
                r.blocked = true;
                return;
            }
            if (controlOk)
                (key.notice ? r.notices : r.detected).add(
                        key.client + " (tasto \"" + shorten(line) + "\")");
            else r.blocked = true;
            return;
        }
        // The fallback token means the client had no translation for the key, so this key is not
        // reported.
        if (line.contains(TOKEN_PREFIX)) return; // fallback: chiave non tradotta
        if (line.isEmpty() || line.equals(key.key) || line.equals("%s")) {
            r.blocked = true; // vuota o chiave originale: inconcludente
            return;
        }
        if (controlOk)
            (key.notice ? r.notices : r.detected).add(key.client + " (\"" + shorten(line) + "\")");
        else r.blocked = true;
    }

    private static boolean looksLikeRawJson(String line) {
        String t = line.trim();
        return t.startsWith("{") && (t.contains("\"translate\"") || t.contains("\"keybind\"") || t.contains("\"text\""));
    }

    private static String shorten(String s) {
        // Section signs become '&' so formatting codes in client text stay visible in the report.
        // Text longer than 40 characters is cut to 40 plus "...".
        String clean = s.replace('\u00A7', '&');
        return clean.length() > 40 ? clean.substring(0, 40) + "..." : clean;
    }
}
