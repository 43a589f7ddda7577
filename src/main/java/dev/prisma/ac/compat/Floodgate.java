package dev.prisma.ac.compat;

import dev.prisma.ac.platform.ConfigView;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Floodgate, dove c'e'.
 *
 * <p>Letto per riflessione pigra, senza hook: quando manca o fallisce, il risultato e' {@code null}
 * e mai un errore.
 */
public final class Floodgate {

    /** Se la riflessione e' gia' stata tentata. */
    private static volatile boolean resolved;

    /**
     * The instance the method is called on; it is written under the lock before resolved becomes
     * true.
     */
    private static Object api;

    private static Method isFloodgatePlayer;

    /**
     * ClassLoader da cui cercare {@code FloodgateApi}; senza, Floodgate si considera assente.
     */
    public static volatile Supplier<ClassLoader> locator;

    private Floodgate() {
    }

    /**
     * E' un bedrock, secondo Floodgate?
     *
     * <p>{@code null} quando l'invocazione fallisce o Floodgate manca del tutto.
     */
    public static Boolean isFloodgatePlayer(UUID uuid) {
        resolve();
        // Read once into a local, so a concurrent clear below cannot null it between the check and
        // the call.
        Method method = isFloodgatePlayer;
        if (method == null || uuid == null) return null;
        try {
            return (Boolean) method.invoke(api, uuid);
        } catch (Throwable broken) {
            // Qualunque errore vale "non lo so", e l'invocazione rotta non si ripete.
            isFloodgatePlayer = null;
            return null;
        }
    }

    private static void resolve() {
        if (resolved) return;
        synchronized (Floodgate.class) {
            // Checked again inside the lock, because another thread may have finished the lookup
            // while this one waited.
            if (resolved) return;
            try {
                Supplier<ClassLoader> where = locator;
                // A missing locator, or one that supplies null, counts as Floodgate being absent.
                ClassLoader loader = where == null ? null : where.get();
                if (loader == null) {
                    // nessun loader da cui guardare: niente Floodgate.
                } else {
                    Class<?> type = Class.forName("org.geysermc.floodgate.api.FloodgateApi", true, loader);
                    Object instance = type.getMethod("getInstance").invoke(null);
                    Method method = type.getMethod("isFloodgatePlayer", UUID.class);
                    // Both fields are set only after every lookup has succeeded.
                    api = instance;
                    isFloodgatePlayer = method;
                }
            } catch (Throwable absent) {
                isFloodgatePlayer = null;
            }
            // Set even after a failure, so a failed lookup is not retried until reset().
            resolved = true;
        }
    }

    /**
     * Forza la prossima invocazione a rileggere.
     */
    public static void reset() {
        resolved = false;
    }

    /**
     * Come si decide; in configurazione il default e' {@link #AUTO}.
     */
    public enum Mode {
        /** Floodgate dove risponde, altrimenti il proxy. */
        AUTO,
        /** Solo la conferma di Floodgate. */
        FLOODGATE,
        /** Basta l'UUID zero, Floodgate mai. */
        UUID
    }

    /**
     * Until load runs the mode is UUID, although the configuration default is auto.
     */
    private static volatile Mode mode = Mode.UUID;
    private static volatile boolean behindProxy;

    /**
     * Carica la modalita' dalla configurazione e fa rileggere Floodgate.
     */
    public static void load(ConfigView config, boolean proxy) {
        Mode loaded;
        String m = config.getString("bedrock.mode", "auto");
        // Case-insensitive; null, unknown or padded values such as " uuid" fall back to AUTO.
        switch (m == null ? "auto" : m.toLowerCase(Locale.ROOT)) {
            case "floodgate" -> loaded = Mode.FLOODGATE;
            case "uuid" -> loaded = Mode.UUID;
            default -> loaded = Mode.AUTO;
        }
        mode = loaded;
        behindProxy = proxy;
        // A changed locator, or a Floodgate installed since the last lookup, is seen on the next
        // question.
        reset(); // Floodgate si rilegge alla prossima richiesta
    }

    public static Mode mode() {
        return mode;
    }

    /**
     * E' un giocatore Bedrock?
     */
    public static boolean isBedrock(UUID uuid) {
        // Zero means the upper 64 bits are all zero; a null uuid is never zero and so is never
        // Bedrock.
        boolean zero = uuid != null && uuid.getMostSignificantBits() == 0;
        Mode current = mode;
        // Floodgate si interroga solo per UUID zero e fuori dalla modalita' UUID.
        Boolean confirmed = zero && current != Mode.UUID ? isFloodgatePlayer(uuid) : null;
        // For non-zero UUIDs, and in UUID mode, Floodgate is never called.
        return decide(zero, confirmed, current, behindProxy);
    }

    /**
     * La decisione, resa pura.
     *
     * @param confirmed la risposta di Floodgate, se c'era, altrimenti {@code null}
     */
    public static boolean decide(boolean zeroUuid, Boolean confirmed, Mode mode, boolean behindProxy) {
        if (!zeroUuid) return false; // senza UUID zero non e' mai bedrock
        return switch (mode) {
            case FLOODGATE -> Boolean.TRUE.equals(confirmed);
            case UUID -> true;
            // Example: in AUTO, if Floodgate answers false the result is false even behind a
            // proxy; only a null answer falls back to behindProxy.
            case AUTO -> confirmed != null ? confirmed : behindProxy; // Floodgate muto: decide il proxy.
        };
    }
}
