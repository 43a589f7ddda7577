package dev.prisma.ac.check;

import dev.prisma.ac.Harness;
import org.junit.jupiter.api.Test;

class AimChecksTest extends Harness {
    @Test
    void explore() {
        String out = run("join Admin op", "join Bob", "tick 5", "confirm Bob", "look Bob 10 95", "tickend Bob", "tick 2");
        System.out.println("=====OUT\n" + out);
    }
}
