package dev.prisma.ac.data;

/**
 * the window after a riptide release during which a launch may still show up in the movement.
 */
public final class RiptideWindow {

    /** samples after the release that close the window when the server launch wasn't seen. */
    static final int SURE_SAMPLES = 2;
    public static final long MAX_PING = 1_000L;

    private boolean open, sure, modelOn, serverSeen;
    private int samplesAtRelease;
    private long until;
    /** transaction seq whose ack closes the window once the server launch was seen. */
    private long closeAtAck = -1L;
    /** whether the exact ticks so far fit a launch. */
    private boolean exactLaunch, exactFirst;

    public void onRelease(boolean sure, boolean modelOn, long until, int samplesNow) {
        this.open = true;
        this.sure = sure;
        this.modelOn = modelOn;
        this.until = until;
        this.serverSeen = false;
        this.samplesAtRelease = samplesNow;
        this.closeAtAck = -1L;
        this.exactLaunch = false;
        this.exactFirst = true;
    }

    /**
     * updates the window once per move and returns whether it is still open.
     */
    public boolean update(boolean serverLaunched, int samples, long now, long sent, long acked) {
        // a server launch reports open and cancels any pending close ack. serverSeen is only set
        // if the window was already open.
        if (serverLaunched) {
            serverSeen |= open;
            closeAtAck = -1L;
            return true;
        }
        if (!open) return false;
        // the deadline closes the window before any other rule.
        if (now > until) open = false;
        else if (serverSeen) {
            // the close ack is the first seq sent after the launch was seen. the window closes
            // once the client acks it.
            if (closeAtAck < 0L) closeAtAck = sent;
            if (acked >= closeAtAck) open = false;
        } else if (samples - samplesAtRelease >= SURE_SAMPLES
                && (sure || !modelOn || !exactLaunch)) open = false;
        return open;
    }

    /** folds one exact tick into exactLaunch. the first tick also needs the push. */
    public void onExactTick(boolean consistent, boolean pushedOut) {
        if (!open) return;
        if (exactFirst) {
            exactFirst = false;
            // the first exact tick needs both consistency and the push. later ticks only need
            // consistency.
            exactLaunch = consistent && pushedOut;
        } else {
            exactLaunch &= consistent;
        }
    }

    public boolean isOpen() { return open; }
    public boolean serverLaunched() { return open && serverSeen; }
}
