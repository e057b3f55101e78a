// Stand-in for Minecraft's ClickEvent: what clicking a chat text part does.
package net.minecraft.network.chat;

public record ClickEvent(Action action, String value) {
    /** The click actions. */
    public enum Action {
        OPEN_URL, RUN_COMMAND, SUGGEST_COMMAND, COPY_TO_CLIPBOARD
    }
}
