package dev.prisma.ac.client;

import dev.prisma.ac.gui.Lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Turns what the channel listener observed into editable findings.
 *
 * Brands and channels are matched as case-insensitive regexes that may match
 * anywhere in the value. Every pattern is compiled at load, and one that does not
 * compile is recorded in {@link #getErrors()} instead of breaking the whole set.
 */
public final class SpoofRules {
    public enum Strength {
        /** A strong finding. */
        FORTE,
        /** A fact worth noting and reviewing, but easy to have an innocent reason for. */
        MEDIA,
        /** A weak finding, only reported in strict mode. */
        DEBOLE
    }

    /** One observation, with which rule produced it and how much it is worth. */
    public static final class Finding {
        public final String rule;
        public final Strength strength;
        public final String text;

        public Finding(String rule, Strength strength, String text) {
            this.rule = rule;
            this.strength = strength;
            this.text = text;
        }

        /**
         * For example: "noBrand (media): no brand declared ...".
         */
        @Override
        public String toString() {
            return rule + " (" + strength.name().toLowerCase(Locale.ROOT) + "): " + text;
        }
    }

    /**
     * What the modcheck reported: the signals that are not registered channels.
     * Kept apart from the channels; {@link #evaluateModcheck} cross-checks them.
     */
    public static final class ModcheckView {
        public final String found;
        public final String protection;
        public final boolean blocked;
        public final boolean recycled;

        public ModcheckView(String found, String protection, boolean blocked, boolean recycled) {
            this.found = found;
            this.protection = protection;
            this.blocked = blocked;
            this.recycled = recycled;
        }

        public boolean anything() {
            return found != null || protection != null || blocked || recycled;
        }

        /** The reported signals, joined for use inside a finding's sentence. */
        public String describe() {
            List<String> parts = new ArrayList<>(3);
            if (found != null) {
                parts.add(found);
            }
            if (protection != null) {
                parts.add(Lang.t("protezione ", "protection ") + protection);
            }
            if (blocked) {
                parts.add(Lang.t("traduzioni bloccate", "translations blocked"));
            }
            if (recycled) {
                parts.add(Lang.t("risposta riciclata", "recycled response"));
            }
            return String.join(", ", parts);
        }
    }

    /** What the evaluation needs to know about the session besides its own buffers. */
    public static final class Context {
        /** True for sessions with a Bedrock-style UUID. */
        public boolean bedrockUuid;
        /** Whether Floodgate knows the player; null when unknown. */
        public Boolean floodgate;
    }

    /**
     * Keys read under the "rules" section. A rule absent from it stays on.
     */
    public static final String[] RULES = {
        "vanillaWithChannels", "modcheckMismatch", "knownCheat", "fakeBedrock",
        "noBrand", "notAllowed", "loaderWithoutChannels", "changedMidGame"
    };

    private boolean strict;
    private final Set<String> off = new HashSet<>();
    /**
     * Anchored on both ends, so by default only a brand exactly "vanilla", in any case, is
     * vanilla.
     */
    private List<Pattern> vanilla = list("^vanilla$");
    /**
     * Empty means no allow-list, and the notAllowed rule never fires.
     */
    private List<Pattern> allowed = Collections.emptyList();
    private List<Pattern> deniedBrands = Collections.emptyList();
    private List<Pattern> deniedChannels = Collections.emptyList();
    // BungeeCord channels are not counted as mods by default.
    private List<Pattern> ignored = list("^bungeecord:main$", "^bungeecord$");
    /** Brand regex -> channel regex: a loader brand and the channels it is expected to register. */
    private List<Pattern[]> loaders = new ArrayList<>();
    /** Patterns that did not compile, so a typo is not a silent switch-off. */
    private final List<String> errors = new ArrayList<>();

    public SpoofRules() {
        // A Fabric brand is expected to register fabric:* or c:* channels.
        loaders.add(new Pattern[] {compile("^fabric"), compile("^(fabric|c):")});
    }

    /**
     * A null section gives the defaults: strict off and every rule on. vanillaBrands,
     * ignoredChannels and loaderChannels keep their defaults unless the key holds a list. A
     * missing allowed or denied list reads as empty.
     */
    public static SpoofRules from(org.bukkit.configuration.ConfigurationSection section) {
        SpoofRules r = new SpoofRules();
        if (section == null) {
            return r;
        }
        r.strict = section.getBoolean("strict", false);
        ConfigurationSection rules = section.getConfigurationSection("rules");
        for (String rule : RULES) {
            if (rules != null && !rules.getBoolean(rule, true)) {
                r.off.add(rule);
            }
        }
        if (section.isList("vanillaBrands")) {
            r.vanilla = r.patterns(section.getStringList("vanillaBrands"));
        }
        r.allowed = r.patterns(section.getStringList("allowedBrands"));
        r.deniedBrands = r.patterns(section.getStringList("deniedBrands"));
        r.deniedChannels = r.patterns(section.getStringList("deniedChannels"));
        if (section.isList("ignoredChannels")) {
            r.ignored = r.patterns(section.getStringList("ignoredChannels"));
        }
        if (section.isList("loaderChannels")) {
            r.loaders = new ArrayList<>();
            for (String line : section.getStringList("loaderChannels")) {
                // An arrow at index 0 or none at all is rejected, so the brand half is never
                // empty. The text after the first "->" is the channel regex.
                int arrow = line.indexOf("->");
                if (arrow <= 0) {
                    r.errors.add(line + Lang.t(" (manca \"->\")", " (missing \"->\")"));
                    continue;
                }
                // If either half fails to compile, the pair is dropped. Each failing half is
                // recorded in errors on its own.
                Pattern brand = r.safe(line.substring(0, arrow).trim());
                Pattern channel = r.safe(line.substring(arrow + 2).trim());
                if (brand != null && channel != null) {
                    r.loaders.add(new Pattern[] {brand, channel});
                }
            }
        }
        return r;
    }

    public boolean isStrict() {
        return strict;
    }

    /** Config entries that could not be used, each with the reason. */
    public List<String> getErrors() {
        // This is the live list; entries added by later parsing show up in it.
        return errors;
    }

    /** Whether a channel is plugin noise ({@code ignoredChannels}): not a mod, never counted as one. */
    public boolean ignored(String channel) {
        return any(ignored, channel);
    }

    /** Whether a brand is a client that registers no channels of its own. */
    public boolean isVanilla(String brand) {
        return brand != null && any(vanilla, brand);
    }

    /**
     * A rule runs unless switched off in config. DEBOLE rules additionally need strict mode.
     */
    private boolean on(String rule, Strength strength) {
        return !off.contains(rule) && (strength != Strength.DEBOLE || strict);
    }

    /** The non-intrusive findings, drawn from the buffers the channel listener filled. */
    public List<Finding> evaluate(ChannelSession s, Context ctx) {
        List<Finding> out = new ArrayList<>(2);
        // Only an explicit FALSE fires. An unknown (null) Floodgate answer yields no finding, and
        // Bedrock sessions get no other rule either way.
        if (ctx != null && ctx.bedrockUuid) {
            // Bedrock sessions skip the brand and channel rules; the only check is
            // whether Floodgate actually knows the UUID.
            if (on("fakeBedrock", Strength.FORTE) && Boolean.FALSE.equals(ctx.floodgate)) {
                out.add(new Finding("fakeBedrock", Strength.FORTE, Lang.t(
                    "UUID da Bedrock, ma Floodgate non lo conosce: si finge Bedrock (molti check li escludono)",
                    "Bedrock UUID, but Floodgate does not know it: faking Bedrock (many checks exclude Bedrock players)")));
            }
            return out;
        }

        String brand = s.getBrand();
        List<String> channels = s.channels(this::ignored);

        if (on("knownCheat", Strength.FORTE)) {
            // The brand counts toward the cap of four. A denied brand plus five denied channels
            // reports the brand and three channels.
            List<String> bad = new ArrayList<>(2);
            if (brand != null && any(deniedBrands, brand)) {
                bad.add("brand " + brand);
            }
            for (String c : channels) {
                if (any(deniedChannels, c) && bad.size() < 4) {
                    bad.add(Lang.t("canale ", "channel ") + c);
                }
            }
            if (!bad.isEmpty()) {
                out.add(new Finding("knownCheat", Strength.FORTE,
                    Lang.t("client di cheat noto: ", "known cheat client: ") + String.join(", ", bad)));
            }
        }

        if (on("vanillaWithChannels", Strength.FORTE) && isVanilla(brand) && !channels.isEmpty()) {
            out.add(new Finding("vanillaWithChannels", Strength.FORTE,
                "brand \"" + brand + Lang.t("\" ma registra ", "\" but registers ") + channels.size()
                    + Lang.t(" canali (", " channels (") + head(channels, 4)
                    + Lang.t("): un client vanilla non ne registra", "): a vanilla client registers none")));
        }

        if (on("noBrand", Strength.MEDIA) && brand == null) {
            out.add(new Finding("noBrand", Strength.MEDIA,
                Lang.t("nessun brand dichiarato (bot, client strano o proxy)",
                    "no brand declared (bot, odd client or proxy)")));
        }
        // An empty allow-list means no restriction, and a missing brand is left to noBrand, so
        // this rule only fires for a declared brand outside a non-empty list.
        if (on("notAllowed", Strength.MEDIA) && brand != null && !allowed.isEmpty() && !any(allowed, brand)) {
            out.add(new Finding("notAllowed", Strength.MEDIA,
                "brand \"" + brand + Lang.t("\" non fra quelli permessi", "\" is not among the allowed ones")));
        }
        // Only the first loader whose brand matches and none of its channels are present is
        // reported.
        if (on("loaderWithoutChannels", Strength.DEBOLE) && brand != null) {
            for (Pattern[] l : loaders) {
                if (l[0].matcher(brand).find()
                        && channels.stream().noneMatch(c -> l[1].matcher(c).find())) {
                    out.add(new Finding("loaderWithoutChannels", Strength.DEBOLE,
                        "brand \"" + brand + Lang.t(
                            "\" senza i canali del suo mod loader (Fabric senza Fabric API non ne registra)",
                            "\" without the channels of its mod loader (Fabric without Fabric API registers none)")));
                    break;
                }
            }
        }
        return out;
    }

    /**
     * Cross-checks the modcheck against the channels: a vanilla brand with no
     * channels whose modcheck still reports something. Respects the rule's off
     * switch and skips Bedrock sessions.
     */
    public Finding evaluateModcheck(ChannelSession s, ModcheckView m, Context ctx) {
        if (m == null || !m.anything() || !on("modcheckMismatch", Strength.FORTE)
                || (ctx != null && ctx.bedrockUuid)) {
            return null;
        }
        // Only a vanilla brand with no counted channels; anything else is covered
        // by the channel rules.
        String brand = s.getBrand();
        // A null brand is never vanilla, so sessions without a brand never get this finding.
        if (!isVanilla(brand) || !s.channels(this::ignored).isEmpty()) {
            return null;
        }
        return new Finding("modcheckMismatch", Strength.FORTE,
            "brand \"" + brand + Lang.t("\" senza canali, ma il modcheck vede: ",
                "\" without channels, but the modcheck sees: ") + m.describe()
                + Lang.t(" (una protezione nasconde la mod)",
                    " (a protection is hiding the mod)"));
    }

    /** What changed after joining: a brand change or channels registered late. */
    public Finding evaluateChanges(ChannelSession s, Context ctx) {
        // This rule is DEBOLE, so it is only reported in strict mode.
        if (!on("changedMidGame", Strength.DEBOLE) || (ctx != null && ctx.bedrockUuid)) {
            return null;
        }
        List<String> what = new ArrayList<>(2);
        if (s.getBrandChange() != null) {
            what.add("brand " + s.getBrandChange());
        }
        List<String> late = new ArrayList<>();
        for (String c : s.getLateChannels()) {
            if (!ignored(c)) {
                late.add(c);
            }
        }
        if (!late.isEmpty()) {
            what.add(Lang.t("canali nuovi ", "new channels ") + head(late, 4));
        }
        return what.isEmpty() ? null
            : new Finding("changedMidGame", Strength.DEBOLE,
                Lang.t("cambiato dopo l'ingresso: ", "changed after joining: ")
                    + String.join(", ", what)
                    + Lang.t(" (alcune mod registrano tardi)", " (some mods register late)"));
    }

    private List<Pattern> patterns(List<String> raw) {
        List<Pattern> out = new ArrayList<>(raw.size());
        for (String r : raw) {
            Pattern p = safe(r);
            if (p != null) {
                out.add(p);
            }
        }
        return out;
    }

    /**
     * A bad pattern becomes an error entry with the regex's own description, and null tells the
     * caller to skip it.
     */
    private Pattern safe(String regex) {
        try {
            return compile(regex);
        } catch (PatternSyntaxException bad) {
            errors.add(regex + " (" + bad.getDescription() + ")");
            return null;
        }
    }

    private static Pattern compile(String regex) {
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    }

    /**
     * Built-in defaults only. These go through the unguarded compile, so a bad literal here would
     * throw.
     */
    private static List<Pattern> list(String... regex) {
        List<Pattern> out = new ArrayList<>(regex.length);
        for (String r : regex) {
            out.add(compile(r));
        }
        return out;
    }

    private static boolean any(List<Pattern> patterns, String value) {
        if (value == null) {
            return false;
        }
        for (Pattern p : patterns) {
            if (p.matcher(value).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * With six items and n = 4 this gives "a, b, c, d plus 2" in English.
     */
    private static String head(List<String> items, int n) {
        return items.size() <= n
            ? String.join(", ", items)
            : String.join(", ", items.subList(0, n))
                + Lang.t(" e altri ", " plus ") + (items.size() - n);
    }
}
