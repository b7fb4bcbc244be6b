// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraft.core;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST
}
