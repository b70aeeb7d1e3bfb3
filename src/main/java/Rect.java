/**
 * An axis-aligned box whose edges are computed once in the constructor. Changing x or y later
 * leaves left, right, top and bottom stale.
 */
public class Rect {

    public int left;
    public int right;
    public int width;
    public int height;
    public int x;
    public int y;
    public int top;
    public int bottom;

    public Rect(int aX, int aY, int aWidth, int aHeight) {
        x = aX;
        y = aY;
        width = aWidth;
        height = aHeight;

        left = x;
        right = x + width;
        top = y;
        bottom = y + height;
    }

    public boolean intersects(Rect rect) {
        // The comparisons are strict, so boxes that only share an edge still count as
        // intersecting.
        if (x + width < rect.x || y + height < rect.y || rect.x + rect.width < x || rect.y + rect.height < y) {
            return false;
        }
        return true;
    }
}
