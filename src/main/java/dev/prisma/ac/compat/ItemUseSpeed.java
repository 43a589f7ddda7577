package dev.prisma.ac.compat;

import java.lang.reflect.Method;

import org.bukkit.inventory.ItemStack;

/**
 * Quanto il client rallenta usando un oggetto.
 *
 * <p>Il numero viene dal {@code speed_multiplier} del componente {@code USE_EFFECTS} di Paper, letto
 * per riflessione; dove il componente o l'API mancano vale {@link #VANILLA}.
 */
public final class ItemUseSpeed {

    /**
     * Il rallentamento del vanilla
     */
    public static final float VANILLA = 0.2f;

    private static volatile boolean resolved;

    private static Method getData;
    private static Object useEffectsType;
    private static Method speedMultiplier;

    private ItemUseSpeed() {
    }

    /**
     * Il {@code speed_multiplier} che porta questo oggetto, o il {@link #VANILLA} se non porta il componente
     */
    public static float of(ItemStack item) {
        if (item == null) return VANILLA;
        resolve();
        if (getData == null) return VANILLA; // nessuna API dei componenti: vale il vanilla.
        try {
            Object effects = getData.invoke(item, useEffectsType);
            if (effects == null) return VANILLA;
            // Example: -0.5 gives 0, NaN or infinity gives 0.2, and 1.5 stays 1.5, since there is
            // no upper bound.
            float value = ((Number) speedMultiplier.invoke(effects)).floatValue();
            // un valore non finito vale il vanilla, uno negativo zero
            return Float.isFinite(value) ? Math.max(0f, value) : VANILLA;
        } catch (Throwable broken) {
            // One failing call disables the component API for every later call; from then on the
            // result is always VANILLA.
            getData = null;
            return VANILLA;
        }
    }

    private static void resolve() {
        if (resolved) return;
        synchronized (ItemUseSpeed.class) {
            if (resolved) return;
            try {
                Class<?> types = Class.forName("io.papermc.paper.datacomponent.DataComponentTypes");
                Class<?> valued = Class.forName("io.papermc.paper.datacomponent.DataComponentType$Valued");
                Class<?> effects = Class.forName("io.papermc.paper.datacomponent.item.UseEffects");
                Object type = types.getField("USE_EFFECTS").get(null);
                Method data = ItemStack.class.getMethod("getData", valued);
                Method speed = effects.getMethod("speedMultiplier");
                useEffectsType = type;
                speedMultiplier = speed;
                // Assigned last, because of(...) checks getData alone before using the other two
                // fields.
                getData = data;
            } catch (Throwable absent) {
                getData = null; // nessuna API dei componenti.
            }
            // Set even after a failure; the lookup is not repeated.
            resolved = true;
        }
    }
}
