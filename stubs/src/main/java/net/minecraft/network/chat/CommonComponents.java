// Stand-in for Minecraft's CommonComponents: shared bits of interface text.
package net.minecraft.network.chat;

import java.util.List;

public final class CommonComponents {
    public static final Component f_178388_ = Component.m_237113_(" ");
    public static final Component f_178389_ = Component.m_237113_("\n");
    public static final Component f_237098_ = Component.m_237115_("gui.done");
    public static final Component f_238772_ = Component.m_237113_("...");
    public static final Component f_263701_ = Component.m_237113_(" ");

    private CommonComponents() {
    }

    /** The parts joined with ", ". */
    public static MutableComponent m_178391_(List<Component> parts) {
        return ComponentUtils.m_178433_(parts, Component.m_237113_(", "));
    }

    /** The parts, one per line. */
    public static MutableComponent m_178393_(Component... parts) {
        return ComponentUtils.m_178433_(List.of(parts), f_178389_);
    }
}
