// Stand-in for net.minecraft.network.chat.ClickEvent: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.chat;

import java.util.Locale;

public record ClickEvent(Action action, String value) {
    public Action getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }

    public enum Action {
        OPEN_URL, RUN_COMMAND, SUGGEST_COMMAND, COPY_TO_CLIPBOARD;

        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
