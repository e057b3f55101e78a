// Stand-in for Minecraft's ComponentUtils: joining and styling components.
package net.minecraft.network.chat;

import java.util.Collection;

public final class ComponentUtils {
    public static final Component f_178421_ = Component.m_237113_(", ");

    private ComponentUtils() {
    }

    /**
     * This stub builds the result from literal brackets, whereas Minecraft makes it a translatable
     * text under the chat.square_brackets key.
     */
    public static MutableComponent m_130748_(Component inner) {
        return Component.m_237113_("[").m_7220_(inner).m_130946_("]");
    }

    /** Fills the gaps of the component's style from the given one. */
    public static MutableComponent m_130750_(MutableComponent component, Style style) {
        return component.m_6270_(component.m_7383_().m_131146_(style));
    }

    public static MutableComponent m_178433_(Collection<? extends Component> parts, Component separator) {
        MutableComponent joined = Component.m_237119_();
        boolean first = true;
        for (Component part : parts) {
            if (!first) joined.m_7220_(separator);
            joined.m_7220_(part);
            first = false;
        }
        return joined;
    }
}
