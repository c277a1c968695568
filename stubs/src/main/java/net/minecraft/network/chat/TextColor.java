// Stand-in for net.minecraft.network.chat.TextColor: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.chat;

import java.util.Locale;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb, null);
    }

    public static TextColor fromLegacyFormat(ChatFormatting format) {
        Integer rgb = format.getColor();
        return rgb == null ? null : new TextColor(rgb, format.name().toLowerCase(Locale.ROOT));
    }

    /** "#RRGGBB" or a colour name such as "red"; null when neither. */
    public static TextColor parseColor(String text) {
        // In this stub a bad hex value or unknown name gives null, unlike Minecraft's
        // TextColor.parseColor, which returns a DataResult holding an error instead.
        if (text.startsWith("#")) {
            try {
                return fromRgb(Integer.parseInt(text.substring(1), 16));
            } catch (NumberFormatException bad) {
                return null;
            }
        }
        for (ChatFormatting format : ChatFormatting.values()) {
            if (format.name().equalsIgnoreCase(text)) return fromLegacyFormat(format);
        }
        return null;
    }

    public int getValue() {
        return value;
    }

    public String formatValue() {
        return String.format(Locale.ROOT, "#%06X", value);
    }

    public String serialize() {
        return name != null ? name : formatValue();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TextColor that && value == that.value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return serialize();
    }
}
