// Stand-in for net.minecraft.world.level.GameRules: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** The rules of one level; each rule starts at its default and can be changed. */
public class GameRules {
    /**
     * Only reducedDebugInfo is declared here, unlike Minecraft, which declares every vanilla rule.
     */
    public static final Key<BooleanValue> RULE_REDUCEDDEBUGINFO = new Key<>("reducedDebugInfo", () -> new BooleanValue(false));

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> k.defaults.get());
    }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Supplier<? extends Value<?>> defaults;

        public Key(String id, Supplier<? extends Value<?>> defaults) {
            this.id = id;
            this.defaults = defaults;
        }

        public String getId() { return id; }

        @Override
        public String toString() { return id; }
    }

    public abstract static class Value<T extends Value<T>> {
        public abstract String serialize();
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) { this.value = value; }

        public boolean get() { return value; }
        /**
         * Minecraft's set also takes the server and runs the rule's change callback; this stub
         * only stores the value.
         */
        public void set(boolean value) { this.value = value; }
        @Override public String serialize() { return Boolean.toString(value); }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(int value) { this.value = value; }

        public int get() { return value; }
        public void set(int value) { this.value = value; }
        @Override public String serialize() { return Integer.toString(value); }
    }
}
