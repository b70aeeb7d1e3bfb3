/*
 * Keeps the active text banners and draws each one per frame. A banner is dropped from the list
 * once its draw call marks it finished.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class BannerList {

    
    Vector items = null;

    void add(TextBanner aBanner) {
        items.addElement(aBanner);
    }

    public BannerList() {
        items = new Vector();
    }

    /**
     * Finished banners are collected and removed after the loop, so removal never shifts the
     * indices the loop is still walking.
     */
    void render(Graphics aG) {
        Vector itemsToRemove = new Vector();
        int len = items.size();
        Object temp = null;
        for (int i = 0; i < len; i++) {
            temp = items.elementAt(i);
            TextBanner item = (TextBanner) temp;
            item.draw(aG);
            if (item.finished) {
                itemsToRemove.addElement(item);
            }
        }

        int removeLen = itemsToRemove.size();
        TextBanner item = null;
        for (int i = 0; i < removeLen; i++) {
            item = (TextBanner) itemsToRemove.elementAt(i);
            items.removeElement(item);
        }
    }

    

    public Vector getItems() {
        return items;
    }

}
