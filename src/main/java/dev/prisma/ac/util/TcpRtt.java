package dev.prisma.ac.util;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Il round trip TCP misurato dal kernel per il canale del giocatore.
 *
 * <p>Il canale arriva come Object (niente tipi netty a compilazione): si legge per riflessione
 * {@code tcpInfo().rtt()} dei canali epoll di Linux, in microsecondi. Senza epoll, o quando la
 * lettura fallisce, il risultato e' -1 e mai un errore.
 */
public final class TcpRtt {

    /** Lookups per class, empty when the class has no such public method. */
    private static final Map<Class<?>, Optional<Method>> TCP_INFO = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Optional<Method>> RTT = new ConcurrentHashMap<>();

    private TcpRtt() {
    }

    /** Round trip in millisecondi, oppure -1 se non si conosce. */
    public static double millis(Object channel) {
        if (channel == null) return -1;
        try {
            Method tcpInfo = find(TCP_INFO, channel.getClass(), "tcpInfo");
            if (tcpInfo == null) return -1;
            // A closed channel throws here; that is an unknown value too.
            Object info = tcpInfo.invoke(channel);
            if (info == null) return -1;
            Method rtt = find(RTT, info.getClass(), "rtt");
            if (rtt == null) return -1;
            Object micros = rtt.invoke(info);
            // The kernel reports 0 before it has a sample; that stays "unknown".
            return micros instanceof Number n && n.longValue() > 0 ? n.longValue() / 1000.0 : -1;
        } catch (Throwable unknown) {
            return -1;
        }
    }

    private static Method find(Map<Class<?>, Optional<Method>> cache, Class<?> type, String name) {
        return cache.computeIfAbsent(type, t -> {
            try {
                Method method = t.getMethod(name);
                // The channel class may not be public; the call still works when it is.
                method.trySetAccessible();
                return Optional.of(method);
            } catch (Throwable absent) {
                return Optional.empty();
            }
        }).orElse(null);
    }
}
