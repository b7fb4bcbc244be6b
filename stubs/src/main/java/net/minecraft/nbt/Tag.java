// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraft.nbt;

public interface Tag {
    byte m_7060_();
}
