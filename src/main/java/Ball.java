/*
 * A marble in flight, in one of two motion modes: a shot that moves in a straight line and bounces
 * off the side walls, or a falling marble pulled by gravity that grows each tick. Callers advance
 * it with update and then draw it, and draw sets gone once the marble drops below the logical
 * screen height. getCell maps the pixel position back to a cell of the staggered grid.
 */
import javax.microedition.lcdui.Graphics;

public class Ball {

    public double x;
    public double y;
    double dx;
    double dy;
    int kind = 0;
    double gravity = 0;
    int mode = 0;
    int frame = 0;
    public boolean gone = false;

    /**
     * A zero vertical speed selects mode 0, which moves straight and bounces off the walls. Any
     * other speed selects mode 1, which falls under gravity.
     */
    public Ball(int aX, int aY, double aDX, double aDY, int aKind) {
        kind = aKind;
        x = aX;
        y = aY;
        dx = aDX;
        dy = aDY;
        gravity = 0.2;
        mode = 1;
        if (dy == 0.0) {
            mode = 0;
        }

    }

    /**
     * Starts at the current marble's position with a speed of 10 along the angle. Mode stays 0, so
     * the shot bounces off the walls.
     */
    public Ball(double aAngle, int aKind) {
        kind = aKind;

        x = MarbleShooter.currentMarble.bounds.x;
        y = MarbleShooter.currentMarble.bounds.y;

        Vec2 polar = Vec2.fromPolar(10.0, aAngle);

        dx = polar.x;
        dy = polar.y;
    }

    public void draw(Graphics aG) {

        // Sprite selection: kind 8 is one fixed frame, and kinds 9 and 10 cycle through six
        // frames. Kinds above 20 are stones with a points label, so kind 21 shows 500 and kind 22
        // shows 300.
        if (kind == 8) {
            aG.setClip((int) x - 1, (int) y - 1, 21, 21);
            aG.drawImage(MarbleShooter.specialImage, (int) x - 1, (int) y - 40, Graphics.LEFT | Graphics.TOP);

        } else if (kind == 9) {
            aG.setClip((int) x - 1, (int) y - 1, 21, 21);
            aG.drawImage(MarbleShooter.specialImage, (int) x - 1 - frame * 20, (int) y - 20, Graphics.LEFT | Graphics.TOP);

            frame++;
            if (frame >= 6) {
                frame = 0;
            }
        } else if (kind == 10) {
            aG.setClip((int) x, (int) y, 19, 19);
            aG.drawImage(MarbleShooter.specialImage, (int) x - frame * 19, (int) y, Graphics.LEFT | Graphics.TOP);

            frame++;
            if (frame >= 6) {
                frame = 0;
            }
        } else {
            aG.setClip((int) x, (int) y, 19, 19);

            if (kind > 20) {
                aG.drawImage(MarbleShooter.stonesImage, (int) x - 19 * (kind - 20), (int) y, Graphics.LEFT | Graphics.TOP);
                MarbleShooter.drawText(aG, "" + (700 - (kind - 20) * 200) + "", (int) x + 9, (int) y + 4, 1, 0);

            } else {
                aG.drawImage(MarbleShooter.stonesImage, (int) x - 19 * kind, (int) y, Graphics.LEFT | Graphics.TOP);
            }
        }

        if (y > MarbleShooter.LOGICAL_HEIGHT) {
            gone = true;
        }
    }

    public Point getCell() {

        // Adding 9, which is half a 19-pixel cell, rounds to the nearest cell. Odd rows subtract
        // their 9-pixel shift. For example, x=218 and y=24 with gridOffset 0 give row
        // (24-5+9)/19=1 and column (218-171+9-9)/19=2.
        int row = (int) ((y - (5 + MarbleShooter.gridOffset) + 9.0) / 19.0);
        int column = (int) ((x - 171.0 + 9.0 - 9 * (row % 2)) / 19.0);

        if (row < 0) {
            row = 0;
        }
        if (row > 11) {
            row = 11;
        }

        if (column < 0) {
            column = 0;
        }

        if (column > 13) {
            column = 13;
        }
        // Odd rows are shifted, so they hold one cell fewer, and their last column is 12.
        if (row % 2 == 1) {
            if (column == 13) {
                column--;
            }
        }
        return new Point(column, row);

    }

    public Rect getBounds() {
        return new Rect((int) x, (int) y, 19, 19);
    }

    public void update() {
        this.move(false);
    }

    public void move(boolean aReverse) {

        // Gravity grows by 0.2 each tick, so dy drops by 0.2, then 0.4, then 0.6. Because y is
        // reduced by dy, a positive dy moves the marble up.
        if (aReverse == false) {
            if (mode == 1) {
                dy -= gravity;
                gravity += 0.2;
            }

            x += dx;
            y -= dy;

        } else {
            // Reverse undoes one step without touching gravity.
            x -= dx;
            y += dy;
        }

        // Bounce off the side walls
        if (x < 171.0 && mode == 0) {
            // Mirrors the position about the wall, so x=165 becomes 177.
            x = 171.0 + (171.0 - x);
            dx = -(dx);
        }

        int rightEdge = 418;

        if (x > rightEdge && mode == 0) {
            x = rightEdge + (rightEdge - x);
            dx = -(dx);
        }
    }

    public Point getCenter() {
        Rect rect = getBounds();
        int x = rect.left + rect.width / 2;
        int y = rect.top + rect.height / 2;
        return new Point(x, y);
    }
}
