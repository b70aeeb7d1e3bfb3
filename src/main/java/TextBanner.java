/*
 * A text banner in one of two forms. Modes 300 and 700 draw the whole string and move it. Other
 * modes build one Mover per letter, centred on aX. draw advances the banner and sets finished once
 * nothing is still moving.
 */
import javax.microedition.lcdui.Graphics;

public class TextBanner {

    private Mover[] glyphs = null;
    String text = null;
    int speed = 0;
    int mode = 0;
    int active = 0;
    int x = 0;
    int y = 0;
    public int index = 0;
    public boolean finished = false;

    public TextBanner(int aX, int aY, String aText, int aMode, int aSpeed, int aIndex) {

        mode = aMode;
        index = aIndex;

        if (mode == 300 || mode == 700) {
            speed = aSpeed;
            text = aText;
            x = aX;
            y = aY;

        } else {

            char[] letters = new char[aText.length()];
            aText.getChars(0, letters.length, letters, 0);

            glyphs = new Mover[letters.length];

            int width = 0;
            int frame = 0;

            // The first pass measures the total width for centring. Letters A to Z map to frames 0
            // to 25, digits to frames 26 to 35, and '!' to frame 36. Any other character keeps the
            // previous frame, which is 0 at the start.
            for (int i = 0; i < letters.length; i++) {

                if (letters[i] == ' ') {
                    width += MarbleShooter.glyphWidths[0][0];
                } else {
                    if (letters[i] >= 'A' && letters[i] <= 'Z') {
                        frame = letters[i] - 'A';
                    } else if (letters[i] >= '0' && letters[i] <= '9') {
                        frame = 26 + letters[i] - '0';
                    } else if (letters[i] == '!') {
                        frame = 36;
                    }

                    width += MarbleShooter.glyphWidths[0][frame];
                }

            }


            // This local shadows the field, so the field x stays 0 in the per-letter modes.
            int x = aX - width / 2;

            int offsetFromStart = 0;

            for (int i = 0; i < letters.length; i++) {
                if (letters[i] == ' ') {
                    // Each space advances the letter position by 12 pixels and leaves a null
                    // entry.
                    offsetFromStart += 6 * 2;
                    glyphs[i] = null;
                } else {
                    if (letters[i] >= 'A' && letters[i] <= 'Z') {
                        frame = letters[i] - 'A';
                    } else if (letters[i] >= '0' && letters[i] <= '9') {
                        frame = 26 + letters[i] - '0';
                    } else if (letters[i] == '!') {
                        frame = 36;
                    }

                    // aSpeed becomes the wobble length. The letter delays stagger by 2 ticks in
                    // mode 100 and 3 ticks in mode 200. In mode 200 the letters start one screen
                    // width to the left. Any other mode leaves every entry null.
                    if (aMode == 100) {
                        glyphs[i] = new Mover(x + offsetFromStart, aY - 25, x + offsetFromStart, aY + 125, aMode, frame, i * 2, aSpeed);
                        offsetFromStart += MarbleShooter.glyphWidths[0][frame];
                    } else if (aMode == 200) {
                        glyphs[i] = new Mover(-MarbleShooter.LOGICAL_WIDTH + x + offsetFromStart, aY + MarbleShooter.LOGICAL_HEIGHT / 2, x + offsetFromStart, aY + MarbleShooter.LOGICAL_HEIGHT / 2, aMode, frame, i * 3, aSpeed);
                        offsetFromStart += MarbleShooter.glyphWidths[0][frame];
                    }
                }
            }

        }


    }

    public void draw(Graphics aG) {

        // active starts at 1, and anything still running clears it to 0. Only a pass that clears
        // nothing marks the banner finished.
        active = 1;

        if (mode == 300) {
            aG.setClip(0, 0, MarbleShooter.LOGICAL_WIDTH, MarbleShooter.LOGICAL_HEIGHT);
            aG.setColor(255, 255, 0);
            MarbleShooter.drawText(aG, text, x, y, 1, 0);
            // Here speed is a countdown: with speed 30 the text rises for 30 draws and then
            // finishes.
            y -= 1;
            speed--;

            if (speed > 0) {
                active = 0;
            }

        } else if (mode == 700) {
            aG.setClip(0, 0, MarbleShooter.LOGICAL_WIDTH, MarbleShooter.LOGICAL_HEIGHT);

            MarbleShooter.drawText(aG, text, x, y, 0, 0);

            // The text scrolls right until x reaches LOGICAL_WIDTH+60.
            x += speed;

            if (x < MarbleShooter.LOGICAL_WIDTH + 60) {
                active = 0;
            }

        } else {
            for (int i = 0; i < glyphs.length; i++) {
                if (glyphs[i] != null) {

                    Mover mover = glyphs[i];
                    int result = mover.update();

                    // The banner stays unfinished while any letter still returns 0. A banner of
                    // only spaces finishes on its first draw.
                    if (result == 0) {
                        active = 0;
                    }
                    mover.draw(aG);
                }
            }
        }

        if (active == 1) {
            finished = true;
        }
    }

    
}
