/*
 * Runs the start menu: five labelled buttons that slide in from the left, plus an on-screen
 * keyboard for typing the player name. Key presses (onKey) and touches (onPointer) only move
 * cursor and then call activate, which either edits nameBuffer or acts on the chosen button; paint
 * animates the buttons every frame and draws the keyboard. In name entry cursor indexes 40 keys,
 * nine per row: 0-25 letters, 26-35 digits, 36 back arrow, 37 space, 38 delete, 39 OK. NEW GAME,
 * HIGH SCORES and BACK TO GAME start an exit animation, after which paint clears
 * MarbleShooter.inMenu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MainMenu {
    MarbleShooter canvas = null;
    private int cursor; // valittuna oleva menu
    private int blinkDirection; // heilutuksen suunta
    private int reserved;
    /**
     * Nonzero makes the fifth button, BACK TO GAME, visible, reachable by keys and touchable.
     */
    private int gameStarted; // jos "BACK TO GAME" halutaan ottaa esiin
	private int modeIndex; // valittu game mode, menun osa: "GAME MODE"
    private MenuButton[] buttons;
    private boolean transitioning = false; // onko siirtyma kaynnissa

    // player name entry stuff
    boolean nameEntryActive = false; // onko pelaajan nimen asettaminen kaynnissa
    StringBuffer nameBuffer = null;
    /**
     * Indexed by modeIndex; activate skips index 1 when cycling.
     */
    String[] modeArray = { "ARCADE", "", "PUZZLE", "CHILL", "HELP N HINTS" };
 
    /**
     * Stepped by 5 toward 8 while the PLAYER button slides in, and toward -79 during the exit
     * animation.
     */
    int menuOffset = 0;

    public MainMenu(int initialCursor, int savedGame, int initialMode, MarbleShooter marbleshooter) {
        canvas = marbleshooter;
        cursor = initialCursor;
        gameStarted = savedGame;
        marbleshooter.hasSavedGame = savedGame; // onko tallennus
        modeIndex = initialMode;
        buttons = new MenuButton[5]; // 5 nappia
        buttons[0] = new MenuButton(-120, 10, "PLAYER");
        buttons[1] = new MenuButton(-120, 60, "GAME MODE");
        buttons[2] = new MenuButton(-140, 120, "NEW GAME");
        buttons[3] = new MenuButton(-160, 140, "HIGH SCORES");
        buttons[4] = new MenuButton(-180, 170, "BACK TO GAME");
        menuOffset = -51;
        blinkDirection = 0; 
    }

    public void onKey(int action) { // nappien kasittely
        if (nameEntryActive) { // jos nimen asettaminen on kaynnissa
            switch (action) {
            // Bottom-row special keys jump to the key above them (OK to space, delete to 35, space
            // to 31, back arrow to 27); elsewhere subtracting 9 moves up one row, and row 0 stays
            // put.
            case Canvas.UP: // ylos
                if (cursor == 39) cursor = 37;
                else if (cursor == 38) cursor = 35;
                else if (cursor == 37) cursor = 31;
                else if (cursor == 36) cursor = 27;
                else if (cursor > 8) cursor -= 9;
                break;
            // Left and Right step through key indexes linearly, so they wrap from the end of one
            // row to the start of the next and stop at 0 and 39.
            case Canvas.LEFT: // vasemmalle
                if (cursor > 0) cursor--;
                break;
            case Canvas.RIGHT: // oikealle
                if (cursor < 39) cursor++;
                break;
            // From the last grid row (27-35) Down lands on space, from back arrow, space or delete
            // it lands on OK, and from OK nothing changes.
            case Canvas.DOWN: // alas;
                if (cursor > 26 && cursor < 36) cursor = 37;
                else if (cursor > 35 && cursor < 39) cursor = 39;
                else if (cursor < 27) cursor += 9;
                break;
            case Canvas.FIRE: // valitse
                activate();
            }

        } else switch (action) { // jos menu valittu
        // Up and Down wrap around the visible buttons: past the top goes to BACK TO GAME, or to
        // HIGH SCORES when no game has started, and past the last goes back to PLAYER.
        case Canvas.UP:
            cursor--;
            if (cursor < 0) { // kierra viimeiseen kohtaan
                cursor = 4; // "BACK TO GAME"
                if (gameStarted == 0) cursor = 3; // jos peli ei ole kaynnissa, "HIGH SCORES"
            }
            break;
        case Canvas.DOWN:
            cursor++;
            if (cursor > 4 || gameStarted == 0 && cursor > 3) cursor = 0; 
            break;
        case Canvas.FIRE: // valitse
            activate();
        }
    }

    void drawBox(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(x - 4, y - 4, w + 8, h + 8);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(x - 4, y - 4, w + 7, h + 7);
        graphics.drawRect(x - 2, y - 2, w + 3, h + 3);
    }

    void onPointer(int x, int y) { // kosketuksen kasittely
        if (nameEntryActive) { // jos menussa 'name entry'
            // Converts the touch into keyboard-local coordinates; the four special keys are tested
            // before the letter and digit grid.
            x -= 50;
            y -= 160;
            if (x > 66 && x < 144 && y > 102 && y < 123) { // jos 'ok' valittu
                cursor = 39;
                activate();
                return;
            } 
            if (x > 6 && x < 48 && y > 81 && y < 96) { // jos nuoli vasemmalle
                cursor = 36;
                activate();
                return;
            } 
            if (x > 165 && x < 204 && y > 81 && y < 96) { // jos tyhjennys
                cursor = 38;
                activate();
                return;
            } 
            if (x > 75 && x < 138 && y > 81 && y < 96) { // jos valilyonti
                cursor = 37;
                activate();
                return;
            } 
            int marginX = 18;
            int marginY = 15;
            int keySpacingX = 22;
            int keySpacingY = 18;
            // Each grid key accepts touches strictly between 8 and 25 pixels across and 8 and 24
            // down within its cell, with columns 22 apart and rows 18 apart; a touch at local (32,
            // 30) falls in column 1, row 1 and selects cursor 10, the letter K.
            for (int row = 0; row < 4; row++) { // riveittain
                for (int col = 0; col < 9; col++) { // paina valittua xy koordinaatista
                    if (x > 8 + col * keySpacingX && x < 25 + col * keySpacingX && y > 8 + row * keySpacingY
                            && y < 24 + row * keySpacingY) {
                        cursor = col + row * 9;
                        activate();
                        break;
                    }
                }
            }
            return;
        }
        // The hit box is centred horizontally on the button's x using the width paint last
        // measured, and runs 24 pixels down from its y; BACK TO GAME ignores touches until a game
        // has started.
        for (int b = 0; b < buttons.length; b++) {
            if (x > buttons[b].x - buttons[b].width / 2 && x < buttons[b].x + buttons[b].width / 2 &&
                    y > buttons[b].y && y < buttons[b].y + 24
                    && (gameStarted != 0 || b != 4)) {
                cursor = b;
                activate();
            }
        }
    }

    void activate() {
        if (nameEntryActive) {
            System.out.println("valittu: " + cursor);
            if (nameEntryActive) {
                // Indexes 36-39 are the special keys; any other index outside 0-35 passes through
                // this branch without effect.
                if (cursor < 0 || cursor >= 36) {
                    if (cursor == 38) { // del
                        nameBuffer = new StringBuffer();
                    } else if (cursor == 37) { // space
                        if (nameBuffer.length() < 12) nameBuffer.append(' ');
                    } else if (cursor == 36) { // back arrow
                        if (nameBuffer.length() > 0) nameBuffer.deleteCharAt(nameBuffer.length() - 1);
                    } else if (cursor == 39) { // ok
                        // An empty buffer leaves the previous player name in place; either way
                        // entry ends with the cursor back on PLAYER.
                        if (nameBuffer.length() > 0) canvas.playerName = nameBuffer.toString();
                        cursor = 0; // palaa pelaajan nimeen
                        nameEntryActive = false;
                    }
                } else {
                    // Letters map as 'A' + cursor and digits as '0' + (cursor - 26), so cursor 30
                    // types 4; the name is capped at 12 characters.
                    if (cursor < 26) {
                        if (nameBuffer.length() < 12) nameBuffer.append((char) ('A' + cursor));
                    } else if (nameBuffer.length() < 12) nameBuffer.append((char) ('0' + (cursor - 26)));
                }
            }

        } else {
            if (cursor == 0) { // jos menu 0
                // Entry always starts from an empty buffer, not from the current name.
                nameBuffer = new StringBuffer(); // luo pelaajalle buffer
                nameEntryActive = true; // pelaajan asettelu aktiivinen
            }
            if (cursor == 1) { // vaihda game mode
            	// Cycles the mode as 0, 2, 3, 4, then back to 0.
            	modeIndex++;
                if (modeIndex == 1) modeIndex = 2;
                if (modeIndex >= modeArray.length) modeIndex = 0; 
                buttons[1].label = "GAME MODE";
            }
            if (cursor == 2) {
                canvas.startGame(modeIndex, 0); // aloita peli
                canvas.popups.add(new TextBanner(MarbleShooter.LOGICAL_WIDTH / 2, 0, "GET READY!"
                , 100, 30, 1)); // lisataan ponnahtava ilmoitus
                canvas.paused = false; // jos paussi, irtoa tasta
                transitioning = true; // siirtyma kaynnissa
                // Buttons 0-3 restart from rest so the exit animation in paint accelerates them
                // from zero.
                for (int i = 0; i < 4; i++) {
                    buttons[i].speed = 0;
                    buttons[i].pulse = 0;
                }
            }
            if (cursor == 3) {
                transitioning = true;
                for (int i = 0; i < 4; i++) {
                    buttons[i].speed = 0;
                    buttons[i].pulse = 0;
                }
                MarbleShooter.highScoreTable.slideOffset = -150;
                MarbleShooter.inHighScores = true;
            }
            if (cursor == 4) {
                transitioning = true;
                canvas.paused = false;
                for (int i = 0; i < 4; i++) {
                    buttons[i].speed = 0;
                    buttons[i].pulse = 0;
                }
            }
        }
    }

    public void paint(Graphics graphics) { // menun piirto
        boolean onScreen = false; // jos true, jokin nappi on viela ruudulla
        for (int i = 0; i < 5; i++) { // menun objektit paalle

            // A button is drawn and animated only while visible: BACK TO GAME needs a started
            // game, and during name entry only PLAYER remains.
            if ((gameStarted != 0 || i != 4) && (!nameEntryActive || i <= 0)) { // jos nappi naytetaan

                int textWidth;

                // Slide-in: the button moves by its speed each frame while left of centre, and
                // once within 70 pixels of centre that speed drops by one per frame.
                if (buttons[i].x < MarbleShooter.LOGICAL_WIDTH / 2) { // jos nappi on viela ruudun keskikohdan vasemmalla
                    if (MarbleShooter.LOGICAL_WIDTH / 2 - buttons[i].x < 70) buttons[i].speed--;
                    buttons[i].x += buttons[i].speed;
                    if (i == 0 && menuOffset < 8) menuOffset += 5;
                }
                if (transitioning) { // onko siirtyma kesken
                    // Exit animation: the chosen button gains 2 more pixels of rightward speed per
                    // frame while the others fall with pulse growing by 2; onScreen records
                    // whether any button checked so far is still visible, and MarbleShooter.inMenu
                    // is cleared when none is.
                    if (cursor == i) { // valittu nappi liukuu oikealle
                        buttons[i].speed += 2;
                        buttons[i].x += buttons[i].speed;
                        if (buttons[i].x < MarbleShooter.LOGICAL_WIDTH) onScreen = true;
                    } else { // muut putoavat alas
                        buttons[i].pulse += 2;
                        buttons[i].y += buttons[i].pulse;
                        if (buttons[i].y < MarbleShooter.LOGICAL_HEIGHT) onScreen = true;
                    }
                    if (i == 0 && menuOffset > -79) menuOffset -= 5;
                    if (!onScreen) MarbleShooter.inMenu = false;
                }
                if (!transitioning) { // jos siirtyma ei ole kesken
                    if (cursor == i || nameEntryActive) { // jos valittu kursori tai nimen asettelu
                        // The highlighted button bobs vertically, pulse swinging between -3 and 3;
                        // blinkDirection is shared by all buttons, so the bob carries over when
                        // the cursor moves.
                        if (blinkDirection == 1) {
                            buttons[i].pulse++;
                            if (buttons[i].pulse >= 3) blinkDirection = 0; 
                        } else {
                            buttons[i].pulse--;
                            if (buttons[i].pulse <= -3) blinkDirection = 1;
                        }
                    } else buttons[i].pulse = 0;
                }
                textWidth = MarbleShooter.drawText(graphics, buttons[i].label, buttons[i].x, buttons[i].y + buttons[i].pulse
                        , 0, 0); // laita nappien teksti
                // This stored width sets the touch hit box used by onPointer.
                buttons[i].width = textWidth; // nappien leveys tekstin mukaan
                if (i == 1)

                    MarbleShooter.drawText(graphics, modeArray[modeIndex], buttons[i].x, buttons[i].y + 18
                            + buttons[i].pulse, 0, 0); // valittu game mode
                if (i == 0 && !nameEntryActive) { // jos nimea ei muokata
                    MarbleShooter.drawText(graphics, canvas.playerName, buttons[i].x, buttons[i].y + 18 + buttons[i].pulse
                            , 0, 0); // pelaajan nimi
                }
            }
        }
        if (nameEntryActive) { // jos pelaajan nimen valinta aktiivinen
            int keyboardWidth = 211;
            int keyboardHeight = 125;
            int xCoordinateOnScreen = 215;
            int yCoordinateOnScreen = 62;
            graphics.setClip(xCoordinateOnScreen, yCoordinateOnScreen, keyboardWidth, keyboardHeight);
            graphics.drawImage(MarbleShooter.keypadImage, xCoordinateOnScreen, yCoordinateOnScreen,
                    Graphics.TOP | Graphics.LEFT); 
            // The name being typed is drawn under the PLAYER label in place of the stored name.
            MarbleShooter.drawText(graphics, nameBuffer.toString(), buttons[0].x
                    , buttons[0].y + 20 + buttons[0].pulse, 0, 0); // kirjoitettava nimi
            int keyX;
            int keyY;
            // Special keys have fixed highlight centres on the keypad image, framed 30 by 16; grid
            // keys get a 17 by 17 frame stepping 23 pixels per column and 19 per row, so the frame
            // for cursor 10 starts at (244, 85).
            if (cursor > 35) {
	            switch(cursor) {
	            case 36: keyX = xCoordinateOnScreen + 5 + 25;
	            	keyY = yCoordinateOnScreen + 5 + 84;
	            	break;
	            case 37: keyX = xCoordinateOnScreen + 5 + 100;
	            	keyY = yCoordinateOnScreen + 5 + 84;
	            	break;
	            case 38: keyX = xCoordinateOnScreen + 5 + 178;
	            	keyY = yCoordinateOnScreen + 5 + 84;
	            	break;
	            case 39: keyX = xCoordinateOnScreen + 5 + 100;
	            	keyY = yCoordinateOnScreen + 5 + 105;
	            	break;
	            default: keyX = 0;
	        		keyY = 0;
	            }
	            drawBox(graphics, keyX - 15, keyY - 8, 30, 16);
            } else {
            	drawBox(graphics, xCoordinateOnScreen + 5 + 6 + cursor % 9 * 23 - 5
            			, yCoordinateOnScreen + 5 + 7 + cursor / 9 * 19 - 8, 17, 17);
            }
        }
    }
}
