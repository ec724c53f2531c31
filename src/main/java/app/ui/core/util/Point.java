/*
 * Stores the coordinates as floats, while the int getters truncate toward zero, e.g. 12.9 gives
 * 12.
 */
package app.ui.core.util;

/**
 * A touch or screen position in pixels.
 */
public class Point {

    public float x;
    public float y;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return (int) x;
    }

    public int getY() {
        return (int) y;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
