// Stand-in for a Paper server (see README): a client's network channel, reporting its TCP round trip as a Linux epoll channel does.
package standin.server;

/** The round trip is the one the "rtt" directive set; 0 (no sample yet) until then. */
public final class Channel {
    volatile long rttMicros;

    /** What the kernel knows of the TCP connection. */
    public TcpInfo tcpInfo() { return new TcpInfo(rttMicros); }

    /** rtt() in microseconds. */
    public record TcpInfo(long rtt) { }
}
