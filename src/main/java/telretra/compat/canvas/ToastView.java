package telretra.compat.canvas;

public interface ToastView {

    /**
     * Pixel size shared by toast views.
     */
    int WIDTH = 160;
    int HEIGHT = 32;

    /** Returns the base display time in milliseconds, scaled by the vanilla toast duration multiplier. */
    long displayMillis();

    void render(Canvas c);
}
