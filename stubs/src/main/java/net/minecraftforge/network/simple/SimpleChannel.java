// Stand-in for the game and its loader (stubs/, see README): only what the mod calls.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * Messages by id: sending encodes the message after its id, and the receiving side (in this
 * process) decodes it by that id and runs its handler.
 */
public class SimpleChannel {
    private record Codec<M>(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                            Function<FriendlyByteBuf, M> decoder,
                            BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAcceptedVersions;
    private final Map<Integer, Codec<?>> byId = new HashMap<>();
    private final Map<Class<?>, Codec<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAcceptedVersions) {
        this.name = name;
        this.version = version;
        this.clientAcceptedVersions = clientAcceptedVersions;
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
                                    Optional<NetworkDirection> networkDirection) {
        if (byId.containsKey(index)) throw new IllegalStateException("Duplicate message id " + index + " on " + name);
        Codec<M> codec = new Codec<>(index, messageType, encoder, decoder, messageConsumer);
        byId.put(index, codec);
        byType.put(messageType, codec);
    }

    /**
     * The connection and direction are ignored, and the message is decoded and handled at once in
     * this process rather than sent to a client.
     */
    @SuppressWarnings("unchecked")
    public <M> void sendTo(M message, Connection connection, NetworkDirection direction) {
        // Versions are checked on every send, while the game checks them once, when the connection
        // is made.
        if (!clientAcceptedVersions.test(version.get())) throw new IllegalStateException("Client refuses protocol " + version.get());
        Codec<M> codec = (Codec<M>) byType.get(message.getClass());
        if (codec == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(codec.id());
        codec.encoder().accept(message, buf);
        receive(buf);
    }

    @SuppressWarnings("unchecked")
    private <M> void receive(FriendlyByteBuf buf) {
        Codec<M> codec = (Codec<M>) byId.get((int) buf.readByte());
        M decoded = codec.decoder().apply(buf);
        if (buf.readableBytes() != 0) throw new IllegalStateException(buf.readableBytes() + " bytes left after decoding " + codec.type().getName());
        // Nothing reads back the handled flag the handler sets on this fresh context.
        NetworkEvent.Context context = new NetworkEvent.Context();
        codec.handler().accept(decoded, () -> context);
    }
}
