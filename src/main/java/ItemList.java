import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Animated sprites drawn each frame until they report finished.
 */
public class ItemList {

    /**
     * Holds the list of items
     */
    private Vector items = new Vector();

    /**
     * Adds an item to the list
     */
    public void add( AnimatedSprite aSprite) {
        items.addElement(aSprite);
    }

    /**
     * Draws all items and removes the finished ones
     */
    public void render(Graphics aG) {

        // Finished sprites are removed only after the loop, so removal cannot shift the elements
        // still being visited.
        Vector itemsToRemove = new Vector();
        int len = items.size();
        Object temp = null;
        for (int i = 0; i < len; i++) {
            temp = items.elementAt(i);
            AnimatedSprite item = ( AnimatedSprite) temp;
            item.draw(aG);
            if (item.finished) {
                itemsToRemove.addElement(item);

            }
        }


        int removeLen = itemsToRemove.size();
        AnimatedSprite item = null;
        for (int i = 0; i < removeLen; i++) {
            item = (AnimatedSprite) itemsToRemove.elementAt(i);
            items.removeElement(item);
        }


    }

    /**
     * Returns the items list
     */
    public Vector getItems() {
        // Returns the live vector, not a copy.
        return items;
    }
}
