// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraft.nbt;

public class FloatTag implements Tag {
    private final float value;

    public FloatTag(float value) {
        this.value = value;
    }

    public float m_7057_() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return 5;
    }
}
