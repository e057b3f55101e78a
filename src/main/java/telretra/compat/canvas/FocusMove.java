package telretra.compat.canvas;

/** How focus moves from one widget to the next. */
public enum FocusMove {
    /**
     * Given to setFocused and offerFocus to say which way focus arrived.
     */
    NEXT,
    PREVIOUS,
    LEFT,
    RIGHT,
    UP,
    DOWN
}
