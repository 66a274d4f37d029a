package app.player.ui;

/**
 * Plane geometry for the touch gestures.
 */
public final class Geometry {
    private Geometry() {
    }

    /**
     * Straight-line distance between two points, in the units of the coordinates.
     */
    public static float distance(float x1, float y1, float x2, float y2) {
        // hypot avoids overflow from squaring large differences; for example (0,0) to (3,4) gives
        // 5.
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }
}
