// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
}
