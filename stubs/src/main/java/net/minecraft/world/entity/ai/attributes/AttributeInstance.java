// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private double baseValue;

    public AttributeInstance(Attribute attribute) {
        this.baseValue = attribute.m_22082_();
    }

    public void m_22100_(double value) {
        baseValue = value;
    }

    public double m_22135_() {
        return baseValue;
    }
}
