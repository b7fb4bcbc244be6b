// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    public static final Attribute f_22281_ = new Attribute("attribute.name.generic.attack_damage", 2.0);

    private Attributes() {}
}
