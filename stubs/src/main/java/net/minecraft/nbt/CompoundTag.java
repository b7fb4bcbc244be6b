// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Named tags in insertion order. */
public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte m_7060_() {
        return 10;
    }

    public Tag m_128365_(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public void m_128350_(String key, float value) {
        tags.put(key, new FloatTag(value));
    }

    public boolean m_128425_(String key, int type) {
        Tag tag = tags.get(key);
        return tag != null && tag.m_7060_() == type;
    }

    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    public float m_128457_(String key) {
        // Only a FloatTag counts; the game converts any numeric tag.
        return tags.get(key) instanceof FloatTag f ? f.m_7057_() : 0f;
    }

    public Set<String> m_128431_() {
        return tags.keySet();
    }
}
