// Stand-in for Minecraft's Style: colour, emphasis, click action and font of a text part.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

import org.jspecify.annotations.Nullable;

public record Style(@Nullable Integer color, @Nullable Boolean bold, @Nullable Boolean italic,
        @Nullable Boolean underlined, @Nullable ClickEvent clickEvent, @Nullable ResourceLocation font) {
    public static final Style f_131099_ = new Style(null, null, null, null, null, null);

    public Style m_178520_(int rgb) {
        return new Style(rgb, bold, italic, underlined, clickEvent, font);
    }

    public Style m_131140_(ChatFormatting format) {
        return new Style(format.getColor(), bold, italic, underlined, clickEvent, font);
    }

    public Style m_131136_(@Nullable Boolean value) {
        return new Style(color, value, italic, underlined, clickEvent, font);
    }

    public Style m_131155_(@Nullable Boolean value) {
        return new Style(color, bold, value, underlined, clickEvent, font);
    }

    public Style m_131162_(@Nullable Boolean value) {
        return new Style(color, bold, italic, value, clickEvent, font);
    }

    public Style m_131142_(@Nullable ClickEvent event) {
        return new Style(color, bold, italic, underlined, event, font);
    }

    public Style m_131150_(@Nullable ResourceLocation id) {
        return new Style(color, bold, italic, underlined, clickEvent, id);
    }

    /** Applies one formatting code. */
    public Style m_131157_(ChatFormatting format) {
        return switch (format) {
            case BOLD -> m_131136_(true);
            case ITALIC -> m_131155_(true);
            case UNDERLINE -> m_131162_(true);
            case RESET -> f_131099_;
            default -> format.isColor() ? m_131140_(format) : this;
        };
    }

    /** This style with the gaps filled from the parent. */
    public Style m_131146_(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                clickEvent != null ? clickEvent : parent.clickEvent, font != null ? font : parent.font);
    }
}
