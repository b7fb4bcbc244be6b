// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraft.world.level;

public class Level {
}
