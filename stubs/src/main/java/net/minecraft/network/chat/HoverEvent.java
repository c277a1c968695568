// Stand-in for net.minecraft.network.chat.HoverEvent: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.chat;

public final class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() {
        return action;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> wanted) {
        return action == wanted ? (T) value : null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HoverEvent that && action == that.action && java.util.Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(action.getName(), value);
    }

    @Override
    public String toString() {
        return "HoverEvent{" + action.getName() + ", " + value + "}";
    }

    /**
     * Only the show_text action exists in this stub. Minecraft's HoverEvent also has item and
     * entity hovers, which cannot be built or read here.
     */
    public static final class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");

        private final String name;

        private Action(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
