package dev.prisma.ac.gui;

import dev.prisma.ac.Settings;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * I cinque livelli di sensibilita per controllo, come li mostra il menu: il
 * fattore e' quello di Settings; nomi e colori sono quelli che l'utente legge.
 */
public final class Levels {

    /** Modalita' di punizione. */
    public static final int ONLY_ALERT = 0;
    public static final int MANUAL = 1;
    public static final int AUTOMATIC = 2;

    /** Etichetta colorata della modalita' di punizione. */
    public static String punishName(int mode) {
        switch (mode) {
            case MANUAL -> { return Lang.t("&6Manuale &8(decide lo staff)", "&6Manual &8(staff decides)"); }
            case AUTOMATIC -> { return Lang.t("&cAutomatica", "&cAutomatic"); }
            default -> { return Lang.t("&7Solo alert", "&7Alerts only"); }
        }
    }

    /** Deriva la modalita' dai due flag: punibile senza auto = manuale. */
    public static int punishMode(double punishable, double autoPunish) {
        // Flags are compared against 0.5. autoPunish only matters when punishable: (1,0) gives
        // MANUAL and (0,1) gives ONLY_ALERT.
        if (punishable < 0.5) return ONLY_ALERT;
        return autoPunish >= 0.5 ? AUTOMATIC : MANUAL;
    }

    /**
     * Index 0 is unused so a level indexes the arrays directly; clamp keeps the index within 1..5.
     */
    private static final String[] NAMES = {
            "", "Molto bassa", "Bassa", "Normale", "Alta", "Molto alta"};
    private static final String[] NAMES_EN = {
            "", "Very low", "Low", "Normal", "High", "Very high"};
    private static final String[] COLORS = {"", "&9", "&b", "&a", "&6", "&c"};

    private Levels() {
    }

    /** Porta il livello tra 1 e 5. */
    public static int clamp(int level) {
        return Math.max(1, Math.min(5, level));
    }

    /** Nome colorato del livello, nella lingua attiva. */
    public static String name(int level) {
        level = clamp(level);
        return COLORS[level] + (Lang.english() ? NAMES_EN[level] : NAMES[level]);
    }

    /** Nome e fattore insieme, es. "Alta &8(soglie x1.6)". */
    public static String describe(int level) {
        // Clamped before the factor lookup, so out-of-range levels describe level 1 or 5.
        return name(level) + Lang.t(" &8(soglie x", " &8(thresholds x") + number(Settings.levelFactor(clamp(level))) + ")";
    }

    /** La scala dei cinque livelli con il fattore, dal piu' alto, e il corrente evidenziato. */
    public static List<String> ladder(int current) {
        List<String> lines = new java.util.ArrayList<>(5);
        for (int level = 5; level >= 1; level--) {
            // current is not clamped: a value outside 1..5 marks no line.
            boolean here = (level == current);
            lines.add((here ? "&f» " : "&8   ") + name(level)
                    + " &8(x" + number(Settings.levelFactor(level)) + ")"
                    + (here ? Lang.t(" &f← ora", " &f← now") : ""));
        }
        return lines;
    }

    /**
     * Numero leggibile: interi senza decimali, altrimenti arrotondato alla
     * sesta decimale senza zeri finali.
     */
    public static String number(double value) {
        // Integral values below 1e12 print without ".0" (2.0 gives "2"). Others go through
        // BigDecimal: 0.1234567 gives "0.123457". NaN or infinity throws NumberFormatException
        // there.
        if (value == Math.rint(value) && Math.abs(value) < 1e12) {
            return String.valueOf((long) value);
        }
        return java.math.BigDecimal.valueOf(value)
                .setScale(6, java.math.RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }
}
