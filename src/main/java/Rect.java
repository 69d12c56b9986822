/**
 * bottomRight lies one past the last covered point, so Rect(0,0,10,10) contains x from 0 to 9.
 * Nothing reorders the corners, so a negative width or height gives a negative getWidth or
 * getHeight.
 */
public class Rect {
    /**
     * The x and y coordinates of the top left
     * corner of this Rectangle.
     */
    public Point topLeft;

    /**
     * The x and y coordinates of the bottom right
     * corner of this Rectangle.
     */
    public Point bottomRight;

    /**
     * Default constructor.
     */
    public Rect() {
        topLeft = new Point();
        bottomRight = new Point();
    }

    /**
     * Constructs a rectangle with the specified coordinates of
     * the top left corner with specified height and width.
     * @param x The x coordinate of the top left corner
     * @param y The y coordinate of the top left corner
     * @param width The width of the Rectangle
     * @param height The height of the Rectangle
     */
    public Rect(int x, int y, int width, int height) {
        topLeft = new Point(x, y);
        bottomRight = new Point(x + width, y + height);
    }

    /**
     * Constructs a rectangle with the specified top left corner,
     * with specified width and height.
     * @param topLeftCorner The top left corner of the Rectangle
     * @param width The width of the Rectangle
     * @param height The height of the Rectangle
     */
    public Rect(Point topLeftCorner, int width, int height) {
        // The corner is copied, so later changes to topLeftCorner do not move this rectangle.
        topLeft = new Point(topLeftCorner);
        bottomRight = new Point(topLeftCorner.x + width,
                topLeftCorner.y + height);
    }

    /**
     * Copy constructor.
     * @param copy A Rectangle to copy.
     */
    public Rect(Rect copy) {
        topLeft = new Point(copy.topLeft);
        bottomRight = new Point(copy.bottomRight);
    }

    /**
     * Sets the Rectangle's bounds.
     * @param x The x coordinate of the top left corner
     * @param y The y coordinate of the top left corner
     * @param width The width of the Rectangle
     * @param height The height of the Rectangle
     */
    public void setBounds(int x, int y, int width, int height) {
        // setBounds reuses the existing Point objects, so any holder of topLeft or bottomRight
        // sees the change.
        topLeft.setPosition(x, y);
        bottomRight.setPosition(x + width, y + height);
    }

    /**
     * Return the width of this Rectangle.
     * @return The width of this Rectangle
     */
    public int getWidth() {
        return bottomRight.x - topLeft.x;
    }

    /**
     * Return the height of this Rectangle.
     * @return The height of this Rectangle
     */
    public int getHeight() {
        return bottomRight.y - topLeft.y;
    }

    /**
     * Returns whether this rectangle intersects with given
     * one.
     * @param rect Rectangle target area
     * @return boolean whether the rectangles intersect
     */
    public boolean intersects(Rect rect) {
        // Touching edges count here: Rect(0,0,10,10) and Rect(10,0,5,5) intersect. intersect gives
        // the same pair width 0 and returns false.
        return rect.topLeft.x <= bottomRight.x &&
                topLeft.x <= rect.bottomRight.x &&
                rect.topLeft.y <= bottomRight.y &&
                topLeft.y <= rect.bottomRight.y;
    }

    /**
     * Computes the intersection of two rectangles
     * and stores it in the given result.
     * @param rect Rectangle target area
     * @param result Rectangle receiving the intersection
     * @return boolean whether the intersection is not empty
     */
    public boolean intersect(Rect rect, Rect result) {
        // result is overwritten even when the intersection is empty. It may then hold inverted
        // corners, e.g. width -5 for Rect(0,0,10,10) and Rect(15,0,5,5).
        result.topLeft.x = Math.max(topLeft.x, rect.topLeft.x);
        result.bottomRight.x = Math.min(bottomRight.x, rect.bottomRight.x);
        result.topLeft.y = Math.max(topLeft.y, rect.topLeft.y);
        result.bottomRight.y = Math.min(bottomRight.y, rect.bottomRight.y);

        //-- Return whether they do
        return result.getHeight() > 0 && result.getWidth() > 0;
    }

    /**
     * Sets the width and the height of this Rectangle.
     * @param width The width of this Rectangle
     * @param height The height of this Rectangle
     */
    public void setSize(int width, int height) {
        // topLeft stays fixed and only bottomRight moves.
        bottomRight.x = topLeft.x + width;
        bottomRight.y = topLeft.y + height;
    }

    /**
     * Shifts the Rectangle by the specified x-, y-delta values.
     * @param dx The shift for the x coordinate
     * @param dy The shift for the y coordinate
     */
    public void offset(int dx, int dy) {
        // Both corners move by the same delta, so width and height stay unchanged.
        topLeft.x += dx;
        topLeft.y += dy;
        bottomRight.x += dx;
        bottomRight.y += dy;
    }

    /**
     * Returns whether this Rectangle contains a Point.
     * @param point The given Point
     * @return boolean whether this Rectangle contains a Point
     */
    public boolean contains(Point point) {
        return point.x >= topLeft.x &&
                point.x < bottomRight.x &&
                point.y >= topLeft.y &&
                point.y < bottomRight.y;
    }
}
