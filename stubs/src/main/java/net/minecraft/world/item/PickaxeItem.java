// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraft.world.item;

public class PickaxeItem extends Item {
    /**
     * Takes no tier or attack speed, unlike the game's constructor.
     */
    public PickaxeItem(double attackDamage, Properties properties) {
        super(properties, attackDamage);
    }
}
