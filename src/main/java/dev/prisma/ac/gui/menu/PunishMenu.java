/*
 * Builds a six-row inventory screen for punishing one player, looked up by name, who may be online
 * or offline. The constructor fixes the target name, and build() then draws the whole page. It
 * first draws a head item with live status, player data, any banwave queue entry, any active ban
 * and the history count. Below come one button per configured reason, then permission-gated action
 * buttons, a back button and row filling. Click handlers look up the online player again at click
 * time, send confirmed actions through ConfirmMenu, and report any non-null error string to the
 * viewer.
 */
package dev.prisma.ac.gui.menu;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Items;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.gui.Menu;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.staff.Banwave;
import dev.prisma.ac.staff.BanwaveQueue;
import dev.prisma.ac.staff.PunishReason;
import dev.prisma.ac.staff.StaffPunishments;
import dev.prisma.ac.staff.Text;
import dev.prisma.ac.sus.SuspicionService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.BanEntry;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * One page with the player info and the history (failed checks, suspicion,
 * VL, ping) at the top and the actions below. Bans ladder up on their own,
 * kicks and warnings let the staff write a reason by hand.
 */
public final class PunishMenu extends Menu {

    /**
     * Used only by the back button at slot 45; sub-menus opened from here get this menu as their
     * parent instead.
     */
    private final Menu parent;
    /**
     * Key for every punishment, history and banwave lookup. It holds the server's spelling of the
     * name if the player was online when the menu was created, otherwise the name as passed in.
     */
    private final String target;

    /**
     * The name is resolved only once, here; if the player logs in later, lookups still use the
     * string given at construction.
     */
    public PunishMenu(PrismaPlugin plugin, Player viewer, Menu parent, String target) {
        super(plugin, viewer);
        this.parent = parent;
        Player online = Bukkit.getPlayerExact(target);
        this.target = online != null ? online.getName() : target;
    }

    @Override
    protected String title() {
        // Lang.t is given an Italian and an English variant of each text; the player name sits
        // between colour codes.
        return "&8Ban &c" + target + Lang.t(" &8- scegli", " &8- choose");
    }

    @Override
    protected int rows() {
        // Six rows give slots 0-53: the head is at 4, reasons fill 9-35, actions use 36-44 and 51,
        // and back is at 45.
        return 6;
    }

    @Override
    protected void build() {
        StaffPunishments punishments = plugin.getStaff().getPunishments();
        // Fetched on every build, so a redraw reflects whether the target is online now.
        Player online = Bukkit.getPlayerExact(target);
        String by = viewer.getName();

        List<String> info = new ArrayList<>();
        info.add(online != null ? "&aOnline" : "&7Offline");
        // Player data is only read for an online target; an offline one gets just the "Offline"
        // line plus ban and history details.
        PlayerData data = online != null ? plugin.getDataManager().get(online.getUniqueId()) : null;
        if (data != null) {
            info.addAll(playerInfo(plugin, data));
        }

        Banwave wave = plugin.getStaff().getBanwave();
        // With no online player the lookup passes a null UUID and relies on the name alone.
        BanwaveQueue.Entry pending = wave.find(online != null ? online.getUniqueId() : null, target);
        if (pending != null) {
            info.add("");
            info.add(Lang.t("&6&lIN CODA PER LA BANWAVE", "&6&lQUEUED FOR THE BANWAVE"));
            info.add("&7" + wave.describe(pending));
            // A queued entry is still shown when the banwave is disabled, with a "banwave off"
            // note instead of the next run time.
            info.add(Lang.t("&7Ondata: &f", "&7Wave: &f")
                    + (wave.isEnabled() ? wave.nextRunText() : Lang.t("banwave spenta", "banwave off")));
        }

        // A null result means no active ban; a null expiration on an existing ban is shown as
        // "never".
        BanEntry<?> currentBan = punishments.activeBan(target);
        if (currentBan != null) {
            info.add("");
            info.add(Lang.t("&c&lBANNATO", "&c&lBANNED"));
            info.add(Lang.t("&7Motivo: &f", "&7Reason: &f") + currentBan.getReason());
            info.add(Lang.t("&7Scade: &f", "&7Expires: &f") + (currentBan.getExpiration() == null
                    ? Lang.t("mai", "never") : Text.formatDate(currentBan.getExpiration().getTime())));
        }
        // Read once and reused for the count on the head and the recent list at slot 40.
        List<StaffPunishments.Entry> history = punishments.history(target);
        info.add("");
        info.add(Lang.t("&7Punizioni nello storico: &f", "&7Punishments in history: &f") + history.size());

        set(4, Items.head(online, "&f&l" + target, info));

        // Reason buttons start on the second row and stop after slot 35, so at most 27 reasons are
        // shown and any further ones are left out.
        int slot = 9;
        boolean canPunish = viewer.hasPermission("prisma.punish");
        // Without prisma.punish the loop runs over an empty list, so no reason buttons appear.
        for (PunishReason reason : canPunish ? punishments.getReasons() : List.<PunishReason>of()) {
            if (slot > 35) {
                break;
            }
            // Both values are computed when the menu is drawn; the duration shown in the lore and
            // in the confirmation is this snapshot until the menu is redrawn.
            int previous = punishments.countFor(target, reason.getId());
            long next = punishments.nextDuration(target, reason);

            List<String> lore = new ArrayList<>();
            // Only ban reasons append a duration to the type label.
            lore.add(reason.getType().color + reason.getType().label()
                    + (reason.getType() == PunishReason.Type.BAN ? " &f" + Text.formatDuration(next) : ""));
            // The count picks singular or plural: 1 gives "1 time", 3 gives "3 times", and 0 adds
            // no line.
            if (previous > 0) {
                lore.add(Lang.t("&7Gia' punito per questo: &c", "&7Already punished for this: &c") + previous
                        + (previous == 1 ? Lang.t(" volta", " time") : Lang.t(" volte", " times")));
            }
            // The ladder line appears only for bans with more than one configured duration.
            if (reason.getType() == PunishReason.Type.BAN && reason.getDurations().size() > 1) {
                lore.add(Lang.t("&8Scala: ", "&8Ladder: ") + reason.getDurationsText());
            }
            lore.add(Lang.t("&7Testo: &f", "&7Text: &f") + reason.getReason());
            lore.add("");
            lore.add(Lang.t("&eClick: applica (chiede conferma)", "&eClick: apply (asks for confirmation)"));

            set(slot++, Items.of(reason.getIcon(), "&f" + reason.getName(), lore), e -> {
                String what = reason.getType() == PunishReason.Type.BAN
                        ? "Ban " + Text.formatDuration(next)
                        : reason.getType().label();
                // Nothing is applied on the first click: apply runs only when the confirmation is
                // accepted, and its returned string goes to done().
                confirm(what + Lang.t(" a ", ": ") + target, List.of(
                        Lang.t("&7Motivo: &f", "&7Reason: &f") + reason.getReason(), "&7" + what),
                        () -> done(punishments.apply(target, reason, by)));
            });
        }

        // A ban invented on the spot, outside the configured reasons.
        if (viewer.hasPermission("prisma.ban")) {
            set(37, Items.glow(Items.of("NAME_TAG",
                    Lang.t("&c&lBan inventato adesso", "&c&lCustom ban"),
                    Lang.t("&7Non c'e' il motivo giusto qui sopra?", "&7Is the right reason not listed above?"),
                    Lang.t("&7Scegli la durata con un click e", "&7Pick the duration with a click and"),
                    Lang.t("&7scrivi il motivo in chat.", "&7type the reason in chat."),
                    "", Lang.t("&eClick: apri", "&eClick: open")), true),
                    e -> new CustomBanMenu(plugin, viewer, this, target).open());
        }

        // Free-text punishments: the staff writes the reason in chat.
        if (viewer.hasPermission("prisma.kick")) {
            set(38, Items.of("LEATHER_BOOTS",
                    Lang.t("&6Espulsione", "&6Kick"),
                    online != null
                            ? Lang.t("&7Motivo scritto da te.", "&7Reason written by you.")
                            : Lang.t("&8Non e' online", "&8Not online"),
                    "",
                    Lang.t("&eClick: scrivi il motivo", "&eClick: type the reason")), e -> {
                // The lore reflects the state at draw time, so the handler re-checks that the
                // player is still online before asking for a reason.
                if (Bukkit.getPlayerExact(target) == null) {
                    viewer.sendMessage(Text.color("&c" + target + Lang.t(" non e' online.", " is not online.")));
                    return;
                }
                // The first callback receives the typed text and issues the kick tagged "custom";
                // the second reopens this menu.
                chat().ask(viewer, Lang.t("Motivo dell'espulsione di ", "Kick reason for ") + target,
                        reason -> done(punishments.kick(target, reason, by, "custom")),
                        this::open);
            });
        }
        // Warnings use the prisma.punish permission, the same one that gates the reason buttons.
        if (canPunish) {
            set(39, Items.of("PAPER",
                    Lang.t("&eAvviso", "&eWarning"),
                    online != null
                            ? Lang.t("&7Messaggio e titolo al giocatore,", "&7Message and title to the player,")
                            : Lang.t("&8Non e' online", "&8Not online"),
                    Lang.t("&7e resta nello storico.", "&7and it stays in the history."),
                    "",
                    Lang.t("&eClick: scrivi", "&eClick: write")), e -> {
                // A warning needs the target online now, whatever the lore said when the menu was
                // drawn.
                if (Bukkit.getPlayerExact(target) == null) {
                    viewer.sendMessage(Text.color("&c" + target + Lang.t(" non e' online.", " is not online.")));
                    return;
                }
                chat().ask(viewer, Lang.t("Testo dell'avviso per ", "Warning text for ") + target,
                        reason -> done(punishments.warn(target, reason, by, "custom")),
                        this::open);
            });
        }

        // Last punishments, newest first.
        List<String> recent = new ArrayList<>();
        // Walks the history from its last entry backwards and stops after five lines; with 8
        // entries it reads indices 7, 6, 5, 4 and 3.
        for (int i = history.size() - 1; i >= 0 && recent.size() < 5; i--) {
            StaffPunishments.Entry e = history.get(i);
            recent.add("&8" + Text.formatDate(e.when()) + " " + HistoryMenu.label(e.type())
                    + " &7" + e.reason());
        }
        // An empty history still shows one placeholder line above the click hint.
        if (recent.isEmpty()) {
            recent.add(Lang.t("&7Nessuna punizione.", "&7No punishments."));
        }
        recent.add("");
        recent.add(Lang.t("&eClick: storico completo", "&eClick: full history"));
        set(40, Items.of("BOOK", Lang.t("&bStorico", "&bHistory"), recent), e ->
                new HistoryMenu(plugin, viewer, this, target).open());

        // The unban button needs both an active ban at draw time and the permission; the
        // confirmation quotes the reason captured then.
        if (currentBan != null && viewer.hasPermission("prisma.unban")) {
            set(41, Items.of("MILK_BUCKET",
                    Lang.t("&aSbanna", "&aUnban"),
                    Lang.t("&7Toglie il ban attivo.", "&7Removes the active ban."), "",
                    Lang.t("&eClick: sbanna", "&eClick: unban")), e -> confirm(
                    Lang.t("Sbannare ", "Unban ") + target + "?", List.of(
                            Lang.t("&7Motivo del ban: &f", "&7Ban reason: &f") + currentBan.getReason()),
                    () -> done(punishments.unban(target, by))));
        }

        // Anti-cheat tests on the online player.
        if (online != null && viewer.hasPermission("prisma.test")) {
            set(42, Items.of("TOTEM_OF_UNDYING",
                    Lang.t("&bProva autototem", "&bAutototem test"),
                    Lang.t("&7Sposta il totem e misura la reazione.", "&7Moves the totem and measures the reaction."), "",
                    Lang.t("&eClick: avvia", "&eClick: start")), e -> test("autototem"));
            set(43, Items.of("SLIME_BALL",
                    Lang.t("&bProva knockback", "&bKnockback test"),
                    Lang.t("&7Una spinta come un colpo, poi misura", "&7A push like a hit, then measures"),
                    Lang.t("&7quanto si e' spostato.", "&7how far they moved."), "",
                    Lang.t("&eClick: avvia", "&eClick: start")), e -> test("knockback"));
            set(51, Items.of("ARMOR_STAND",
                    Lang.t("&bProva bot", "&bBot test"),
                    Lang.t("&7Un bot invisibile gli sta sopra la nuca", "&7An invisible bot hovers above their head"),
                    Lang.t("&7per qualche secondo: un umano non lo", "&7for a few seconds: a human can't"),
                    Lang.t("&7vede, un killaura lo colpisce.", "&7see it, a killaura hits it."), "",
                    Lang.t("&eClick: avvia", "&eClick: start")), e -> test("bot"));
        }

        // Freeze: the staff holds the player in place while checking for
        // hacks. A toggle, so the same click releases them.
        if (online != null && viewer.hasPermission("prisma.freeze")) {
            // The frozen state read here decides the icon, the texts and the glow; a click toggles
            // it, and redraw refreshes all three.
            boolean frozen = plugin.getStaff().getFreeze().isFrozen(online);
            set(44, Items.glow(Items.of(frozen ? "BLUE_ICE" : "ICE",
                    frozen ? Lang.t("&bLibera", "&bRelease") : "&bFreeze",
                    frozen ? Lang.t("&7E' bloccato per un controllo.", "&7Frozen for a check.")
                            : Lang.t("&7Bloccalo sul posto per un controllo hack:", "&7Freeze them in place for a hack check:"),
                    frozen ? "" : Lang.t("&7non si muove, non usa comandi, puo' solo scrivere.", "&7they can't move or use commands, only chat."),
                    "", "&eClick: " + (frozen ? Lang.t("liberalo", "release") : Lang.t("bloccalo", "freeze"))), frozen), e -> {
                // The player may have left since the draw, so the handler fetches them again
                // instead of using the captured instance.
                Player current = Bukkit.getPlayerExact(target);
                if (current == null) {
                    viewer.sendMessage(Text.color("&c" + target + Lang.t(" non e' online.", " is not online.")));
                    return;
                }
                // Immunity blocks only freezing; an immune player who is already frozen can still
                // be released.
                if (!plugin.getStaff().getFreeze().isFrozen(current) && current.hasPermission("prisma.immune")) {
                    viewer.sendMessage(Text.color("&c" + current.getName()
                            + Lang.t(" e' protetto (prisma.immune).", " is protected (prisma.immune).")));
                    return;
                }
                plugin.getStaff().getFreeze().toggle(current, viewer.getName());
                // Redrawing straight after the toggle makes the button show the new state.
                redraw();
            });
        }

        // Banwave: take the player out of the queue, or queue a ban for
        // the next wave.
        if (viewer.hasPermission("prisma.banwave") && (wave.isEnabled() || pending != null)) {
            // Queue removal is offered whenever an entry exists, even with the banwave disabled;
            // adding requires it enabled and prisma.punish.
            if (pending != null) {
                set(36, Items.of("TNT_MINECART",
                        Lang.t("&6In coda per la banwave", "&6Queued for the banwave"),
                        "&7" + wave.describe(pending), "&8" + pending.source(), "",
                        Lang.t("&cClick: togli dalla coda", "&cClick: remove from the queue")), e -> {
                    // Removal uses the UUID stored in the queue entry together with the menu's
                    // target name.
                    wave.remove(pending.uuid(), target);
                    viewer.sendMessage(Text.color("&8[&bPrisma&8] &a" + target
                            + Lang.t(" tolto dalla coda della banwave.", " removed from the banwave queue.")));
                    redraw();
                });
            } else if (viewer.hasPermission("prisma.punish")) {
                set(36, Items.of("TNT",
                        Lang.t("&6Metti nella banwave", "&6Add to the banwave"),
                        Lang.t("&7Non lo banna adesso: parte con la", "&7Doesn't ban them now: goes out with the"),
                        Lang.t("&7prossima ondata (", "&7next wave (") + wave.nextRunText() + "),",
                        Lang.t("&7insieme agli altri.", "&7together with the others."), "",
                        Lang.t("&eClick: scegli il motivo", "&eClick: pick the reason")), e ->
                        new ReasonPickerMenu(plugin, viewer, this, reason -> {
                            // The picker lists every reason, so non-ban reasons are rejected here;
                            // after this message the handler returns without reopening this menu.
                            if (reason.getType() != PunishReason.Type.BAN) {
                                viewer.sendMessage(Text.color(Lang.t("&cNella banwave vanno solo i ban: scegli un motivo di tipo ban.", "&cOnly bans go in the banwave: pick a ban-type reason.")));
                                return;
                            }
                            // A non-null result is an error message; either way this menu is
                            // reopened afterwards.
                            String error = wave.addManual(target, reason, "", 0L, by);
                            if (error != null) {
                                viewer.sendMessage(Text.color("&8[&bPrisma&8] &c" + error));
                            }
                            open();
                        }).open());
            }
        }

        // Returns to the menu that opened this one.
        back(45, parent);

        // Runs after every button is placed; rows 1-3, which hold the reasons, are not passed to
        // fillRow.
        fillRow(0);
        fillRow(4);
        fillRow(5);
    }

    /**
     * Opens the confirmation with this menu as its parent; the action runs only on acceptance.
     */
    private void confirm(String question, List<String> details, Runnable action) {
        new ConfirmMenu(plugin, viewer, this, question, details, action).open();
    }

    /**
     * A null result means success and sends nothing; any other string is shown to the viewer as an
     * error.
     */
    private void done(String error) {
        if (error != null) {
            viewer.sendMessage(Text.color("&8[&bPrisma&8] &c" + error));
        }
    }

    /**
     * Runs at click time, so an offline target only produces a message and no test is started.
     */
    private void test(String test) {
        Player online = Bukkit.getPlayerExact(target);
        if (online == null) {
            viewer.sendMessage(Text.color("&c" + target + Lang.t(" non e' online.", " is not online.")));
            return;
        }
        // The inventory is closed before the test starts, whether or not start() then returns an
        // error.
        viewer.closeInventory();
        String error = plugin.getStaff().getTests().start(test, online, viewer.getUniqueId(), false);
        if (error != null) {
            viewer.sendMessage(Text.color("&8[&bPrisma&8] &c" + error));
        }
    }

    /** Sus list, total VL, ping and the checks that flagged. */
    static List<String> playerInfo(PrismaPlugin plugin, PlayerData data) {
        // Assembles the lore lines for a player: suspicion score, total VL, ping, then the checks
        // with violations.
        List<String> out = new ArrayList<>();
        // The suspicion line is left out when the plugin has no suspicion service.
        if (plugin.getSuspicion() != null) {
            double score = plugin.getSuspicion().scoreOf(data.getUuid());
            out.add(Lang.t("&7Sospetto (sus list): ", "&7Suspicion (sus list): ") + plugin.getSuspicion().color(score)
                    + SuspicionService.round(score) + " &8(" + plugin.getSuspicion().level(score) + ")");
        }
        // Total VL is rounded to one decimal place for display.
        out.add(Lang.t("&7VL totale: &f", "&7Total VL: &f") + MathUtil.round(data.getTotalVl(), 1));
        out.add("&7Ping: &f" + data.getTransactionPing() + " ms");

        // Only the checks that flagged, worst first, at most six of them.
        List<Check> flagged = new ArrayList<>();
        for (Check check : data.getChecks()) {
            if (check.getViolations() > 0) {
                flagged.add(check);
            }
        }
        // Sorted by violation count, highest first, so the cap below keeps the worst checks.
        flagged.sort(Comparator.comparingDouble(Check::getViolations).reversed());
        if (!flagged.isEmpty()) {
            out.add("");
            out.add(Lang.t("&7Check segnalati:", "&7Flagged checks:"));
            // At most six checks are listed, and the count is truncated by the int cast: 4.8
            // violations shows as "x4".
            for (int i = 0; i < Math.min(6, flagged.size()); i++) {
                Check c = flagged.get(i);
                out.add("&8- &c" + c.getName() + " &7x" + (int) c.getViolations());
            }
        }
        return out;
    }
}
