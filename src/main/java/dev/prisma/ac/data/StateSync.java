/*
 * Records when state was last sent and the sequence number before it, then rates a later change as
 * confirmed, pending or unknown.
 */
package dev.prisma.ac.data;

public final class StateSync {
    public static final long NEAR_MS = 250;

    private volatile long lastSentAt;
    private volatile long lastSeqBefore = -1;

    public enum Status {CONFIRMED, PENDING, UNKNOWN}

    public void onStateSent(long now, long seqBefore) {
        this.lastSeqBefore = seqBefore;
        this.lastSentAt = now;
    }

    public Status status(long changedAt, long ackedSeq, boolean transactionsWorking) {
        long sentAt = lastSentAt;
        // Judged only if the send came no earlier than 250 ms before the change; an ack past the
        // pre-send sequence confirms it.
        if (transactionsWorking && sentAt != 0 && sentAt >= changedAt - NEAR_MS) {
            return ackedSeq > lastSeqBefore ? Status.CONFIRMED : Status.PENDING;
        }
        return Status.UNKNOWN;
    }

    public long getLastSentAt() {
        return lastSentAt;
    }
}
