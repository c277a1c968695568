// Stand-in for net.minecraft.network.chat.Style: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.chat;

import java.util.Locale;
import java.util.Objects;

import com.google.gson.JsonObject;

import net.minecraft.ChatFormatting;

/** Immutable: each with* returns a new Style; a null field means "inherit". */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null);

    /**
     * Only the colour, the five format flags and the click and hover events are kept. Minecraft's
     * Style also carries insertion text and a font, which this stub has no fields for.
     */
    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                  Boolean obfuscated, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public TextColor getColor() { return color; }
    public boolean isBold() { return bold == Boolean.TRUE; }
    public boolean isItalic() { return italic == Boolean.TRUE; }
    public boolean isUnderlined() { return underlined == Boolean.TRUE; }
    public boolean isStrikethrough() { return strikethrough == Boolean.TRUE; }
    public boolean isObfuscated() { return obfuscated == Boolean.TRUE; }
    public ClickEvent getClickEvent() { return clickEvent; }
    public HoverEvent getHoverEvent() { return hoverEvent; }
    public boolean isEmpty() { return equals(EMPTY); }

    public Style withColor(TextColor c) {
        return new Style(c, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    public Style withColor(ChatFormatting format) {
        return withColor(format == null ? null : TextColor.fromLegacyFormat(format));
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withBold(Boolean b) {
        return new Style(color, b, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    public Style withItalic(Boolean i) {
        return new Style(color, bold, i, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    public Style withUnderlined(Boolean u) {
        return new Style(color, bold, italic, u, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    public Style withStrikethrough(Boolean s) {
        return new Style(color, bold, italic, underlined, s, obfuscated, clickEvent, hoverEvent);
    }

    public Style withObfuscated(Boolean o) {
        return new Style(color, bold, italic, underlined, strikethrough, o, clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent event) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, event, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent event) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, event);
    }

    /** A colour replaces the colour; a format sets its flag; RESET clears everything. */
    public Style applyFormat(ChatFormatting format) {
        return switch (format.name()) {
            case "BOLD" -> withBold(true);
            case "ITALIC" -> withItalic(true);
            case "UNDERLINE" -> withUnderlined(true);
            case "STRIKETHROUGH" -> withStrikethrough(true);
            case "OBFUSCATED" -> withObfuscated(true);
            case "RESET" -> EMPTY;
            default -> withColor(format);
        };
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style out = this;
        for (ChatFormatting format : formats) out = out.applyFormat(format);
        return out;
    }

    /** This style's set fields over the given parent's. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated,
                clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }

    void writeJson(JsonObject out) {
        if (color != null) out.addProperty("color", color.serialize());
        if (bold != null) out.addProperty("bold", bold);
        if (italic != null) out.addProperty("italic", italic);
        if (underlined != null) out.addProperty("underlined", underlined);
        if (strikethrough != null) out.addProperty("strikethrough", strikethrough);
        if (obfuscated != null) out.addProperty("obfuscated", obfuscated);
        if (clickEvent != null) {
            JsonObject click = new JsonObject();
            click.addProperty("action", clickEvent.action().getSerializedName());
            click.addProperty("value", clickEvent.value());
            out.add("clickEvent", click);
        }
        if (hoverEvent != null && hoverEvent.getValue(HoverEvent.Action.SHOW_TEXT) != null) {
            JsonObject hover = new JsonObject();
            hover.addProperty("action", HoverEvent.Action.SHOW_TEXT.getName());
            hover.add("contents", Component.Serializer.toTree(hoverEvent.getValue(HoverEvent.Action.SHOW_TEXT)));
            out.add("hoverEvent", hover);
        }
    }

    static Style readJson(JsonObject in) {
        Style out = EMPTY;
        if (in.has("color")) out = out.withColor(TextColor.parseColor(in.get("color").getAsString()));
        if (in.has("bold")) out = out.withBold(in.get("bold").getAsBoolean());
        if (in.has("italic")) out = out.withItalic(in.get("italic").getAsBoolean());
        if (in.has("underlined")) out = out.withUnderlined(in.get("underlined").getAsBoolean());
        if (in.has("strikethrough")) out = out.withStrikethrough(in.get("strikethrough").getAsBoolean());
        if (in.has("obfuscated")) out = out.withObfuscated(in.get("obfuscated").getAsBoolean());
        if (in.has("clickEvent")) {
            JsonObject click = in.getAsJsonObject("clickEvent");
            out = out.withClickEvent(new ClickEvent(ClickEvent.Action.valueOf(
                    click.get("action").getAsString().toUpperCase(Locale.ROOT)), click.get("value").getAsString()));
        }
        if (in.has("hoverEvent")) {
            JsonObject hover = in.getAsJsonObject("hoverEvent");
            if (HoverEvent.Action.SHOW_TEXT.getName().equals(hover.get("action").getAsString())) {
                out = out.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.Serializer.fromTree(hover.get("contents"))));
            }
        }
        return out;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Style that && Objects.equals(color, that.color)
                && Objects.equals(bold, that.bold) && Objects.equals(italic, that.italic)
                && Objects.equals(underlined, that.underlined) && Objects.equals(strikethrough, that.strikethrough)
                && Objects.equals(obfuscated, that.obfuscated) && Objects.equals(clickEvent, that.clickEvent)
                && Objects.equals(hoverEvent, that.hoverEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /**
     * Prints the JSON that writeJson builds, not Minecraft's own listing of the style's fields.
     */
    @Override
    public String toString() {
        JsonObject json = new JsonObject();
        writeJson(json);
        return json.toString();
    }
}
