// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraft.core;

import java.util.AbstractMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.IForgeRegistry;

/** Entries by id in registration order, with tags; a default id, when set, answers unknown ids. */
public class Registry<T> implements Iterable<T>, IForgeRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    @Override
    public <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id);
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.m_135785_(key, id), value);
        byId.put(id, holder);
        byValue.put(value, holder);
        return value;
    }

    public void bindTag(TagKey<T> tag, T value) {
        byValue.get(value).tags.add(tag);
    }

    public T m_7745_(ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        if (holder == null && defaultId != null) holder = byId.get(defaultId);
        return holder == null ? null : holder.m_203334_();
    }

    /**
     * An unknown value gives null here, even in a registry with a default id such as the items,
     * unlike the game, whose defaulted registries answer with their default id.
     */
    public ResourceLocation m_7981_(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.m_203543_().get().m_135782_();
    }

    public boolean m_7804_(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public Set<Map.Entry<ResourceKey<T>, T>> m_6579_() {
        return byId.values().stream()
                .map(h -> new AbstractMap.SimpleImmutableEntry<>(h.m_203543_().get(), h.m_203334_()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public Optional<HolderSet.Named<T>> m_203431_(TagKey<T> tag) {
        List<Holder<T>> members = byId.values().stream().filter(h -> h.m_203656_(tag))
                .collect(Collectors.toList());
        return members.isEmpty() ? Optional.empty() : Optional.of(new HolderSet.Named<>(members));
    }

    public Stream<Holder.Reference<T>> m_203611_() {
        return byId.values().stream();
    }

    /** The tags of a registered value (ItemStack.getTags reads the item's). */
    public Stream<TagKey<T>> tagsOf(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? Stream.empty() : holder.m_203616_();
    }

    public int m_13562_() {
        return byId.size();
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().stream().map(Holder.Reference::m_203334_).iterator();
    }
}
