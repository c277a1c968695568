// Stand-in for Arcana's title styling (dev.arcana.magic.titles.TitleStyle): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.titles;

import dev.arcana.magic.data.MagicCatalog;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** A titled name: the rank label, a space, the name, then the title in its colour (and on the tab list, the badges). */
public final class TitleStyle {
    private TitleStyle() {}

    public static MutableComponent name(MagicCatalog.Rank rank, String title, int color, Component name) {
        MutableComponent out = Component.empty()
                .append(Component.literal(rank.label()).withStyle(ChatFormatting.DARK_PURPLE))
                .append(Component.literal(" "))
                .append(name);
        if (!title.isEmpty()) out.append(Component.literal(" " + title).withColor(color));
        return out;
    }

    public static MutableComponent name(MagicCatalog.Rank rank, String title, int color, List<Component> badges, Component name) {
        MutableComponent out = name(rank, title, color, name);
        for (Component badge : badges) out.append(Component.literal(" ")).append(badge);
        return out;
    }
}
