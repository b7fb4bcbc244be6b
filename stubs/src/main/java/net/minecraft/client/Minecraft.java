// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraft.client;

import net.minecraft.world.entity.player.Player;

/** The client: here only its local player, set when the host's player joins. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public Player f_91074_;

    public static Minecraft m_91087_() {
        return INSTANCE;
    }
}
