/*
 * Models one falling, swinging target: each draw call advances it one step and also paints it. It
 * drops by fallSpeed, drifts sideways, tests itself against MarbleShooter.currentShot, and shows
 * one of six 24-pixel frames of shipImage through a 24x24 clip. Passing the bottom sets finished
 * and, if it was never hit, adds to MarbleShooter.hitCount.
 */
import javax.microedition.lcdui.Graphics;

public class AnimatedSprite {
    public boolean finished = false; // missio loppuun
    boolean caught = false; // onko osuttu
    int x; // x-koordinaatti int
    int swingRange; // heilahtelun etaisyys
    double y; // y koordinaatti double
    double fallSpeed; // putoamisnopeus
    int swingOffset; // heilahtelun siirtyma
    int swingDirection; // heilahtelu suunta
    int frame = 0; // kuva

    public AnimatedSprite(int x, int y, int swingRange, double fallSpeed) {
        this.x = x;
        this.y = y;
        this.swingRange = swingRange;
        this.fallSpeed = fallSpeed;
        swingOffset = swingRange;
        swingDirection = 1;
        frame = 0;
    }

    void draw(Graphics graphics) {
        y += fallSpeed;

        if (y > MarbleShooter.LOGICAL_HEIGHT) {
            finished = true;
            if (!caught) MarbleShooter.hitCount++;
        }
        x += swingOffset;
        if (!caught) {
            // x moves by the offset before the offset steps by one toward the other bound, so
            // swingRange 2 gives x deltas of 2, 1, 0, -1, -2, -1, 0, 1, 2.
            if (swingDirection == 1) {
                swingOffset--;
                if (swingOffset <= -swingRange) {
                    swingDirection = 0; 
                }
            } else {
                swingOffset++;
                if (swingOffset >= swingRange) { // heilahtelu poikkeamien reset
                    swingDirection = 1;
                }
            }
        }
        if (caught) {
            fallSpeed += 1;
        }
        if (!caught && MarbleShooter.currentShot != null) { // osuuko ammus
            int shotX = (int) MarbleShooter.currentShot.x;
            int shotY = (int) MarbleShooter.currentShot.y;
            // A hit needs both axes within 15 pixels of the shot. After it the sprite drifts right
            // by 1 per call, and fallSpeed, starting at -5 and rising by 1 per call, lifts it for
            // five calls before it falls.
            if (Math.abs(x - shotX) < 15 && Math.abs(y - shotY) < 15.0D) {
                caught = true;
                swingOffset = 1;
                fallSpeed = -5.0D;
                MarbleShooter.bonusPoints++;
            }
        }
        graphics.setClip(x, (int) y, 24, 24);
        if (!caught) {
            graphics.drawImage(MarbleShooter.shipImage, x - frame * 24, (int) y, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.drawImage(MarbleShooter.shipImage, x - frame * 24, (int) y - 24, Graphics.LEFT | Graphics.TOP);
        }
        frame++;
        if (frame == 6) {
            frame = 0;
        }
    }
}
