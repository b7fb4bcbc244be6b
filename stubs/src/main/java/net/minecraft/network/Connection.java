// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraft.network;

/** The link to one client; the stand-in's client runs in the same process. */
public class Connection {
}
