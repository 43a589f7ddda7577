/*
 * Builds a five-row banwave page from the config and the live Banwave queue. It has an info item,
 * two config toggles and a cycling interval written through ConfigEditor, and, for viewers with
 * prisma.banwave, buttons to run, clear or add to the queue. Run and clear pass through
 * ConfirmMenu. A manual add asks for a name in chat, then opens ReasonPickerMenu through
 * pickReason, which accepts only ban-type reasons. The two middle rows list queued entries as
 * heads, with an overflow marker. Each change is saved, then followed by redraw or open so build
 * reads the state again.
 */
package dev.prisma.ac.gui.menu;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.gui.Items;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.gui.Menu;
import dev.prisma.ac.staff.Banwave;
import dev.prisma.ac.staff.BanwaveQueue;
import dev.prisma.ac.staff.ConfigEditor;
import dev.prisma.ac.staff.PunishReason;
import dev.prisma.ac.staff.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Banwave guidata: una pagina sola con tutto quello che conta guardare.
 */
public final class BanwaveMenu extends Menu {

	/** Passi selezionabili per ciclare "ogni quanto" con un click. */
	private static final int[] EVERY = {0, 15, 30, 60, 120, 360, 720, 1440};

	/**
	 * Menu that the back button in slot 36 returns to.
	 */
	private final Menu parent;

	public BanwaveMenu(PrismaPlugin plugin, Player viewer, Menu parent) {
		super(plugin, viewer);
		this.parent = parent;
	}

	@Override
	protected String title() {
		return "&8Banwave";
	}

	@Override
	protected int rows() {
		return 5;
	}

	/** Etichetta per un intervallo in minuti; zero o meno = "solo a comando". */
	static String everyLabel(int minutes) {
		// Zero or negative means no timer. Otherwise the minutes become milliseconds in long
		// arithmetic, so 60 becomes 3_600_000 and is formatted by Text.formatDuration.
		if (minutes <= 0) {
			return Lang.t("solo a comando", "on command only");
		}
		return Lang.t("ogni ", "every ") + Text.formatDuration(minutes * 60_000L);
	}

	@Override
	protected void build() {
		ConfigEditor editor = plugin.getStaff().getEditor();
		Banwave wave = plugin.getStaff().getBanwave();

		boolean on = editor.getBoolean("banwave.enabled", false);
		// Truncated to whole minutes.
		int every = (int) editor.getDouble("banwave.everyMinutes", 60D);
		// Snapshot taken once per build. The counts, the lore and the head slots reflect it, while
		// the run and clear handlers check wave.size() again at click time.
		List<BanwaveQueue.Entry> entries = wave.entries();
		// Checked at build time; it gates the action buttons and the right-click removal on queue
		// heads.
		boolean canRun = viewer.hasPermission("prisma.banwave");

		// Cosa fa, detto per benino. I ban dati a mano o per avvisi restano
		// sempre immediati: questo vale solo per cio' che Prisma decide da solo.
		List<String> info = new ArrayList<>();
		info.add(Lang.t("&7Stato: ", "&7Status: ")
				+ (on ? Lang.t("&aaccesa", "&aon") : Lang.t("&cspenta", "&coff")));
		info.add(Lang.t("&7In coda: &f", "&7Queued: &f") + entries.size());
		// The next run is shown only when the banwave is on; otherwise a dash is shown.
		info.add(Lang.t("&7Prossima ondata: &f", "&7Next wave: &f")
				+ (on ? wave.nextRunText() : "-"));
		info.add("");
		info.add(Lang.t("&7Accesa: i ban AUTOMATICI non partono",
				"&7On: AUTOMATIC bans are not issued"));
		info.add(Lang.t("&7subito, vanno in coda e partono tutti",
				"&7right away, they are queued and all go out"));
		info.add(Lang.t("&7insieme. Chi bara non capisce cosa",
				"&7together. Cheaters cannot tell what"));
		info.add(Lang.t("&7l'ha fatto beccare.",
				"&7got them caught."));
		info.add(Lang.t("&7Espulsioni, avvisi e i ban dati a mano",
				"&7Kicks, warnings and manual bans"));
		info.add(Lang.t("&7restano immediati.",
				"&7stay immediate."));
		// Warns when the banwave is off but entries are still queued.
		if (!on && !entries.isEmpty()) {
			info.add("");
			info.add(Lang.t("&cSpenta ma con ", "&cOff but with ")
					+ entries.size() + Lang.t(" in coda:", " queued:"));
			info.add(Lang.t("&clanciala o svuotala qui sotto.",
					"&crun it or clear it below."));
		}
		set(4, Items.of("TNT", "&c&lBanwave", info));

		set(10, Items.toggle(on, "Banwave",
				List.of(Lang.t("&7Spenta (di fabbrica): i ban automatici",
						"&7Off (factory default): automatic bans"),
						Lang.t("&7partono subito, come sempre.",
						"&7start right away, as always."))), click -> {
			editor.set("banwave.enabled", !on);
			editor.saveAndApply();
			redraw();
		});

		// Ogni quanto cade l'ondata: passi comodi selezionabili girando.
		int index = 0;
		for (int i = 0; i < EVERY.length; i++) {
			if (Math.abs(EVERY[i] - every) < Math.abs(EVERY[index] - every)) {
				index = i;
			}
		}
		List<String> everyLore = new ArrayList<>();
		everyLore.add(Lang.t("&7Quando parte l'ondata:", "&7When the wave runs:"));
		for (int i = 0; i < EVERY.length; i++) {
			everyLore.add((i == index ? "&a> " : "&8  ") + everyLabel(EVERY[i]));
		}
		everyLore.add("");
		everyLore.add(Lang.t("&aSinistro: avanti   &cDestro: indietro",
				"&aLeft: next   &cRight: back"));
		int chosen = index;
		set(11, Items.of("CLOCK", Lang.t("&bOgni quanto", "&bHow often"), everyLore), click -> {
			// Cycles with wraparound: a right click on 0 ("on command only") goes to 1440.
			int next = (chosen + (click.isRightClick() ? EVERY.length - 1 : 1)) % EVERY.length;
			editor.set("banwave.everyMinutes", EVERY[next]);
			editor.saveAndApply();
			redraw();
		});

		// L'annuncio al server: click per acceso/spento, shift+click per il testo.
		boolean announce = editor.getBoolean("banwave.announce", true);
		// Placeholders are swapped for sample values ("3" and "...") only for the preview lore,
		// not in the stored text.
		String message = editor.getString("banwave.message", "");
		set(12, Items.toggle(announce,
				Lang.t("Annuncio a tutti", "Announce to everyone"),
				List.of(Lang.t("&7Dopo l'ondata, a tutto il server:",
						"&7After the wave, to the whole server:"),
						message.isBlank()
								? Lang.t("&8(nessun messaggio)", "&8(no message)")
								: message.replace("%count%", "3").replace("%players%", "..."),
						"",
						Lang.t("&eShift+click: cambia il messaggio",
						"&eShift+click: change the message"),
						Lang.t("&8(%count% = quanti, %players% = i nomi)",
						"&8(%count% = how many, %players% = the names)"))), click -> {
			// Shift-click is checked first and returns, so it never flips the toggle.
			if (click.isShiftClick()) {
				chat().ask(viewer,
						Lang.t("Messaggio dell'ondata (%count% = quanti, %players% = i nomi, & per i colori)",
						"Wave message (%count% = how many, %players% = the names, & for colours)"),
						text -> {
							// The typed text is stored as given, without trimming.
							editor.set("banwave.message", text);
							editor.saveAndApply();
							open();
						}, this::open);
				return;
			}
			editor.set("banwave.announce", !announce);
			editor.saveAndApply();
			redraw();
		});

		// Lanciare / svuotare / aggiungere: solo con prisma.banwave.
		if (canRun) {
			set(14, Items.glow(Items.of("TNT",
					Lang.t("&c&lLancia adesso", "&c&lRun now"),
					entries.isEmpty()
							? Lang.t("&7La coda e' vuota.", "&7The queue is empty.")
							: Lang.t("&7Banna adesso i &f", "&7Bans the &f") + entries.size()
							+ Lang.t(" &7in coda.", " &7queued players now."),
					"",
					Lang.t("&eClick: lancia (chiede conferma)",
					"&eClick: run (asks for confirmation)")), !entries.isEmpty()), click -> {
				// Checks the live size, because the entries captured at build time may be stale.
				if (wave.size() == 0) {
					viewer.sendMessage(Text.color(Lang.t("&7La coda e' vuota.",
							"&7The queue is empty.")));
					return;
				}
				// The run callback passes a source text naming the viewer who launched the wave.
				new ConfirmMenu(plugin, viewer, this,
						Lang.t("Bannare adesso ", "Ban ") + wave.size()
						+ Lang.t(" giocatori?", " players now?"),
						List.of(Lang.t("&7Tutti quelli in coda, ognuno col suo motivo.",
								"&7Everyone in the queue, each with their own reason.")),
						() -> wave.run(Lang.t("lanciata da ", "launched by ") + viewer.getName()))
						.open();
			});

			set(15, Items.of("BUCKET", Lang.t("&6Svuota la coda", "&6Clear the queue"),
					Lang.t("&7Toglie tutti dalla coda: nessuno", "&7Removes everyone from the queue: nobody"),
					Lang.t("&7viene bannato.", "&7gets banned."),
					"",
					Lang.t("&eClick: svuota (chiede conferma)",
					"&eClick: clear (asks for confirmation)")), click -> {
				if (wave.size() == 0) {
					viewer.sendMessage(Text.color(Lang.t("&7La coda e' gia' vuota.",
							"&7The queue is already empty.")));
					return;
				}
				new ConfirmMenu(plugin, viewer, this,
						Lang.t("Svuotare la coda?", "Clear the queue?"),
						List.of("&7" + wave.size() + Lang.t(" giocatori tolti, nessun ban.",
								" players removed, no bans.")),
						() -> {
							// clear returns how many entries were removed, and that count is
							// reported before the page reopens.
							int n = wave.clear();
							viewer.sendMessage(Text.color("&8[&bPrisma&8] "
									+ Lang.t("&aCoda svuotata (", "&aQueue cleared (") + n
									+ Lang.t(" tolti).", " removed).")));
							open();
						}).open();
			});

			// Aggiunta a mano: il nome si scrive in chat, il motivo si sceglie
			// col menu a bottoni.
			set(16, Items.of("NAME_TAG", Lang.t("&bMetti in coda un giocatore", "&bQueue a player"),
					on ? Lang.t("&7Scrivi il nome, poi scegli il motivo.",
							"&7Type the name, then pick the reason.")
							: Lang.t("&8Prima accendi la banwave.", "&8Turn on the banwave first."),
					"",
					Lang.t("&eClick: scrivi il nome", "&eClick: type the name")), click -> {
				// Reads the live enabled state instead of the value captured when the page was
				// built.
				if (!wave.isEnabled()) {
					viewer.sendMessage(Text.color(Lang.t("&cPrima accendi la banwave.",
							"&cTurn on the banwave first.")));
					return;
				}
				// Checked before the chat prompt, so the viewer is not asked for a name that could
				// not be used.
				if (!viewer.hasPermission("prisma.punish")) {
					viewer.sendMessage(Text.color(Lang.t("&cServe prisma.punish per scegliere un motivo.",
							"&cYou need prisma.punish to pick a reason.")));
					return;
				}
				chat().ask(viewer, Lang.t("Nome del giocatore da mettere in coda",
						"Name of the player to queue"),
						name -> pickReason(name.trim()), this::open);
			});
		}

		// La coda vera e propria: chi e' in lista, da quando e che motivo.
		int slot = 18;
		// Heads fill slots 18 to 35, two rows. With more than 18 entries, slot 35 becomes an
		// overflow marker. For example, 20 entries put heads in 18–34 and "+3" in 35. With exactly
		// 18, slot 35 holds the last head.
		for (BanwaveQueue.Entry entry : entries) {
			// Stops once the two rows are full.
			if (slot > 35) {
				break;
			}
			if (slot == 35 && entries.size() > 18) {
				set(35, Items.of("PAPER", "&7+" + (entries.size() - 17)
						+ Lang.t(" altri", " more"),
						Lang.t("&7Tutta la coda: &f/banwave list",
								"&7Full queue: &f/banwave list")));
				break;
			}
			// A null result means the player is offline, which also decides the Online/Offline
			// lore line.
			Player online = Bukkit.getPlayer(entry.uuid());
			List<String> lore = new ArrayList<>();
			lore.add("&7" + wave.describe(entry));
			// The source line is added only when it has text.
			if (!entry.source().isEmpty()) {
				lore.add("&8" + entry.source());
			}
			lore.add(Lang.t("&8In coda dal ", "&8Queued since ")
					+ Text.formatDate(entry.added()));
			lore.add(online != null ? "&aOnline" : "&8Offline");
			lore.add("");
			lore.add(Lang.t("&eSinistro: menu ban", "&eLeft: ban menu"));
			if (canRun) {
				lore.add(Lang.t("&cDestro: togli dalla coda",
						"&cRight: remove from queue"));
			}
			// Captured for the click lambda.
			String name = entry.name();
			set(slot++, Items.head(online, "&f" + name, lore), click -> {
				if (click.isRightClick()) {
					// The handler exists for every viewer, so the permission is checked again
					// here, not only in the lore.
					if (!canRun) {
						return;
					}
					// Returns null when the entry is no longer queued, for example after a run or
					// clear since this page was built.
					BanwaveQueue.Entry removed = wave.remove(entry.uuid(), name);
					viewer.sendMessage(Text.color("&8[&bPrisma&8] " + (removed != null
							? "&a" + name + Lang.t(" tolto dalla coda.", " removed from the queue.")
							: "&7" + name + Lang.t(" non era piu' in coda.", " was no longer queued."))));
					redraw();
					return;
				}
				// Il menu ban si apre solo con prisma.punish.
				if (viewer.hasPermission("prisma.punish")) {
					// Without prisma.punish a left click does nothing.
					new PunishMenu(plugin, viewer, this, name).open();
				}
			});
		}
		// Slot 22 lies inside the queue rows, so the placeholder goes there only when no head
		// does.
		if (entries.isEmpty()) {
			set(22, Items.of("LIME_STAINED_GLASS_PANE",
					Lang.t("&7Nessuno in coda", "&7Nobody queued")));
		}

		// Filler covers rows 0, 1 and 4 only; the queue rows 2 and 3 are not filled.
		back(36, parent);
		fillRow(0);
		fillRow(1);
		fillRow(4);
	}

	/** Aggiunta a mano dal menu: serve un motivo di tipo ban, scelto ai bottoni. */
	private void pickReason(String name) {
		// An empty name returns to this page without opening the picker.
		if (name.isEmpty()) {
			open();
			return;
		}
		new ReasonPickerMenu(plugin, viewer, this, reason -> {
			// A non-ban reason gets a message and a return, with no add and no reopening of this
			// page.
			if (reason.getType() != PunishReason.Type.BAN) {
				viewer.sendMessage(Text.color(Lang.t("&cNella banwave vanno solo i ban: scegli un motivo di tipo ban.",
						"&cOnly bans go into the banwave: pick a ban-type reason.")));
				return;
			}
			// A null result means the entry was added; otherwise the returned text is shown as an
			// error.
			String error = plugin.getStaff().getBanwave().addManual(name, reason, "", 0L, viewer.getName());
			if (error != null) {
				viewer.sendMessage(Text.color("&8[&bPrisma&8] &c" + error));
			}
			// Reopens this page whether or not the add succeeded.
			open();
		}).open();
	}
}
