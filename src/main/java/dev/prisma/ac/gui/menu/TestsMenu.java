/*
 * Builds a four-row inventory menu where staff switch the automatic active tests on and off and
 * tune the knockback test, writing each change straight into the plugin configuration. build reads
 * the current values from the ConfigEditor once. It then places an info item, toggles and
 * adjustable items, two buttons that open a CheckMenu for a check's own parameters, and a back
 * button. Each click handler writes a new value, calls saveAndApply and then redraw. The lambdas
 * capture the values read during that build, so a click always works from the value the viewer was
 * shown rather than rereading the configuration.
 */
package dev.prisma.ac.gui.menu;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.gui.Items;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.gui.Menu;
import dev.prisma.ac.staff.ConfigEditor;
import dev.prisma.ac.staff.Text;

import java.util.List;

import org.bukkit.entity.Player;

/** The active tests hub. */
public final class TestsMenu extends Menu {

    /**
     * The menu the back button in slot 27 returns to, passed in by whoever opened this one.
     */
    private final Menu parent;

    public TestsMenu(PrismaPlugin plugin, Player viewer, Menu parent) {
        super(plugin, viewer);
        this.parent = parent;
    }

    @Override
    protected String title() {
        // Each Lang.t call receives an Italian and an English variant of the same text, in that
        // order.
        return Lang.t("&8Prove attive", "&8Active tests");
    }

    @Override
    protected int rows() {
        // Four rows give slots 0 to 35; the layout uses slot 4, slots 10 to 15, slots 19 to 22 and
        // the back button at 27.
        return 4;
    }

    @Override
    protected void build() {
        // The same editor is used by every click handler below, which both writes through it and
        // asks it to save and apply.
        ConfigEditor config = plugin.getStaff().getEditor();

        set(4, Items.of("TOTEM_OF_UNDYING",
                Lang.t("&b&lProve attive", "&b&lActive tests"),
                Lang.t("&7L'anticheat fa qualcosa al giocatore e",
                        "&7The anticheat does something to the player and"),
                Lang.t("&7guarda come reagisce il client.",
                        "&7watches how the client reacts."),
                "",
                Lang.t("&fA comando&7: /prisma test <giocatore> <prova>",
                        "&fBy command&7: /prisma test <player> <test>"),
                Lang.t("&7oppure dal menu /punish di quel giocatore.",
                        "&7or from that player's /punish menu."),
                Lang.t("&fAutomatica&7: parte da sola quando c'e' un",
                        "&fAutomatic&7: starts by itself when there is a"),
                Lang.t("&7sospetto. Il risultato arriva allo staff.",
                        "&7suspicion. The result goes to the staff.")));

        // Automatic autototem challenge.
        boolean totemAuto = config.getDouble("checks.autototem.challenge", 1.0) >= 0.5;
        set(10, Items.toggle(totemAuto,
                Lang.t("Autototem automatico", "Automatic autototem"),
                List.of(Lang.t("&7Il totem viene tolto dalla mano sinistra",
                                "&7The totem is taken out of the off hand"),
                        Lang.t("&7e si misura quanto ci mette a tornare.",
                                "&7and the time it takes to come back is measured."),
                        Lang.t("&7Acceso: il check lo fa da solo quando la",
                                "&7On: the check does it by itself when the"),
                        Lang.t("&7reazione a un totem scoppiato e' sospetta.",
                                "&7reaction to a popped totem is suspicious."),
                        Lang.t("&7Spento: solo con &f/prisma test <g> autototem&7.",
                                "&7Off: only with &f/prisma test <player> autototem&7."))),
                click -> {
                    // The autototem challenge is stored as a number, not a boolean. It reads as on
                    // when it is at least 0.5, and a missing key counts as 1.0, so it is on. A
                    // click writes 0 or 1 to flip it, then saves and redraws so the toggle shows
                    // the new state.
                    config.set("checks.autototem.challenge", totemAuto ? 0 : 1);
                    config.saveAndApply();
                    redraw();
                });
        set(11, Items.of("COMPARATOR",
                Lang.t("&bParametri autototem", "&bAutototem parameters"),
                Lang.t("&7Tempi di reazione, finestra, pausa",
                        "&7Reaction times, window, cooldown"),
                Lang.t("&7fra due prove automatiche.", "&7between two automatic tests."),
                "",
                Lang.t("&eClick: apri", "&eClick: open")),
                click -> new CheckMenu(plugin, viewer, this, "autototem").open());

        // Automatic knockback test.
        boolean kbAuto = config.getBoolean("tests.knockback.auto", false);
        set(13, Items.toggle(kbAuto,
                Lang.t("Knockback automatico", "Automatic knockback"),
                List.of(Lang.t("&7Il server da' una spinta come un colpo e",
                                "&7The server gives a push like a hit and"),
                        Lang.t("&7misura quanto si sposta il giocatore.",
                                "&7measures how far the player moves."),
                        Lang.t("&7Acceso: parte da sola quando il check",
                                "&7On: starts by itself when the"),
                        Lang.t("&7velocity segnala (una volta ogni pausa).",
                                "&7velocity check flags (once per cooldown)."),
                        Lang.t("&7Spento: solo con &f/prisma test <g> knockback&7.",
                                "&7Off: only with &f/prisma test <player> knockback&7."))),
                click -> {
                    // Unlike the two challenge toggles, this one is a real boolean that defaults
                    // to off, so it is simply negated.
                    config.set("tests.knockback.auto", !kbAuto);
                    config.saveAndApply();
                    redraw();
                });

        // Strength of the push, kept between 0.2 and 1.0.
        double strength = config.getDouble("tests.knockback.strength", 0.4);
        set(14, Items.of("SLIME_BALL",
                Lang.t("&bForza della spinta", "&bPush strength"),
                "&7" + Text.number(strength)
                        + Lang.t(" &8(un colpo normale ~0.4)", " &8(a normal hit ~0.4)"),
                "",
                Lang.t("&aSinistro: +0.05   &cDestro: -0.05",
                        "&aLeft: +0.05   &cRight: -0.05")),
                click -> {
                    // The step is added first and then clamped to 0.2 to 1.0. For example, 0.4
                    // with a left click gives 0.45; 1.0 with a left click stays 1.0; 0.2 with a
                    // right click gives 0.15, which is raised back to 0.2.
                    double next = Math.max(0.2, Math.min(1.0,
                            strength + (click.isRightClick() ? -0.05 : 0.05)));
                    // Rounding to two decimals keeps repeated 0.05 steps from storing
                    // floating-point tails such as 0.45000000000000007 in the configuration.
                    config.set("tests.knockback.strength", Math.round(next * 100.0) / 100.0);
                    config.saveAndApply();
                    redraw();
                });

        // Cooldown between two automatic knockback tests on the same player.
        double cooldown = config.getDouble("tests.knockback.cooldownSeconds", 300.0);
        set(15, Items.of("CLOCK",
                Lang.t("&bPausa fra prove automatiche", "&bCooldown between automatic tests"),
                "&7" + Text.number(cooldown)
                        + Lang.t(" secondi per giocatore", " seconds per player"),
                "",
                Lang.t("&aSinistro: +60   &cDestro: -60",
                        "&aLeft: +60   &cRight: -60")),
                click -> {
                    // Only a lower bound of 30 seconds is applied, and there is no upper bound.
                    // For example, 60 with a right click gives 0, which is clamped to 30. A later
                    // left click then gives 90, so the value no longer sits on multiples of 60.
                    config.set("tests.knockback.cooldownSeconds",
                            Math.max(30.0, cooldown + (click.isRightClick() ? -60 : 60)));
                    config.saveAndApply();
                    redraw();
                });

        // Automatic aura-bot challenge.
        boolean botAuto = config.getDouble("checks.aurabot.challenge", 1.0) >= 0.5;
        set(19, Items.toggle(botAuto,
                Lang.t("Bot automatico", "Automatic bot"),
                List.of(Lang.t("&7Un bot invisibile sta sopra la nuca del",
                                "&7An invisible bot hovers above the"),
                        Lang.t("&7giocatore: un umano non lo vede, un",
                                "&7player's head: a human can't see it, a"),
                        Lang.t("&7killaura lo colpisce.", "&7killaura hits it."),
                        Lang.t("&7Acceso: parte da solo quando un check di",
                                "&7On: starts by itself when an aim or"),
                        Lang.t("&7mira o combattimento segnala uno che",
                                "&7combat check flags someone who"),
                        Lang.t("&7sta combattendo (una volta ogni pausa).",
                                "&7is fighting (once per cooldown)."),
                        Lang.t("&7Spento: solo con &f/bot check <g>&7.",
                                "&7Off: only with &f/bot check <player>&7."))),
                click -> {
                    // Uses the same numeric on/off encoding as the autototem challenge: at least
                    // 0.5 is on, a missing key is on, and a click writes 0 or 1.
                    config.set("checks.aurabot.challenge", botAuto ? 0 : 1);
                    config.saveAndApply();
                    redraw();
                });
        set(20, Items.of("ARMOR_STAND",
                Lang.t("&bParametri bot", "&bBot parameters"),
                Lang.t("&7Durata, distanza, altezza, invisibile,", "&7Duration, distance, height, invisible,"),
                Lang.t("&7nome copiato, pausa fra due prove.",
                        "&7copied name, cooldown between two tests."),
                "",
                Lang.t("&eClick: apri", "&eClick: open")),
                click -> new CheckMenu(plugin, viewer, this, "aurabot").open());

        set(22, Items.of("BOOK",
                Lang.t("&bCome leggere i risultati", "&bHow to read the results"),
                Lang.t("&a&lNORMALE&7: reazione umana.", "&a&lNORMAL&7: human reaction."),
                Lang.t("&6&lDUBBIO&7: ripeti la prova (tasti premuti,",
                        "&6&lDOUBTFUL&7: repeat the test (keys pressed,"),
                Lang.t("&7colpi durante la prova, lag).",
                        "&7hits during the test, lag)."),
                Lang.t("&c&lSOSPETTO&7: reazione impossibile per un",
                        "&c&lSUSPICIOUS&7: impossible reaction for a"),
                Lang.t("&7client vanilla. Non punisce da solo:",
                        "&7vanilla client. It does not punish by itself:"),
                Lang.t("&7decidi tu, magari dopo una seconda prova.",
                        "&7you decide, maybe after a second test.")));

        // The back button sits in the first slot of the bottom row. fillEmpty runs after every
        // item above has been set.
        back(27, parent);
        fillEmpty();
    }
}
