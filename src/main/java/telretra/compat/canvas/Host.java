package telretra.compat.canvas;

/** Upcalls a widget needs from its screen. */
public interface Host {
    /**
     * The only upcall a widget makes; the screen hands it over through attach.
     */
    void playClick();
}
