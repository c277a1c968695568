// Stand-in for net.minecraft.world.entity.Display: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.level.Level;

/** Display entities keep what their NBT sets in their synched data, so packets can carry it. */
public abstract class Display extends Entity {
    public static final EntityDataAccessor<Integer> DATA_POS_ROT_INTERPOLATION_DURATION_ID = new EntityDataAccessor<>(10);
    /**
     * Only one float is kept; the real scale data is a Vector3f.
     */
    public static final EntityDataAccessor<Float> DATA_SCALE_ID = new EntityDataAccessor<>(12);
    public static final EntityDataAccessor<Byte> DATA_BILLBOARD_RENDER_CONSTRAINTS_ID = new EntityDataAccessor<>(15);
    public static final EntityDataAccessor<Integer> DATA_BRIGHTNESS_OVERRIDE_ID = new EntityDataAccessor<>(16);
    public static final EntityDataAccessor<Float> DATA_VIEW_RANGE_ID = new EntityDataAccessor<>(17);

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("teleport_duration")) entityData.set(DATA_POS_ROT_INTERPOLATION_DURATION_ID, tag.getInt("teleport_duration"));
        if (tag.contains("billboard", Tag.TAG_STRING)) {
            byte billboard = switch (tag.getString("billboard")) {
                case "vertical" -> 1;
                case "horizontal" -> 2;
                case "center" -> 3;
                default -> 0;
            };
            entityData.set(DATA_BILLBOARD_RENDER_CONSTRAINTS_ID, billboard);
        }
        if (tag.contains("brightness", Tag.TAG_COMPOUND)) {
            CompoundTag b = tag.getCompound("brightness");
            entityData.set(DATA_BRIGHTNESS_OVERRIDE_ID, b.getInt("block") << 4 | b.getInt("sky") << 20);
        }
        if (tag.contains("view_range")) entityData.set(DATA_VIEW_RANGE_ID, tag.getFloat("view_range"));
        if (tag.contains("transformation", Tag.TAG_COMPOUND)) {
            var scale = tag.getCompound("transformation").getList("scale", Tag.TAG_FLOAT);
            // Keeps just the first scale value of a decomposed transformation; the real entity
            // also reads translation, rotations and the matrix form.
            if (scale.size() == 3) entityData.set(DATA_SCALE_ID, scale.getFloat(0));
        }
    }

    public static class TextDisplay extends Display {
        public static final EntityDataAccessor<Component> DATA_TEXT_ID = new EntityDataAccessor<>(23);
        public static final EntityDataAccessor<Integer> DATA_LINE_WIDTH_ID = new EntityDataAccessor<>(24);
        public static final EntityDataAccessor<Integer> DATA_BACKGROUND_COLOR_ID = new EntityDataAccessor<>(25);
        public static final EntityDataAccessor<Byte> DATA_STYLE_FLAGS_ID = new EntityDataAccessor<>(27);
        public static final byte FLAG_SHADOW = 1, FLAG_SEE_THROUGH = 2, FLAG_ALIGN_LEFT = 8, FLAG_ALIGN_RIGHT = 16;

        private Component text = Component.empty();
        private byte flags;

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        /**
         * Returns a field set only from NBT; the real method reads DATA_TEXT_ID, so a value set
         * there directly is not seen here.
         */
        public Component getText() { return text; }

        @Override
        protected void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            if (tag.contains("text", Tag.TAG_STRING)) {
                text = Component.Serializer.fromJson(tag.getString("text"), level() == null ? null : registryAccess());
                entityData.set(DATA_TEXT_ID, text);
            }
            if (tag.contains("line_width")) entityData.set(DATA_LINE_WIDTH_ID, tag.getInt("line_width"));
            if (tag.contains("background")) entityData.set(DATA_BACKGROUND_COLOR_ID, tag.getInt("background"));
            byte before = flags;
            flags = flag(tag, "shadow", FLAG_SHADOW, flags);
            flags = flag(tag, "see_through", FLAG_SEE_THROUGH, flags);
            // text_opacity and default_background, which the real entity reads, are ignored here.
            if (tag.contains("alignment", Tag.TAG_STRING)) {
                flags &= ~(FLAG_ALIGN_LEFT | FLAG_ALIGN_RIGHT);
                if (tag.getString("alignment").equals("left")) flags |= FLAG_ALIGN_LEFT;
                if (tag.getString("alignment").equals("right")) flags |= FLAG_ALIGN_RIGHT;
            }
            if (flags != before) entityData.set(DATA_STYLE_FLAGS_ID, flags);
        }

        private static byte flag(CompoundTag tag, String key, byte bit, byte flags) {
            if (!tag.contains(key)) return flags;
            return (byte) (tag.getBoolean(key) ? flags | bit : flags & ~bit);
        }
    }
}
