package dev.prisma.ac.staff;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.punish.PunishmentService;

import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Staff alerts. The format comes from config, with the usual placeholders
 * (%player% %check% %info% %vl% %ping% %tps% %count% %seconds% %client-brand% %client%).
 * VL is colored with the alert-severity thresholds. The hover also shows the
 * client brand.
 * When alert buttons are on, each alert gets the buttons M (mute),
 * S (follow only this player), V (confirm) and F (false positive).
 *
 * With a grouping window > 0, repeated flags of a player and check become a
 * single summary line per window: the first flag goes out individually.
 */
public final class Alerts {

    private final PrismaPlugin plugin;
    private final AlertGroups groups = new AlertGroups();
    private final AlertFilters filters = new AlertFilters();

    public Alerts(PrismaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Formats an alert based on config. */
    public String format(PlayerData data, Check check, String info) {
        // Single alerts pass count 1 and span 0, so %count% shows 1 and %seconds% shows 1.
        return format(plugin.getSettings().getAlertFormat(), data.getUuid(), data.getName(),
                check.getCategory() + " " + check.getName(), info,
                data.getTotalVl(), data.getTransactionPing(), 1, 0);
    }

    /**
     * Formats with an explicit pattern. Summaries use the grouping tokens
     * %count% and %seconds%; single alerts pass count=1 and span=0.
     */
    private String format(String pattern, UUID uuid, String name, String check, String info,
                          double vl, int ping, int count, long spanMs) {
        FileConfiguration cfg = plugin.getConfig();
        // Severity color for VL.
        String color = "";
        if (cfg.getBoolean("alert-severity.enabled", true)) {
            double medium = cfg.getDouble("alert-severity.medium", 5);
            double high = cfg.getDouble("alert-severity.high", 15);
            // Both thresholds are inclusive. With the defaults, VL 15 is red, 5 is yellow and 4.9
            // is green. When disabled, VL has no color prefix.
            color = vl >= high ? "&c" : vl >= medium ? "&e" : "&a";
        }
        String brand = plugin.getStaff().getBrands().brand(uuid);
        String text = pattern
                .replace("%player%", name)
                .replace("%check%", check)
                .replace("%info%", info)
                .replace("%vl%", color + MathUtil.round(vl, 1))
                .replace("%ping%", String.valueOf(ping))
                .replace("%tps%", String.valueOf(MathUtil.round(plugin.getStaff().getTps(), 1)))
                .replace("%count%", String.valueOf(count))
                .replace("%seconds%", String.valueOf(Math.max(1, Math.round(spanMs / 1000.0))))
                // %client-brand% first, so %client% does not eat its prefix.
                .replace("%client-brand%", brand)
                .replace("%client%", brand);
        return Text.color(text);
    }

    /**
     * Sends the alert to the alert viewers, with hover details and the
     * configurable click command.
     */
    public void alert(PlayerData data, Check check, String info, String message) {
        // Per-check switch (checks.<name>.alerts), defaulting to the bundled config value.
        Configuration factory = plugin.getConfig().getDefaults();
        // With no defaults, or a check absent from them, the fallback is 1, meaning alerts on.
        double factoryAlerts = factory == null ? 1 : factory.getDouble("checks." + check.getName() + ".alerts", 1);
        // Values below 0.5 disable the check's alerts: 0 turns them off, 1 keeps them on. Disabled
        // checks return before grouping, so they never open or fill a group.
        if (plugin.getSettings().getCheckValue(check.getName(), "alerts", factoryAlerts) < 0.5) return;
        StaffTools tools = plugin.getTools();
        // Without tools the window is 0, so every flag is sent individually.
        long window = tools == null ? 0 : tools.getGroupWindowMs();
        // Grouping: only the first flag of a group is sent here, the rest go into the summary.
        if (!groups.onFlag(data.getUuid(), data.getName(), check.getName(), check.getCategory(),
                info, data.getTotalVl(), data.getTransactionPing(), System.currentTimeMillis(), window)) return;
        // The hover shows current data, while message was formatted by the caller.
        StringBuilder hover = new StringBuilder()
                .append("&b").append(check.getCategory()).append(" &f").append(check.getName())
                .append("\n&7").append(info)
                .append(Lang.t("\n\n&7VL totale: &f", "\n\n&7Total VL: &f")).append(MathUtil.round(data.getTotalVl(), 1))
                .append(Lang.t("\n&7VL punizioni: &f", "\n&7Punishment VL: &f")).append(MathUtil.round(data.getPunishVl(), 1))
                .append("\n&7Ping: &f").append(data.getTransactionPing()).append(" ms")
                .append("\n&7Client: &f").append(plugin.getStaff().getBrands().brand(data.getUuid()));
        send(data.getUuid(), data.getName(), check.getName(), message, hover);
    }

    /**
     * Closes the grouping windows that expired: for each group with pending flags it sends
     * the summary line with the last info and VL seen.
     */
    public void flushGroups() {
        StaffTools tools = plugin.getTools();
        // If tools disappear while groups exist, the window becomes 0 and flush closes every group
        // at once. Pending ones give a summary and the rest are dropped.
        long window = tools == null ? 0 : tools.getGroupWindowMs();
        // With no groups there is nothing to close, so the pattern is not read.
        if (groups.size() == 0) return;
        // The pattern is read from config on every flush, with a default chosen by the current
        // language.
        String pattern = plugin.getConfig().getString("alert-group-format",
                Lang.t("&8[&bPrisma&8] &f%player% &7ha fallito &f%check% &cx%count% &8(%seconds%s, ultimo: &7%info%&8) &8[%vl%&8]",
                        "&8[&bPrisma&8] &f%player% &7failed &f%check% &cx%count% &8(%seconds%s, last: &7%info%&8) &8[%vl%&8]"));
        // flush rolls over or removes each group it returns, so the same flags are not summarised
        // twice.
        for (AlertGroups.Summary s : groups.flush(System.currentTimeMillis(), window)) {
            // Category and check are joined the same way as for single alerts, so %check% looks
            // alike in both.
            String message = format(pattern, s.uuid(), s.name(), s.category() + " " + s.check(),
                    s.lastInfo(), s.vl(), s.ping(), s.count(), s.spanMs());
            StringBuilder hover = new StringBuilder()
                    .append("&b").append(s.category()).append(" &f").append(s.check())
                    .append("\n&f").append(s.count()).append(Lang.t(" &7flag in &f", " &7flags in &f"))
                    .append(Math.max(1, Math.round(s.spanMs() / 1000.0))).append(" s")
                    .append(Lang.t("\n&7Ultimo: &f", "\n&7Last: &f")).append(s.lastInfo())
                    .append(Lang.t("\n\n&7VL totale: &f", "\n\n&7Total VL: &f")).append(MathUtil.round(s.vl(), 1))
                    .append("\n&7Ping: &f").append(s.ping()).append(" ms");
            // Summaries go through the same watchlist mark, click line and viewer filters as
            // single alerts.
            send(s.uuid(), s.name(), s.check(), message, hover);
        }
    }

    /**
     * Shared send for alerts and summaries: adds the Watchlist mark and the
     * "Click:" line from alert-click, then sends to the alert viewers whose filters allow it.
     */
    private void send(UUID target, String name, String checkName, String message, StringBuilder hover) {
        // Watchlist marker: prefix on the line, and in the hover the reason, when there is one.
        Watchlist watch = plugin.getStaff() == null ? null : plugin.getStaff().getWatchlist();
        if (watch != null && watch.isWatched(target)) {
            // Only the prefix is colored here, because message arrives already formatted.
            message = Text.color("&6[S] ") + message;
            Watchlist.Entry e = watch.entry(target);
            if (e != null) {
                hover.append(Lang.t("\n&6Sorvegliato", "\n&6Watched"))
                        .append(e.reason().isBlank() ? "" : "&7: " + e.reason());
            }
        }
        // Click command from alert-click (%player%), mapped to our own command labels.
        String click = plugin.getSettings().getAlertClick();
        // A missing or blank alert-click gives neither a click event nor a Click line in the
        // hover.
        String command = click != null && !click.isBlank()
                ? StaffCommandLabels.toOurs(click.replace("%player%", name))
                : null;
        if (command != null) {
            hover.append("\n\n&eClick: &f").append(command);
        }
        TextComponent line = new TextComponent(TextComponent.fromLegacyText(message));
        line.setHoverEvent(hoverOf(hover.toString()));
        if (command != null) {
            line.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        }
        // Extra buttons: when they're off, the alert stays a single plain line.
        StaffTools tools = plugin.getTools();
        if (tools != null && tools.isAlertButtons()) {
            // The buttons set their own click and hover, so pressing one runs its command and not
            // the line's click command.
            TextComponent full = new TextComponent(line);
            full.addExtra(new TextComponent(" "));
            // The hover promises 10 minutes, so it must change together with the 10 in the
            // command.
            full.addExtra(button("&8[&7M&8]", "/prisma alerts mute " + name + " 10",
                    Lang.t("&7Silenzia &f", "&7Mute &f") + name + Lang.t(" &7per 10 minuti\n&8(solo per te, gli altri lo vedono)",
                            " &7for 10 minutes\n&8(only for you, the others still see it)")));
            full.addExtra(button("&8[&7S&8]", "/prisma alerts focus " + name,
                    Lang.t("&7Segui solo &f", "&7Follow only &f") + name
                            + Lang.t("&7: arrivano solo i suoi alert\n&8/prisma alerts focus off per tornare",
                            "&7: you only get their alerts\n&8/prisma alerts focus off to go back")));
            // The check name is passed without its category, matching the names used in the V and
            // F commands.
            full.addExtra(button("&8[&aV&8]", "/prisma confirm " + name + " " + checkName,
                    Lang.t("&7Questo avviso di &f", "&7This &f") + checkName
                            + Lang.t(" &7era &agiusto\n", " &7alert was &acorrect\n")
                            + Lang.t("&8Conta nella precisione del check: /prisma taratura",
                                    "&8Counts toward the check's precision: /prisma tuning")));
            full.addExtra(button("&8[&cF&8]", "/prisma fp " + name + " " + checkName,
                    Lang.t("&7Questo avviso di &f", "&7This &f") + checkName
                            + Lang.t(" &7era un &cfalso positivo\n", " &7alert was a &cfalse positive\n")
                            + Lang.t("&8Conta nella precisione del check: /prisma taratura",
                                    "&8Counts toward the check's precision: /prisma tuning")));
            line = full;
        }
        // now is taken once, so every viewer in this send is judged against the same time.
        long now = System.currentTimeMillis();
        for (UUID uuid : plugin.getAlertViewers()) {
            // wants may remove an expired mute as a side effect. Filters are checked before the
            // player lookup.
            if (!filters.wants(uuid, target, now)) continue;
            Player viewer = Bukkit.getPlayer(uuid);
            // Viewers in the list who are not online are skipped.
            if (viewer != null) viewer.spigot().sendMessage(line);
        }
    }

    /** Forgets the grouped flags of a player. */
    public void forget(UUID uuid) {
        // Only the grouping state is cleared. Mutes and focus are keyed by viewer and are removed
        // through the filters.
        groups.forget(uuid);
    }

    /** Per-viewer alert filters: who is muted and who is followed. Consulted in send. */
    public AlertFilters getFilters() {
        return filters;
    }

    /**
     * Punishment suggestion for staff with prisma.punish: [PUNISH] opens the
     * punishment menu, [APPLY] applies the ladder's reason when there is one.
     * It does not punish by itself.
     */
    public void suggestPunishment(PlayerData data, Check check, PunishmentService.Step step, double vl) {
        String name = data.getName();
        TextComponent line = new TextComponent(TextComponent.fromLegacyText(
                Text.color("&8[&bPrisma&8] &f" + name + Lang.t(" &7ha raggiunto &c", " &7reached &c")
                        + step.getKey() + " &8(VL " + MathUtil.round(vl, 1) + ", "
                        + check.getName() + ") ")));
        line.addExtra(button(Lang.t("&c&l[PUNISCI]", "&c&l[PUNISH]"), "/pban " + name, Lang.t("&7Apre il menu punizioni di &f", "&7Opens the punishment menu for &f") + name
                + Lang.t("\n&7La scala suggerisce: &f", "\n&7The ladder suggests: &f") + step.describe()
                + Lang.t("\n\n&8Le punizioni automatiche sono spente", "\n\n&8Automatic punishments are off")
                + Lang.t("\n&8o questo check e' in modalita' manuale.", "\n&8or this check is in manual mode.")));
        // The suggested reason directly, when it exists.
        PunishReason reason = step.getReasonId() == null ? null
                : plugin.getStaff().getPunishments().getReason(step.getReasonId());
        // The APPLY button appears only when the step has a reason id and that id resolves to a
        // reason.
        if (reason != null) {
            line.addExtra(new TextComponent(" "));
            line.addExtra(button(Lang.t("&6[APPLICA: ", "&6[APPLY: ") + reason.getName() + "]",
                    "/pban " + name + " " + reason.getId(),
                    Lang.t("&7Applica subito il motivo &f", "&7Immediately apply the reason &f") + reason.getName()
                            + Lang.t("\n&7(chiede conferma)", "\n&7(asks for confirmation)")));
        }
        line.addExtra(new TextComponent(" "));
        line.addExtra(button("&7[INFO]", "/prisma info " + name, Lang.t("&7Buffer e flag di tutti i check", "&7Buffers and flags of all checks")));
        for (UUID uuid : plugin.getAlertViewers()) {
            Player viewer = Bukkit.getPlayer(uuid);
            // Suggestions skip grouping and the mute and focus filters. Only the prisma.punish
            // permission decides who sees them.
            if (viewer != null && viewer.hasPermission("prisma.punish")) viewer.spigot().sendMessage(line);
        }
        // The log line is written even when no viewer received the suggestion.
        plugin.getLogger().info(Lang.t("[suggerimento] ", "[suggestion] ") + name + Lang.t(" ha raggiunto ", " reached ") + step.getKey()
                + " (vl " + MathUtil.round(vl, 1) + ", " + check.getName() + Lang.t("): lo decide lo staff", "): staff decides"));
    }

    /**
     * Suggestion when a player's flags on a check reach its threshold: [PUNISH]
     * button and, when a reason is given, an [APPLY: reason] button.
     * It does not punish by itself.
     */
    public void suggestCheck(PlayerData data, Check check, int flags, PunishReason reason) {
        String name = data.getName();
        TextComponent line = new TextComponent(TextComponent.fromLegacyText(
                Text.color("&8[&bPrisma&8] &f" + name + Lang.t(" &7ha fatto &c", " &7reached &c") + flags
                        + Lang.t(" flag &7di &f", " flags &7on &f") + check.getName() + " ")));
        line.addExtra(button(Lang.t("&c&l[PUNISCI]", "&c&l[PUNISH]"), "/pban " + name, Lang.t("&7Apre il menu punizioni di &f", "&7Opens the punishment menu for &f") + name));
        if (reason != null) {
            line.addExtra(new TextComponent(" "));
            line.addExtra(button(Lang.t("&6[APPLICA: ", "&6[APPLY: ") + reason.getName() + "]",
                    "/pban " + name + " " + reason.getId(),
                    Lang.t("&7Applica subito &f", "&7Immediately apply &f") + reason.getName()
                            + Lang.t("\n&7(chiede conferma)", "\n&7(asks for confirmation)")));
        }
        for (UUID uuid : plugin.getAlertViewers()) {
            Player viewer = Bukkit.getPlayer(uuid);
            // As with suggestPunishment, only online viewers with prisma.punish get it, and
            // filters are not consulted.
            if (viewer != null && viewer.hasPermission("prisma.punish")) viewer.spigot().sendMessage(line);
        }
        plugin.getLogger().info(Lang.t("[suggerimento] ", "[suggestion] ") + name + ": " + flags + Lang.t(" flag di ", " flags on ")
                + check.getName() + Lang.t(" (soglia del check): lo decide lo staff", " (check threshold): staff decides"));
    }

    /**
     * Sends a message to the given staff member and, if everyone is set, to all
     * other alert viewers too. The message is always logged without colors.
     */
    public void report(UUID staff, boolean everyone, String message) {
        String text = Text.color("&8[&bPrisma&8] " + message);
        if (staff != null) {
            Player player = Bukkit.getPlayer(staff);
            if (player != null) player.sendMessage(text);
        }
        if (everyone) {
            for (UUID uuid : plugin.getAlertViewers()) {
                // The staff member already got the message above. With staff null the comparison
                // is false, so every viewer gets it.
                if (uuid.equals(staff)) continue;
                Player viewer = Bukkit.getPlayer(uuid);
                if (viewer != null) viewer.sendMessage(text);
            }
        }
        // Color codes are stripped after Text.color, so the log holds plain text.
        plugin.getLogger().info(ChatColor.stripColor(text));
    }

    /** Clickable label that runs command, with a hover text. */
    private static TextComponent button(String label, String command, String hover) {
        TextComponent button = new TextComponent(TextComponent.fromLegacyText(Text.color(label)));
        button.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        button.setHoverEvent(hoverOf(hover));
        return button;
    }

    private static HoverEvent hoverOf(String legacy) {
        // Uses the fully qualified hover Text, because Text here means this package's class.
        BaseComponent[] parts = TextComponent.fromLegacyText(Text.color(legacy));
        return new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new Content[]{new net.md_5.bungee.api.chat.hover.content.Text(parts)});
    }
}
