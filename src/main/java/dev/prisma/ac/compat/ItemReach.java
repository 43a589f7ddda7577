package dev.prisma.ac.compat;

import java.lang.reflect.Method;

import org.bukkit.inventory.ItemStack;

/**
 * Portata di un oggetto, se l'oggetto stesso la cambia.
 *
 * <p>Si legge per riflessione il componente {@code attack_range} di Paper:
 * <pre>{@code
 *   ItemStack.getData(DataComponentTypes.ATTACK_RANGE)  ->  AttackRange
 * }</pre>
 * e poi {@code maxReach()} / {@code hitboxMargin()}. Su un oggetto senza il componente torna
 * {@code null}. Dove l'API non c'e', le lance si riconoscono dal nome del materiale.
 */
public final class ItemReach {

    /**
     * Portata di una lancia quando l'API dei componenti manca.
     */
    public static final double SPEAR_REACH = 4.5;

    /**
     * Margine di una lancia quando l'API dei componenti manca.
     */
    public static final double SPEAR_MARGIN = 0.125;

    private static volatile boolean resolved;

    private static Method getData;
    private static Object attackRangeType;
    private static Method maxReach;
    private static Method hitboxMargin;

    private ItemReach() {
    }

    /**
     * {@code {reach, margin}} dichiarati dall'oggetto, o {@code null} se non dichiara nulla.
     */
    public static double[] of(ItemStack item) {
        if (item == null) return null;
        resolve();
        if (getData != null) {
            try {
                Object range = getData.invoke(item, attackRangeType);
                if (range == null) return null; // nessun componente: vale la portata normale.
                // The order is {reach, margin}; both numbers come from the component as declared,
                // with no clamping.
                return new double[] {
                        ((Number) maxReach.invoke(range)).doubleValue(),
                        ((Number) hitboxMargin.invoke(range)).doubleValue() };
            } catch (Throwable broken) {
                // After this, the same call falls through to the name check below, and so do all
                // later calls.
                getData = null; // l'API c'e' ma non risponde come ci si aspetta: non la si usa piu'.
            }
        }
        // Senza API dei componenti: le lance si riconoscono dal nome, il resto non dichiara niente.
        String type = item.getType() == null ? "" : item.getType().name();
        // Any material whose name ends in SPEAR gets the fixed values; a null type gives "" and
        // therefore null.
        return type.endsWith("SPEAR") ? new double[] { SPEAR_REACH, SPEAR_MARGIN } : null;
    }

    private static void resolve() {
        if (resolved) return;
        synchronized (ItemReach.class) {
            if (resolved) return;
            try {
                Class<?> types = Class.forName("io.papermc.paper.datacomponent.DataComponentTypes");
                Class<?> valued = Class.forName("io.papermc.paper.datacomponent.DataComponentType$Valued");
                Class<?> range = Class.forName("io.papermc.paper.datacomponent.item.AttackRange");
                Object type = types.getField("ATTACK_RANGE").get(null);
                Method data = ItemStack.class.getMethod("getData", valued);
                Method max = range.getMethod("maxReach");
                Method margin = range.getMethod("hitboxMargin");
                attackRangeType = type;
                maxReach = max;
                hitboxMargin = margin;
                // Assigned last because of(...) uses getData alone to decide whether the other
                // three fields are usable.
                getData = data;
            } catch (Throwable absent) {
                getData = null; // nessuna API dei componenti.
            }
            // Set even when the lookup failed; this class has no reset, so the lookup runs at most
            // once.
            resolved = true;
        }
    }
}
