/*
 * One animated letter of a text banner, driven by a state machine. In states 100 and 200 the
 * letter waits for its delay, then drops or slides to its target. States 101 and 201 wobble it,
 * states 102 and 202 send it off screen, and state 999 ends it. Each draw clips the font strip to
 * this letter's width.
 */
import javax.microedition.lcdui.Graphics;

class Mover {

    int x;
    int y;
    int targetX;
    int targetY;
    int speed = 15;
    int accel = 15;
    int state;
    int steps;
    int frame;
    int delay;
    boolean paused = false;
    int direction = 0;
    int timer = 0;

    public Mover(int aX, int aY, int aTargetX, int aTargetY, int aState, int aFrame, int aDelay, int aSteps) {
        x = aX;
        y = aY;
        targetX = aTargetX;
        targetY = aTargetY;
        steps = aSteps;
        state = aState;
        frame = aFrame;
        delay = aDelay;

        if (state == 100) {
            accel = 15;
        }
    }

    // Returns 1 once the glyph has left the screen.
    public int update() {
        if (state == 100) {
            if (timer < delay) {
                timer++;
            } else {
                y += speed;

                // Overshooting the target snaps the letter onto it and starts the wobble with
                // speed 4.
                if (y > targetY) {
                    y = targetY;
                    speed = 4;
                    state = 101;
                    timer = 0;
                    direction = 0;
                }
            }
        }

        if (state == 200) {
            if (timer < delay) {
                timer++;
            } else {

                x += accel;

                if (x > targetX) {
                    x = targetX;
                    speed = 4;
                    state = 201;
                    timer = 0;
                    direction = 0;
                }
            }
        }

        // Speed swings 4, 3, ... -4, then back to 4, so over a full swing y returns to where it
        // started. Only state 101 moves. After steps+1 ticks the state advances to 102 or 202.
        if (state == 101 || state == 201) {
            if (direction == 1) {
                speed++;
                if (speed == 4) {
                    direction = 0;
                }
            } else {
                speed--;
                if (speed == -4) {
                    direction = 1;
                }
            }

            if (state == 101) {
                y += speed;
            }
            timer++;

            if (timer > steps) {
                state++;
                speed = 5;
            }
        }

        // The fall speeds up by 1 per tick, starting from 5.
        if (state == 102) {
            y += speed;
            speed += 1;
            if (y > MarbleShooter.LOGICAL_HEIGHT) {
                state = 999;
            }
        }

        if (state == 202) {
            x += accel;
            if (x > MarbleShooter.LOGICAL_WIDTH) {
                state = 999;
            }
        }

        if (state == 999) {
            return 1;
        } else {
            return 0;
        }
    }

    public void draw(Graphics aG) {
        // glyphOffsets locate the frame in the strip, and the clip hides its neighbours.
        aG.setClip(x, y, MarbleShooter.glyphWidths[0][frame], 21);
        aG.drawImage(MarbleShooter.fontImages[0], x - MarbleShooter.glyphOffsets[0][frame], y, Graphics.LEFT | Graphics.TOP);
    }


    
}
