// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Base value plus modifiers, combined like the game: add, then scale by the sum, then by each product. */
public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;
    private final List<AttributeModifier> modifiers = new ArrayList<>();

    public AttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public Attribute getAttribute() { return attribute; }
    public double getBaseValue() { return baseValue; }
    public void setBaseValue(double value) { baseValue = value; }
    public Collection<AttributeModifier> getModifiers() { return Collections.unmodifiableList(new ArrayList<>(modifiers)); }

    /** Adds the modifier; one with the same key replaces the old one. */
    public void addModifier(AttributeModifier modifier) {
        // A modifier with the same key is replaced here, while Bukkit throws
        // IllegalArgumentException if a modifier with that key is already applied.
        removeModifier(modifier);
        modifiers.add(modifier);
    }
    public void removeModifier(AttributeModifier modifier) { modifiers.removeIf(m -> m.getKey().equals(modifier.getKey())); }

    public double getValue() {
        double value = baseValue;
        for (AttributeModifier m : modifiers) if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) value += m.getAmount();
        double result = value;
        for (AttributeModifier m : modifiers) if (m.getOperation() == AttributeModifier.Operation.ADD_SCALAR) result += value * m.getAmount();
        for (AttributeModifier m : modifiers) if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) result *= 1 + m.getAmount();
        return attribute.clamp(result);
    }
}
