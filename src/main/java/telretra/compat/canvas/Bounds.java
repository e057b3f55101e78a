package telretra.compat.canvas;

/** A widget's rectangle on screen. */
public record Bounds(int x, int y, int width, int height) {
    /** Whether the point lies inside: left and top edges included, right and bottom excluded. */
    public boolean contains(double pointX, double pointY) {
        return pointX >= x && pointY >= y && pointX < x + width && pointY < y + height;
    }
}
