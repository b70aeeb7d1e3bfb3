import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Balls in flight, moved and drawn each frame.
 */
public class BallList {

    /**
     * Holds the list of items
     */
    private Vector items = new Vector();

    private Rect bounds;

    public BallList(Rect aBounds) {
        bounds = aBounds;
    }

    /**
     * Adds a ball to the list
     */
    public void add(Ball aBall) {
        items.addElement(aBall);
    }

    /**
     * Moves and draws all balls and removes the ones that are gone
     */
    public void render(Graphics aG) {
        // Removal waits for a second loop, so the size and indices stay fixed while iterating.
        Vector itemsToRemove = new Vector();
        int len = items.size();
        Object temp = null;
        for (int i = 0; i < len; i++) {
            temp = items.elementAt(i);
            Ball item = (Ball) temp;
            item.update();
            item.draw(aG);
            if (item.gone) {
                itemsToRemove.addElement(item);

            }
        }


        int removeLen = itemsToRemove.size();
        Ball item = null;
        for (int i = 0; i < removeLen; i++) {
            item = (Ball) itemsToRemove.elementAt(i);
            items.removeElement(item);
        }
    }

    /**
     * Returns the items list
     */
    public Vector getItems() {
        // The live vector itself; changes made by the caller change this list.
        return items;
    }
}
