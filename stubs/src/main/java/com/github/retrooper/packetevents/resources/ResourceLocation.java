// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.resources;

/** namespace:key, "minecraft" when none is given. */
public final class ResourceLocation {
    private final String namespace;
    private final String key;

    public ResourceLocation(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public static ResourceLocation minecraft(String key) {
        return new ResourceLocation("minecraft", key);
    }

    public static ResourceLocation of(String text) {
        int c = text.indexOf(':');
        return c < 0 ? minecraft(text) : new ResourceLocation(text.substring(0, c), text.substring(c + 1));
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.key.equals(key);
    }

    @Override
    public int hashCode() {
        return namespace.hashCode() * 31 + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
