// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraft.world.item;

public class TridentItem extends Item {
    /**
     * Takes damage as an argument; the game's TridentItem takes only Properties.
     */
    public TridentItem(double attackDamage, Properties properties) {
        super(properties, attackDamage);
    }
}
