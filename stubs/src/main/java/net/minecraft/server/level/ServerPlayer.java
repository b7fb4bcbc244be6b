// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /**
     * Set when the player is built here; in the game it is null until login.
     */
    public final ServerGamePacketListenerImpl f_8906_ = new ServerGamePacketListenerImpl(new Connection());

    public ServerPlayer(MinecraftServer server) {
        super(server.m_129783_());
    }
}
