/*
 * Records, for one connection session, the client brand and plugin channels seen in the config and
 * play phases, plus a capped text log of each packet. Callers feed brand, register, unregister,
 * other and configEnd as packets arrive. decide then freezes the current brand and channel set as
 * a baseline. After that, a new brand or a channel missing from the baseline is logged as a
 * change, and new channels are also kept in lateChannels. Every method except getFirstAt
 * synchronizes on the instance, and the list getters return new lists.
 */
package dev.prisma.ac.client;

import dev.prisma.ac.gui.Lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/** Brand e canali di una sessione, con la sequenza dei pacchetti e i cambiamenti successivi. */
public final class ChannelSession {
    public static final String CONFIG = "config";
    public static final String PLAY = "play";

    /**
     * Caps on logged lines and on stored channel names; once they are reached, extra lines are
     * only counted in dropped and extra channels are ignored.
     */
    private static final int MAX_SEQUENCE = 80;
    private static final int MAX_CHANNELS = 256;

    private final long firstAt;
    private String brand;
    private String brandPhase;
    private final List<String> brands = new ArrayList<>(2);
    private final Set<String> registered = new LinkedHashSet<>();
    private final Set<String> other = new LinkedHashSet<>();
    private final List<String> sequence = new ArrayList<>();
    private int dropped;
    /**
     * Zero means the end of configuration has not been seen yet; configEnd keeps only the first
     * timestamp.
     */
    private long configEndAt;
    private boolean decided;
    private String decidedBrand;
    private Set<String> decidedChannels = Collections.emptySet();
    private final List<String> changes = new ArrayList<>(2);
    private String brandChange;
    private final Set<String> lateChannels = new LinkedHashSet<>();

    public ChannelSession(long firstAt) {
        this.firstAt = firstAt;
    }

    public long getFirstAt() {
        return firstAt;
    }

    /**
     * A brand that is empty after cleaning is logged as "" but otherwise ignored. A change is
     * recorded only after decide, and only when the brand differs from both the baseline and the
     * latest brand. For example, with baseline vanilla, receiving fabric twice records "vanilla ->
     * fabric" once. The brands list keeps up to four distinct values in arrival order.
     */
    public synchronized void brand(String phase, String value, long now) {
        String b = Payloads.cleanBrand(value);
        line(phase + " minecraft:brand " + (b.isEmpty() ? "\"\"" : b));
        if (b.isEmpty()) {
            return;
        }
        if (decided && !b.equals(decidedBrand) && !b.equals(brand)) {
            brandChange = (brand == null ? Lang.t("nessuno", "none") : brand) + " -> " + b;
            change(Lang.t("brand cambiato: ", "brand changed: ") + brandChange);
        }
        brand = b;
        brandPhase = phase;
        if (!brands.contains(b) && brands.size() < 4) {
            brands.add(b);
        }
    }

    public synchronized void register(String phase, String channel, List<String> channels, long now) {
        line(phase + " " + channel + " " + String.join(" ", channels));
        for (String c : channels) {
            // Once 256 names are stored, the remaining names in this packet and in later ones are
            // skipped. The late check relies on add returning true only for new names, so
            // re-registering a known channel logs nothing.
            if (registered.size() >= MAX_CHANNELS) {
                break;
            }
            if (registered.add(c) && decided && !decidedChannels.contains(c)) {
                late(c, Lang.t("canale registrato dopo: ", "channel registered later: "));
            }
        }
    }

    public synchronized void unregister(String phase, String channel, List<String> channels, long now) {
        line(phase + " " + channel + " " + String.join(" ", channels));
        // Removal does not touch other or decidedChannels, so a baseline channel that is removed
        // and registered again is not reported as late.
        registered.removeAll(channels);
    }

    public synchronized void other(String phase, String channel, int bytes, long now) {
        String c = Payloads.clean(channel);
        line(phase + " " + c + " (" + bytes + " byte)");
        // Order matters here: add runs only while under the cap, and a name already in other stops
        // the check before the late test.
        if (other.size() < MAX_CHANNELS && other.add(c) && decided && !decidedChannels.contains(c)) {
            late(c, Lang.t("canale usato dopo: ", "channel used later: "));
        }
    }

    public synchronized void configEnd(long now) {
        if (configEndAt == 0L) {
            configEndAt = now;
            line("config fine");
        }
    }

    private void line(String text) {
        if (sequence.size() < MAX_SEQUENCE) {
            // Lines longer than 400 characters are cut to 400 and followed by "...".
            sequence.add(text.length() > 400 ? text.substring(0, 400) + "..." : text);
        } else {
            dropped++;
        }
    }

    private void late(String channel, String what) {
        // lateChannels stops growing at 16, but change is still called after that; change keeps at
        // most 8 distinct messages.
        if (lateChannels.size() < 16) {
            lateChannels.add(channel);
        }
        change(what + channel);
    }

    private void change(String what) {
        if (changes.size() < 8 && !changes.contains(what)) {
            changes.add(what);
        }
    }

    /** Fissa il baseline brand/canali, per rilevare cambiamenti successivi. */
    public synchronized void decide() {
        if (!decided) {
            decided = true;
            decidedBrand = brand;
            // The baseline is the unfiltered union of registered and other. Later unregistrations
            // do not shrink it, and calls after the first one have no effect.
            decidedChannels = new LinkedHashSet<>(channels(null));
        }
    }

    public synchronized boolean isDecided() {
        return decided;
    }

    public synchronized long getConfigEndAt() {
        return configEndAt;
    }

    public synchronized String getBrand() {
        return brand;
    }

    public synchronized String getBrandPhase() {
        return brandPhase;
    }

    public synchronized List<String> getBrands() {
        return new ArrayList<>(brands);
    }

    public synchronized List<String> getRegistered() {
        return new ArrayList<>(registered);
    }

    public synchronized List<String> getOther() {
        return new ArrayList<>(other);
    }

    public synchronized List<String> channels(Predicate<String> ignored) {
        // Registered names come first, then names from other; a name present in both appears once,
        // at its registered position.
        LinkedHashSet<String> all = new LinkedHashSet<>(registered);
        all.addAll(other);
        List<String> out = new ArrayList<>(all.size());
        for (String c : all) {
            if (ignored != null && ignored.test(c)) {
                continue;
            }
            out.add(c);
        }
        return out;
    }

    public synchronized List<String> getSequence() {
        List<String> out = new ArrayList<>(sequence);
        // For example, after 85 lines this returns the 80 stored lines plus a trailing note
        // counting the 5 that were not written.
        if (dropped > 0) {
            out.add("# (" + dropped + Lang.t(" pacchetti in piu' non scritti)", " more packets not written)"));
        }
        return out;
    }

    public synchronized List<String> getChanges() {
        return new ArrayList<>(changes);
    }

    public synchronized String getBrandChange() {
        return brandChange;
    }

    public synchronized List<String> getLateChannels() {
        return new ArrayList<>(lateChannels);
    }
}
