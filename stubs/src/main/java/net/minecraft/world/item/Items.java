// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraft.world.item;

public final class Items {
    public static final Item f_41852_ = new Item(new Item.Properties());

    private Items() {}
}
