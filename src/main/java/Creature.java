/*
 * A marble sitting in a cell of the staggered grid. updateBounds turns its column and row into a
 * cached pixel rectangle, and draw uses the same sprite rules as Ball.
 */
import javax.microedition.lcdui.Graphics;

public class Creature {

    public int column = 0;
    public int row = 0;
    int frame = 0;

    // Odd rows are shifted right by half a cell.
    public void updateBounds() {
        // Bounds are cached, so call this again after changing column, row or gridOffset. For
        // example, column 2 and row 1 with gridOffset 0 give x=2*19+171+9=218 and y=24, which
        // Ball.getCell maps back to the same cell.
        bounds = new Rect(column * 19 + 171 + 9 * (row % 2), row * 19 + 5 + MarbleShooter.gridOffset, 19, 19);

    }

    public Point getCenter() {
        Rect rect = bounds;
        int x = rect.left + rect.width / 2;
        int y = rect.top + rect.height / 2;
        return new Point(x, y);
    }

    public int kind = 0;
    public boolean visible;
    public boolean active;
    public Rect bounds;


    public Creature(int aColumn, int aRow, int aKind) {
        column = aColumn;
        row = aRow;
        kind = aKind;
        updateBounds();

    }

    public void draw(Graphics aG) {
        int x = bounds.x;
        int y = bounds.y;

        // Kinds 9 and 10 advance their animation frame on each draw, so the animation speed
        // follows the frame rate.
        if (kind == 8) {
            aG.setClip(x - 1, y - 1, 21, 21);
            aG.drawImage(MarbleShooter.specialImage, x - 1, y - 40, Graphics.LEFT | Graphics.TOP);
        } else if (kind == 9) {
            aG.setClip(x - 1, y - 1, 21, 21);
            aG.drawImage(MarbleShooter.specialImage, x - 1 - frame * 20, y - 20, Graphics.LEFT | Graphics.TOP);
            frame++;
            if (frame >= 6) {
                frame = 0;
            }
        } else if (kind == 10) {
            aG.setClip(x, y, 19, 19);
            aG.drawImage(MarbleShooter.specialImage, x - frame * 19, y, Graphics.LEFT | Graphics.TOP);

            frame++;
            if (frame >= 6) {
                frame = 0;
            }
        } else {
            aG.setClip(x, y, 19, 19);

            if (kind > 20) {
                aG.drawImage(MarbleShooter.stonesImage, x - 19 * (kind - 20), y, Graphics.LEFT | Graphics.TOP);
                MarbleShooter.drawText(aG, "" + (700 - (kind - 20) * 200) + "", x + 9, y + 4, 1, 0);

            } else {
                aG.drawImage(MarbleShooter.stonesImage, x - 19 * kind, y, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    
}
