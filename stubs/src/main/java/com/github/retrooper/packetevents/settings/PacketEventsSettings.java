// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.settings;

public class PacketEventsSettings {
    private volatile boolean reEncodeByDefault = true;
    private volatile boolean checkForUpdates = true;

    public PacketEventsSettings reEncodeByDefault(boolean value) {
        reEncodeByDefault = value;
        return this;
    }

    public PacketEventsSettings checkForUpdates(boolean value) {
        checkForUpdates = value;
        return this;
    }

    public boolean reEncodeByDefault() {
        return reEncodeByDefault;
    }

    public boolean shouldCheckForUpdates() {
        return checkForUpdates;
    }
}
