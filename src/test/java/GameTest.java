/*
 * Each test starts the MIDlet headless through Phone and drives it as a player would, sending key
 * codes and touches straight to the canvas handlers. Phone.start pauses the game's own thread, so
 * time passes only when a test paints frames with Phone.frames. Positions are set up by writing
 * grid cells and public fields, and results are read back the same way. Every test begins on an
 * empty record store except the save test, which restarts with start(false) so the second run
 * loads what the first one stored.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** One test for each job of the game, played through its own handlers in MicroEmulator. */
public class GameTest {

    @Test
    public void introPlaysAKeySkipsItAndTheMenuOpensOnNewGame() throws Exception {
        // start(true) leaves the game on its intro: after five painted frames introFrame must be
        // past 5 but short of 78, the value FIRE jumps it to.
        MarbleShooter game = Phone.start(true);
        Phone.frames(5);
        assertTrue(game.introFrame > 5 && game.introFrame < 78);
        Phone.key(Phone.FIRE);
        assertEquals(78, game.introFrame);
        Phone.frames(30);
        // Thirty frames after the skip, introFrame reads -10 and the menu is open.
        assertEquals(-10, game.introFrame);
        assertTrue(MarbleShooter.inMenu);
        // FIRE on the menu's first focused item starts a game, which marks a saved game
        // (hasSavedGame 1) at round 1.
        Phone.key(Phone.FIRE);
        Phone.frames(40);
        assertFalse(MarbleShooter.inMenu);
        assertEquals(1, game.hasSavedGame);
        assertEquals(1, game.round);
    }

    @Test
    public void playerNameIsTypedOnTheKeypad() throws Exception {
        MarbleShooter game = Phone.toMenu();
        // Two UPs reach PLAYER; on the keypad the cursor starts on A, RIGHT moves to B, and three
        // DOWNs from B reach 2.
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);   // PLAYER
        Phone.key(Phone.FIRE);   // A
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);   // B
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);   // 2
        assertEquals("AB2", game.menu.nameBuffer.toString());
        // The space key lies below 2 and the back arrow left of it; the arrow removes the last
        // character, so AB2 becomes AB before OK stores it.
        Phone.key(Phone.DOWN);   // space
        Phone.key(Phone.LEFT);   // back arrow
        Phone.key(Phone.FIRE);
        Phone.key(Phone.DOWN);   // OK
        Phone.key(Phone.FIRE);
        assertEquals("AB", game.playerName);
        assertFalse(game.menu.nameEntryActive);

        Phone.key(Phone.FIRE);   // PLAYER again, OK on an empty name
        // Five DOWNs from the keypad's start reach OK; confirming with nothing typed must leave
        // the stored AB in place.
        for (int i = 0; i < 5; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        assertEquals("AB", game.playerName);
    }

    @Test
    public void gameModeCyclesThroughEveryModeAndBack() throws Exception {
        // newGame(n) presses FIRE n times on GAME MODE, so 1, 2, 3 and 4 presses should give modes
        // 2, 3, 4 and then 0 again.
        int[] modes = { 2, 3, 4, 0 };
        for (int presses = 1; presses <= 4; presses++) {
            Phone.newGame(presses);
            assertEquals(modes[presses - 1], MarbleShooter.mode);
        }
    }

    @Test
    public void newGameStartsEachModeAsItsCodeSays() throws Exception {
        MarbleShooter game = Phone.newGame(0);
        assertEquals(0, MarbleShooter.mode);
        assertEquals(1, game.round);
        // Mode 0 opens with four rows of 14, 13, 14 and 13 marbles, 54 in all; the empty
        // grid[0][4] shows that the fifth row is clear.
        assertEquals(14 + 13 + 14 + 13, Phone.count(-1));
        assertNull(game.grid[0][4]);

        // One press starts at round 20 with pressure already at 99, two presses use only four
        // colours, and three presses start at round 30.
        game = Phone.newGame(1);
        assertEquals(20, game.round);
        assertEquals(99, game.pressure);

        game = Phone.newGame(2);
        assertEquals(3, MarbleShooter.mode);
        assertEquals(4, game.colorCount);

        game = Phone.newGame(3);
        assertEquals(30, game.round);
        assertEquals("PRESS LEFT AND RIGHT", game.helpLines[0]);
        // Shooting the current kind straight up moves round 30 to 31 and changes helpLines to the
        // second text; the next shot shows a third.
        Phone.shoot(MarbleShooter.currentMarble.kind, 90);
        assertEquals(31, game.round);
        assertEquals("ALL THE MARBLES THAT", game.helpLines[0]);
        Phone.shoot(MarbleShooter.currentMarble.kind, 90);
        assertEquals("YOU CAN SKIP A MARBLE", game.helpLines[0]);
    }

    @Test
    public void aShotIntoTwoOfItsColourRemovesThemAndWhatHangsFalls() throws Exception {
        MarbleShooter game = Phone.newGame(0);
        // Kind 1 at (6,0) and (7,0), a kind-2 marble hanging at (7,1) and a lone marble at (0,0):
        // a kind-1 shot removes the pair, (7,1) falls, only (0,0) is left, and the score is 80.
        Phone.board(new int[][] { { 0, 0, 0 }, { 6, 0, 1 }, { 7, 0, 1 }, { 7, 1, 2 } });
        Phone.shoot(1, 90);
        assertNull(game.grid[6][0]);
        assertNull(game.grid[7][0]);
        assertNull(game.grid[7][1]);
        assertEquals(1, Phone.count(-1));
        assertEquals(80, game.score);

        // A kind-3 shot matches nothing, so it sticks at (6,0), the count rises to 2 and the score
        // stays at 80.
        Phone.shoot(3, 90);
        assertEquals(3, game.grid[6][0].kind);
        assertEquals(2, Phone.count(-1));
        assertEquals(80, game.score);
    }

    @Test
    public void keysTurnTheAimWithinItsLimitsAndATouchAimsAtThePoint() throws Exception {
        MarbleShooter game = Phone.newGame(0);
        // Holding LEFT raises aimAngle every frame until it stops at 172; holding RIGHT for 100
        // frames lowers it to 12, so the aim stays within 12..172 degrees.
        game.keyPressed(Phone.LEFT);
        Phone.frames(5);
        assertTrue(game.aimAngle > 90);
        Phone.frames(100);
        game.keyReleased(Phone.LEFT);
        assertEquals(172.0, game.aimAngle, 0);
        game.keyPressed(Phone.RIGHT);
        Phone.frames(100);
        game.keyReleased(Phone.RIGHT);
        assertEquals(12.0, game.aimAngle, 0);

        // A touch aims along its offset from the current marble's centre, with screen y pointing
        // down: (+100, -100) gives 45 degrees and (-100, -100) gives 135.
        Point centre = MarbleShooter.currentMarble.getCenter();
        game.pointerPressed(centre.x + 100, centre.y - 100);
        assertEquals(45.0, game.aimAngle, 0.01);
        game.pointerDragged(centre.x - 100, centre.y - 100);
        assertEquals(135.0, game.aimAngle, 0.01);
    }

    @Test
    public void downSkipsTheMarbleWhileSkipsAreLeft() throws Exception {
        MarbleShooter game = Phone.newGame(0);
        // A new game gives three skips: each DOWN uses one and moves nextMarble into
        // currentMarble, so skipsLeft reads 2, then 1, then 0.
        for (int skips = 2; skips >= 0; skips--) {
            int next = MarbleShooter.nextMarble.kind;
            Phone.key(Phone.DOWN);
            assertEquals(skips, game.skipsLeft);
            assertEquals(next, MarbleShooter.currentMarble.kind);
        }
        // With no skips left, DOWN keeps the current marble and adds a NO SKIPS! banner as the
        // newest popup.
        int current = MarbleShooter.currentMarble.kind;
        Phone.key(Phone.DOWN);
        assertEquals(current, MarbleShooter.currentMarble.kind);
        TextBanner last = (TextBanner) game.popups.getItems().lastElement();
        assertEquals("NO SKIPS!", last.text);
    }

    @Test
    public void specialsClearWhatTheirCodeSays() throws Exception {
        MarbleShooter game = Phone.newGame(0);
        // NUKE: the marbles within two cells of where it lands, and itself, each scored once
        Phone.board(new int[][] { { 4, 0, 0 }, { 5, 0, 1 }, { 6, 0, 2 }, { 7, 0, 3 }, { 8, 0, 4 }, { 9, 0, 5 },
                                  { 10, 0, 6 }, { 11, 0, 7 } });
        // Of the eight row-0 marbles at columns 4..11, four remain after the kind-9 shot, columns
        // 4 and 9 among them; the four removed plus the shot itself give five scorings of 20.
        Phone.shoot(9, 90);
        assertEquals(4, Phone.count(-1));
        assertNotNull(game.grid[4][0]);
        assertNull(game.grid[6][0]);
        assertNull(game.grid[6][1]);
        assertNotNull(game.grid[9][0]);
        assertEquals(5 * 20, game.score);

        // a lone marble it hits goes too; what an earlier shot looked at stays
        Phone.board(new int[][] { { 6, 0, 1 }, { 0, 0, 2 } });
        Phone.shoot(9, 90);
        assertEquals(1, Phone.count(-1));
        // Fourteen row-0 marbles of kinds col % 7 take a kind-1 shot, which sticks at (6,1); a
        // kind-9 shot aimed at 120 degrees then removes four, leaving 11 of the 15 and keeping
        // (6,1).
        int[][] row = new int[14][];
        for (int col = 0; col < 14; col++) {
            row[col] = new int[] { col, 0, col % 7 };
        }
        Phone.board(row);
        Phone.shoot(1, 90);
        Phone.shoot(9, 120);
        assertEquals(11, Phone.count(-1));
        assertNotNull(game.grid[6][1]);

        // SPHERE: every marble of the kinds it touches
        Phone.board(new int[][] { { 6, 0, 1 }, { 7, 0, 5 }, { 0, 0, 1 }, { 13, 0, 1 }, { 2, 0, 4 } });
        // The kind-8 shot touches the kind-1 marble at (6,0) and removes every kind-1 marble, even
        // those at columns 0 and 13, while the kind-4 marble at column 2 stays.
        Phone.shoot(8, 90);
        assertEquals(0, Phone.count(1));
        assertEquals(1, Phone.count(4));
        Phone.board(new int[][] { { 5, 0, 1 }, { 0, 0, 2 } });   // and goes itself where it sticks
        Phone.shoot(8, 90);
        assertEquals(1, Phone.count(-1));

        // STIM: stands in for the colour it touches
        Phone.board(new int[][] { { 6, 0, 2 }, { 7, 0, 2 }, { 0, 0, 3 } });
        // The kind-10 shot makes a match with the kind-2 pair at (6,0) and (7,0); all of them go
        // and only the kind-3 marble at (0,0) is left.
        Phone.shoot(10, 90);
        assertEquals(1, Phone.count(-1));
        assertNotNull(game.grid[0][0]);
    }

    @Test
    public void fullPressureLevelsUpAndTheBonusRoundsPlayIntoTheNextRound() throws Exception {
        MarbleShooter game = Phone.newGame(0);
        // With pressure at 99, clearing this pair levels up from round 1 to round 2, and the
        // colour count goes to 4.
        game.pressure = 99;
        Phone.board(new int[][] { { 6, 0, 1 }, { 7, 0, 1 } });
        Phone.shoot(1, 90);
        assertEquals(2, game.round);
        assertEquals(4, game.colorCount);

        // Leaving round 3 enters round 4 with 11 targets, and three kind-0 shots end it into round
        // 5; leaving round 7 works the same way.
        levelUpFrom(game, 3);
        assertEquals(4, game.round);
        assertEquals(11, game.targets.size());
        for (int shot = 0; shot < 3; shot++) {
            Phone.shoot(0, 90);
        }
        assertEquals(5, game.round);

        levelUpFrom(game, 7);
        assertEquals(8, game.round);
        for (int shot = 0; shot < 3; shot++) {
            Phone.shoot(0, 90);
        }
        assertEquals(9, game.round);

        // Round 12 ends as frames pass rather than through shots, so the loop paints up to 5000
        // frames until the round changes.
        levelUpFrom(game, 11);
        assertEquals(12, game.round);
        for (int i = 0; i < 5000 && game.round == 12; i++) {
            Phone.frames(1);
        }
        assertEquals(13, game.round);

        game = Phone.newGame(2);   // CHILL refills each cleared screen and plays on
        // After each level-up, one kind-6 shot leaves exactly one kind-6 marble on the board.
        for (int screen = 0; screen < 4; screen++) {
            levelUpFrom(game, game.round);
            Phone.shoot(6, 90);
            assertEquals(1, Phone.count(6));
        }

        game = Phone.newGame(1);   // PUZZLE's 19th puzzle
        // Level-up from round 37 into round 38; 100 frames are painted before the kind-6 shot is
        // checked.
        levelUpFrom(game, 37);
        assertEquals(38, game.round);
        Phone.frames(100);
        Phone.shoot(6, 90);
        assertEquals(1, Phone.count(6));
    }

    /**
     * Forces a level-up from the given round: it sets the round, fills pressure to 99 and clears a
     * kind-1 pair at (6,0) and (7,0) with a kind-1 shot straight up.
     */
    private void levelUpFrom(MarbleShooter game, int round) {
        game.round = round;
        game.pressure = 99;
        Phone.board(new int[][] { { 6, 0, 1 }, { 7, 0, 1 } });
        Phone.shoot(1, 90);
    }

    @Test
    public void marblesAtTheBottomLineEndTheGameIntoTheLocalTable() throws Exception {
        MarbleShooter game = Phone.newGame(0);
        game.playerName = "AB";
        game.score = 500;
        // Nine marbles stacked down column 0 in alternating kinds 0 and 1; after a kind-3 shot
        // that matches none of them, gameOver is set.
        int[][] column = new int[9][];
        for (int row = 0; row < 9; row++) {
            column[row] = new int[] { 0, row, row % 2 };
        }
        Phone.board(column);
        Phone.shoot(3, 90);
        assertTrue(game.gameOver);
        // 80 frames later the game is back in the menu, the saved game is dropped (hasSavedGame
        // 0), and AB's 500 at round 1 heads the local table.
        Phone.frames(80);
        assertTrue(MarbleShooter.inMenu);
        assertEquals(0, game.hasSavedGame);
        assertEquals("AB", MarbleShooter.highScoreTable.localScores[0].text);
        assertEquals(500, MarbleShooter.highScoreTable.localScores[0].score);
        assertEquals(1, MarbleShooter.highScoreTable.localScores[0].level);
    }

    @Test
    public void theLeftSoftKeyPausesAndBackToGameResumes() throws Exception {
        MarbleShooter game = Phone.newGame(0);
        int marbles = Phone.count(-1);
        // SOFT_LEFT opens the menu over a paused game; after 30 frames, FIRE on the first item
        // resumes with the same round and marble count.
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(MarbleShooter.inMenu);
        assertTrue(game.paused);
        Phone.frames(30);
        Phone.key(Phone.FIRE);
        Phone.frames(40);
        assertFalse(MarbleShooter.inMenu);
        assertFalse(game.paused);
        assertEquals(1, game.round);
        assertEquals(marbles, Phone.count(-1));

        // After pauseApp, UP and one frame unpause the game, and awaitingShot shows it is still
        // waiting for a shot.
        Phone.midlet.pauseApp();
        assertTrue(game.paused);
        Phone.key(Phone.UP);
        Phone.frames(1);
        assertFalse(game.paused);
        assertTrue(game.awaitingShot);
    }

    @Test
    public void highScoresShowLocalOrGlobalClearOnlyOnYesAndGoBack() throws Exception {
        MarbleShooter game = Phone.toMenu();
        HighScoreScreen table = MarbleShooter.highScoreTable;
        // DOWN and FIRE open HIGH SCORES after 40 frames; in its list two DOWNs reach GLOBAL
        // (scope 1) and one UP returns to LOCAL (scope 0), read by reflection.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.frames(40);
        assertFalse(MarbleShooter.inMenu);
        assertTrue(MarbleShooter.inHighScores);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);   // GLOBAL
        assertEquals(new Integer(1), Phone.field(table, "scope"));
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);   // LOCAL
        assertEquals(new Integer(0), Phone.field(table, "scope"));

        // Three DOWNs from LOCAL reach CLEAR; the prompt starts on NO, so FIRE keeps AB, while
        // LEFT moves to YES, which refills the table with EMPTY.
        table.insertScore("AB", 100, 2);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);   // CLEAR, then NO
        assertTrue(table.clearConfirm);
        Phone.key(Phone.FIRE);
        assertEquals("AB", table.localScores[0].text);
        Phone.key(Phone.FIRE);   // CLEAR, then YES
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        assertFalse(table.clearConfirm);
        assertEquals("EMPTY", table.localScores[0].text);

        // BACK sets inMenu at once, but inHighScores clears only after 20 more frames.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);   // BACK
        assertTrue(MarbleShooter.inMenu);
        Phone.frames(20);
        assertFalse(MarbleShooter.inHighScores);
    }

    @Test
    public void exitSavesAndTheNextStartRestores() throws Exception {
        MarbleShooter game = Phone.newGame(0);
        game.playerName = "AB";
        MarbleShooter.highScoreTable.insertScore("CD", 300, 3);
        // A shot at 60 degrees changes the board before the restart; cell i of the flattened grid
        // is column i % 14, row i / 14.
        Phone.shoot(MarbleShooter.currentMarble.kind, 60);
        int score = game.score;
        int[] kinds = new int[14 * 12];
        for (int i = 0; i < kinds.length; i++) {
            Creature marble = game.grid[i % 14][i / 14];
            kinds[i] = marble == null ? -1 : marble.kind;
        }

        // start(false) keeps the record store, so the new MIDlet loads the name, the table, the
        // score and every grid cell.
        game = Phone.start(false);
        assertEquals("AB", game.playerName);
        assertEquals("CD", MarbleShooter.highScoreTable.localScores[0].text);
        assertEquals(1, game.hasSavedGame);
        assertEquals(score, game.score);
        for (int i = 0; i < kinds.length; i++) {
            Creature marble = game.grid[i % 14][i / 14];
            assertEquals(kinds[i], marble == null ? -1 : marble.kind);
        }
        // FIRE skips the intro; after 30 frames the second FIRE resumes the restored game at round
        // 1 with the same score.
        Phone.key(Phone.FIRE);
        Phone.frames(30);
        Phone.key(Phone.FIRE);   // the menu opens on BACK TO GAME
        Phone.frames(40);
        assertFalse(MarbleShooter.inMenu);
        assertEquals(1, game.round);
        assertEquals(score, game.score);
    }
}
