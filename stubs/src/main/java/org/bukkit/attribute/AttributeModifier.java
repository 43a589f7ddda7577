// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;

/** A keyed change to an attribute; the name is the key's path. */
public class AttributeModifier {
    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(NamespacedKey key, double amount, Operation operation) {
        this.key = key;
        this.amount = amount;
        this.operation = operation;
    }

    public NamespacedKey getKey() { return key; }
    public String getName() { return key.getKey(); }
    public double getAmount() { return amount; }
    public Operation getOperation() { return operation; }

    public enum Operation { ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1 }
}
