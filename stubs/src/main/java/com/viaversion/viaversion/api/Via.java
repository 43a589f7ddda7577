// Stand-in for ViaVersion (see README): only the API access Prisma calls.
package com.viaversion.viaversion.api;

public final class Via {
    /**
     * getAPI returns this even while null; ViaVersion's getAPI throws instead.
     */
    private static volatile ViaAPI api;

    private Via() {
    }

    /** Set by the stand-in plugin "ViaVersion" while it is enabled, else null. */
    public static ViaAPI getAPI() { return api; }
    public static void setAPI(ViaAPI viaApi) { api = viaApi; }
}
