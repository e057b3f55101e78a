package telretra.compat.canvas;

import net.minecraft.network.chat.Component;

/** What a widget says of itself to a screen reader. */
public interface Narration {
    /**
     * The kind says which part of the narration this text fills.
     */
    void add(Kind kind, Component text);

    Narration nest();

    enum Kind {
        TITLE,
        POSITION,
        HINT,
        USAGE
    }
}
