// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifier {
    private final String name;
    private final double amount;

    public AttributeModifier(String name, double amount) {
        this.name = name;
        this.amount = amount;
    }

    public double m_22218_() {
        return amount;
    }

    @Override
    public String toString() {
        return name + " " + amount;
    }
}
