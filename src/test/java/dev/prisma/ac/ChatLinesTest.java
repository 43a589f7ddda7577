package dev.prisma.ac;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The clickable chat lines: the alert with its buttons and the punishment suggestion. */
class ChatLinesTest extends StaffHarness {

    @Test
    void alertButtonsMuteFollowVoteAndOpenTheBanMenu() {
        run("join Alice op", "join Carl op", "join Bob");
        assertTrue(speed("Bob").contains("Alice: [Prisma] Bob failed Movement speed (vantaggio="));
        expect("Alice: [inventory] ✦ PrismaAC ┃ Ban Bob - choose", "chatclick Alice failed Movement speed");
        expect("Alice: [Prisma] Alerts of Bob muted for you for 10 min.", "chatclick Alice [M]");
        expect("Alice: [Prisma] Following only Bob", "chatclick Alice [S]");
        expect("Alert from speed on Bob: correct", "chatclick Alice [V]");
        expect("Alert from speed on Bob: false positive (precision of speed: 50%, 1 correct, 1 false)", "chatclick Carl [F]");
    }

    @Test
    void ladderSuggestionOffersPunishApplyAndInfo() {
        run("join Alice op", "join Bob");
        config("    warning:\n      vl: 20.0", "    warning:\n      vl: 1.0", "  speed:\n    enabled: true", "  speed:\n    enabled: true\n    punishable: 1");
        String out = speed("Bob");
        assertTrue(out.contains("Alice: [Prisma] Bob reached warning (VL 1.0, speed) [PUNISH] [APPLY: Warning] [INFO]"), out);
        assertTrue(out.contains("[suggestion] Bob reached warning (vl 1.0, speed): staff decides"), out);
        expect("Alice: Player: Bob", "chatclick Alice [INFO]");
        expect("┃ Ban Bob - choose", "chatclick Alice [PUNISH]");
        expect("┃ Confirm?", "chatclick Alice [APPLY: Warning]");
        expect("Bob: [title] WARNING | Suspicious behavior: play fair", "click Alice 11", "tick 1");
    }
}
