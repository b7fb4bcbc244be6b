// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraftforge.common.capabilities;

/** Subclassed anonymously so that its type argument names the capability. */
public abstract class CapabilityToken<T> {
}
