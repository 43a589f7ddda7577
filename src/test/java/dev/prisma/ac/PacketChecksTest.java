package dev.prisma.ac;

import org.junit.jupiter.api.Test;

class PacketChecksTest extends Harness {

    @Test
    void explore() {
        String out = run("join Admin op", "join Bob", "tick 5", "confirm Bob", "held Bob 3", "held Bob 3", "sprint Bob on", "sprint Bob on", "attack Bob Bob", "tick 2");
        System.out.println("=====OUT\n" + out);
    }
}
