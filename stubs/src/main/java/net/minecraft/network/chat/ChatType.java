// Stand-in for net.minecraft.network.chat.ChatType: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.chat;

import java.util.Optional;

public record ChatType(String translationKey) {
    public static final ChatType CHAT = new ChatType("chat.type.text");

    public static Bound bind(ChatType type, Component name) {
        return new Bound(type, name, Optional.empty());
    }

    /** A chat type with its sender's name and optional target name. */
    public record Bound(ChatType chatType, Component name, Optional<Component> targetName) {
        public Component decorate(Component content) {
            return Component.translatable(chatType.translationKey(), name, content);
        }
    }
}
