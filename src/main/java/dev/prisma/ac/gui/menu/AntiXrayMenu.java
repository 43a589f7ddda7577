/*
 * Builds a four-row page that reads the block anti-xray settings through the staff ConfigEditor,
 * shows each one as an item, and writes the changed value back when clicked. Every click handler
 * keeps the same order: set the key, call saveAndApply, then redraw so build runs again and reads
 * the fresh values. The cycling items mark the preset nearest the stored number, so a value edited
 * by hand still highlights one entry. Excluded worlds are edited through a chat prompt that
 * reopens the page afterwards, and the advanced button hands the whole section to SectionMenu.
 */
package dev.prisma.ac.gui.menu;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.gui.Items;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.gui.Menu;
import dev.prisma.ac.staff.ConfigEditor;
import dev.prisma.ac.staff.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Player;

/**
 * Impostazioni dell'anti-xray: una pagina sola con i punti che servono davvero.
 * Tutto quello che resta si fa da qui sotto, nell'editor per sezioni.
 */
public final class AntiXrayMenu extends Menu {

	/**
	 * Prefix for every config key this page reads or writes; the advanced button passes the same
	 * section without the trailing dot.
	 */
	private static final String P = "antiEsp.blocks.";

	/** Livelli di finti: basso, normale, alto. I numeri sono la densita' dei finti. */
	private static final Object[][] AMOUNTS = {
			{"Pochi", 0.03D}, {"Normali", 0.06D}, {"Tanti", 0.10D}};

	/** Livelli sotto il deepslate: quanti blocchi si vedono ancora sotto di te. */
	private static final int[] DEPTHS = {16, 24, 32, 48};

	/**
	 * Menu that the back button in slot 27 returns to.
	 */
	private final Menu parent;

	public AntiXrayMenu(PrismaPlugin plugin, Player viewer, Menu parent) {
		super(plugin, viewer);
		this.parent = parent;
	}

	@Override
	protected String title() {
		return "&8Anti-xray";
	}

	@Override
	protected int rows() {
		return 4;
	}

	@Override
	protected void build() {
		// The handlers below capture this editor and the values read from it during this build.
		ConfigEditor editor = plugin.getStaff().getEditor();

		// A missing key reads as true, so anti-xray counts as on unless it is switched off.
		boolean on = editor.getBoolean(P + "enabled", true);
		set(4, Items.of("DIAMOND_ORE", "&b&lAnti-xray",
				Lang.t("&7Chi usa l'xray vede solo roccia e",
				"&7Anyone using xray sees only stone and"),
				Lang.t("&7minerali finti. Chi gioca normale non",
				"&7fake ores. Players playing normally"),
				Lang.t("&7nota niente: i blocchi veri arrivano",
				"&7notice nothing: the real blocks arrive"),
				Lang.t("&7appena diventano visibili.",
				"&7as soon as they become visible."),
				"",
				Lang.t("&7Stato: ", "&7Status: ")
						+ (on ? Lang.t("&aacceso", "&aon") : Lang.t("&cspento", "&coff"))));

		set(10, Items.toggle(on, "Anti-xray",
				List.of(Lang.t("&7Tutto l'anti-xray dei blocchi.",
						"&7The whole block anti-xray."))), click -> {
			// Writes the inverse of the value captured at build time; this is correct only because
			// redraw rebuilds the handler with the new value after each click.
			editor.set(P + "enabled", !on);
			editor.saveAndApply();
			redraw();
		});

		// Quanti minerali finti nella roccia.
		double density = editor.getDouble(P + "fake.density", 0.06D);
		// The search starts at the first preset and moves only on a strictly smaller distance, so
		// ties keep the earlier preset. For example, 0.09 is 0.03 from 0.06 but 0.01 from 0.10, so
		// the last preset is marked.
		int current = 0;
		for (int i = 0; i < AMOUNTS.length; i++) {
			// The casts rely on every second column of AMOUNTS holding a Double, which the
			// autoboxed D literals give.
			if (Math.abs(density - (Double) AMOUNTS[i][1])
					< Math.abs(density - (Double) AMOUNTS[current][1])) {
				current = i;
			}
		}
		List<String> amountLore = new ArrayList<>();
		amountLore.add(Lang.t("&7Quanti minerali finti nella roccia:",
				"&7How many fake ores in the stone:"));
		for (int i = 0; i < AMOUNTS.length; i++) {
			// The percent shown is the density times 100, rounded, so 0.06 shows as 6.
			amountLore.add((i == current ? "&a> " : "&8  ") + AMOUNTS[i][0]
					+ " &8(" + Math.round(((Double) AMOUNTS[i][1]) * 100D) + "%)");
		}
		amountLore.add("");
		amountLore.add(Lang.t("&8Piu' finti = l'xray e' piu' inutile, ma i",
				"&8More fakes = xray is more useless, but"));
		amountLore.add(Lang.t("&8chunk pesano un po' di piu'.",
				"&8chunks weigh a bit more."));
		amountLore.add(Lang.t("&eClick: cambia", "&eClick: change"));
		// Copied into an effectively final local so the lambda can capture it.
		int chosen = current;
		set(11, Items.of("GOLD_ORE", Lang.t("&bMinerali finti",
				"&bFake ores"), amountLore), click -> {
			// A left click adds 1. A right click adds length minus 1, which modulo the length
			// steps back one: from index 0 it gives (0+2)%3 = 2, the last preset. A non-preset
			// density is replaced by a preset on the first click.
			int next = (chosen + (click.isRightClick() ? AMOUNTS.length - 1 : 1))
					% AMOUNTS.length;
			editor.set(P + "fake.density", AMOUNTS[next][1]);
			editor.saveAndApply();
			redraw();
		});

		// Sotto il deepslate non si vede niente
		// di quello che c'e sotto di te.
		boolean depth = editor.getBoolean(P + "depth.enabled", true);
		set(12, Items.toggle(depth,
				Lang.t("Sotto il deepslate non si vede",
				"Hide what is below the deepslate"),
				List.of(Lang.t("&7Sopra il deepslate: non arriva niente",
						"&7Above the deepslate: you receive nothing"),
						Lang.t("&7di quello che c'e' sotto il deepslate.",
						"&7of what is below the deepslate."),
						Lang.t("&7Nel deepslate: non arriva niente oltre",
						"&7In the deepslate: you receive nothing beyond"),
						Lang.t("&7qualche blocco sotto di te.",
						"&7a few blocks below you."),
						Lang.t("&7Al posto dei blocchi: roccia piena, mai",
						"&7In place of the blocks: solid stone, never"),
						Lang.t("&7il vuoto. Senza xray non si nota.",
						"&7empty space. Without xray it goes unnoticed."))),
				click -> {
					// Same flip-and-rebuild pattern as the main toggle.
					editor.set(P + "depth.enabled", !depth);
					editor.saveAndApply();
					redraw();
				});

		// Quanto si vede sotto il deepslate.
		int below = (int) editor.getDouble(P + "depth.below", 24D);
		// Starts at index 1 (24) rather than 0, so a tie with 16 keeps 24. For example, 20 is 4
		// from both and stays at 24, while 40 is 8 from both 32 and 48 and keeps 32.
		int belowIndex = 1;
		for (int i = 0; i < DEPTHS.length; i++) {
			if (Math.abs(DEPTHS[i] - below) < Math.abs(DEPTHS[belowIndex] - below)) {
				belowIndex = i;
			}
		}
		List<String> belowLore = new ArrayList<>();
		belowLore.add(Lang.t("&7Nel deepslate si vede fino a:",
				"&7In the deepslate you can see down to:"));
		for (int i = 0; i < DEPTHS.length; i++) {
			belowLore.add((i == belowIndex ? "&a> " : "&8  ") + DEPTHS[i]
					+ Lang.t(" blocchi sotto di te", " blocks below you"));
		}
		belowLore.add("");
		belowLore.add(Lang.t("&8Meno = piu' sicuro; piu' = meno chunk da",
				"&8Less = safer; more = fewer chunks to"));
		belowLore.add(Lang.t("&8rimandare quando scendi.",
				"&8resend when you go down."));
		belowLore.add(Lang.t("&eClick: cambia", "&eClick: change"));
		// Effectively final copy for the lambda.
		int bi = belowIndex;
		set(13, Items.of("DEEPSLATE", Lang.t("&bQuanto si vede sotto",
				"&bHow far down you can see"), belowLore), click -> {
			// Wraps around: a left click on 48 goes back to 16.
			int next = (bi + (click.isRightClick() ? DEPTHS.length - 1 : 1)) % DEPTHS.length;
			// Stored as an int even though it is read back with getDouble.
			editor.set(P + "depth.below", DEPTHS[next]);
			editor.saveAndApply();
			redraw();
		});

		boolean containers = editor.getBoolean(P + "hideContainers", true);
		set(14, Items.toggle(containers,
				Lang.t("Nascondi casse e contenitori", "Hide chests and containers"),
				List.of(Lang.t("&7Casse, barili, shulker, forni... chiusi",
						"&7Chests, barrels, shulkers, furnaces... enclosed"),
						Lang.t("&7nella roccia non si vedono con l'xray.",
						"&7in stone can't be seen with xray."))),
				click -> {
					editor.set(P + "hideContainers", !containers);
					editor.saveAndApply();
					redraw();
				});

		boolean rare = editor.getBoolean(P + "hideRare", true);
		set(15, Items.toggle(rare,
				Lang.t("Nascondi spawner e blocchi rari", "Hide spawners and rare blocks"),
				List.of(Lang.t("&7Spawner, trial spawner, vault, portali",
						"&7Spawners, trial spawners, vaults, End"),
						Lang.t("&7dell'End, sabbia sospetta...",
						"&7portals, suspicious sand..."))),
				click -> {
					editor.set(P + "hideRare", !rare);
					editor.saveAndApply();
					redraw();
				});

		// A che mondi si applica. Per esclusione: di base e' attivo ovunque,
		// e si toglie di mezzo solo dove serve.
		List<String> disabled = editor.getStringList(P + "disabledWorlds");
		List<String> worldLore = new ArrayList<>();
		worldLore.add(disabled.isEmpty()
				? Lang.t("&7Attivo in tutti i mondi.", "&7Active in all worlds.")
				: Lang.t("&7Spento in: &f", "&7Off in: &f") + String.join(", ", disabled));
		worldLore.add("");
		worldLore.add(Lang.t("&aSinistro: escludi un mondo   &cDestro: rimetti",
				"&aLeft: exclude a world   &cRight: put back"));
		set(16, Items.of("GRASS_BLOCK", Lang.t("&bMondi esclusi", "&bExcluded worlds"),
				worldLore), click -> {
			boolean remove = click.isRightClick();
			chat().ask(viewer, remove
							? Lang.t("Mondo da rimettere (nome della cartella)",
							"World to put back (folder name)")
							: Lang.t("Mondo da escludere (es. world_nether)",
							"World to exclude (e.g. world_nether)"),
					text -> {
						// A mutable list is built because entries are added or removed before it
						// is written back.
						List<String> list = new ArrayList<>(
								editor.getStringList(P + "disabledWorlds"));
						String world = text.trim();
						// Removal ignores case and drops every match. Adding checks with exact
						// case, so "World" can sit next to "world". The result is false when
						// nothing matched or the name was already there, and then nothing is
						// saved.
						boolean changed = remove
								? list.removeIf(w -> w.equalsIgnoreCase(world))
								: !list.contains(world) && list.add(world);
						if (changed) {
							editor.set(P + "disabledWorlds", list);
							editor.saveAndApply();
						}
						viewer.sendMessage(Text.color(changed
								? Lang.t("&aFatto.", "&aDone.")
								: Lang.t("&7Niente da cambiare.", "&7Nothing to change.")));
						// Both the answer path and the cancel callback reopen this page.
						open();
					}, this::open);
		});

		set(22, Items.of("COMPARATOR", Lang.t("&7Avanzate", "&7Advanced"),
				Lang.t("&7Le liste dei blocchi nascosti, la quota",
				"&7The lists of hidden blocks, the share"),
				Lang.t("&7dei minerali finti, il livello del deepslate.",
				"&7of fake ores, the deepslate level."),
				"",
				Lang.t("&eClick: apri", "&eClick: open")), click -> {
			// This page is passed as the parent, so back in the section editor returns here.
			new SectionMenu(plugin, viewer, this, "antiEsp.blocks",
					Lang.t("Anti-xray (avanzate)", "Anti-xray (advanced)")).open();
		});

		// fillEmpty comes last so filler goes only into slots still free.
		back(27, parent);
		fillEmpty();
	}

	/** Formatta una frazione come percentuale intera ("6%"). */
	static String percent(double value) {
		// Locale.ROOT keeps the output the same on every server locale; %.0f rounds, so 0.06 gives
		// "6%", and %% prints the literal sign.
		return String.format(Locale.ROOT, "%.0f%%", value * 100D);
	}
}
