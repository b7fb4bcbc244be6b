// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraftforge.network;

public enum NetworkDirection {
    PLAY_TO_CLIENT
}
