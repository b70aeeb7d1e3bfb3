/*
 * Checks, one at a time, the pieces the game tests depend on: hex-grid neighbours and floating
 * marbles on boards built through Phone, match finding with the wildcard kind, clamping a ball to
 * a cell, the score checksum, parsing the server's answer, ordered insertion into the local table,
 * and MathUtil against java.lang.Math.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The rules the jobs rest on: the board, the score table and the maths. */
public class RulesTest {

    /**
     * Lists the non-null marbles as column,row pairs separated by spaces, in vector order, so each
     * assertion also fixes the order in which neighbors returns cells.
     */
    private static String cells(Vector marbles) {
        StringBuffer cells = new StringBuffer();
        for (int i = 0; i < marbles.size(); i++) {
            Creature marble = (Creature) marbles.elementAt(i);
            if (marble != null) {
                cells.append(marble.column).append(',').append(marble.row).append(' ');
            }
        }
        return cells.toString().trim();
    }

    /**
     * Puts kind 0 in all 168 cells and then empties column 13 of every odd row.
     */
    private static MarbleShooter fullBoard() throws Exception {
        MarbleShooter game = Phone.newGame(0);
        int[][] marbles = new int[14 * 12][];
        for (int i = 0; i < marbles.length; i++) {
            marbles[i] = new int[] { i % 14, i / 14, 0 };
        }
        Phone.board(marbles);
        for (int row = 1; row < 12; row += 2) {
            game.grid[13][row] = null; // odd rows are a cell shorter
        }
        return game;
    }

    @Test
    public void neighboursOfEvenAndOddRowsAtTheEdges() throws Exception {
        MarbleShooter game = fullBoard();
        // Even rows touch the rows above and below at columns c-1 and c, odd rows at c and c+1:
        // (6,4) gives 5,3 5,5 6,3 6,5. Empty cells are dropped, so (13,2) shows no 13,1 or 13,3,
        // and (12,11) has no row below it.
        assertEquals("1,0 0,1", cells(game.neighbors(new Point(0, 0))));
        assertEquals("12,2 12,1 12,3", cells(game.neighbors(new Point(13, 2))));
        assertEquals("1,1 1,0 1,2 0,0 0,2", cells(game.neighbors(new Point(0, 1))));
        assertEquals("11,11 13,10 12,10", cells(game.neighbors(new Point(12, 11))));
        assertEquals("5,4 5,3 5,5 7,4 6,3 6,5", cells(game.neighbors(new Point(6, 4))));
    }

    @Test
    public void findFloatingReturnsWhatIsNotJoinedToTheTop() throws Exception {
        Phone.newGame(0);
        // (3,0) holds (3,1), and that odd row touches (4,2) below, so the chain hangs from row 0;
        // (9,3) and (9,4) touch only each other, so those two are returned.
        Phone.board(new int[][] { { 3, 0, 1 }, { 3, 1, 2 }, { 4, 2, 3 }, { 9, 3, 1 }, { 9, 4, 1 } });
        assertEquals("9,3 9,4", cells(Phone.game.findFloating()));
    }

    @Test
    public void theWildcardKindMatchesEveryColourAndJoinsThem() throws Exception {
        MarbleShooter game = Phone.newGame(0);
        Phone.board(new int[][] { { 6, 1, 1 }, { 6, 0, 1 }, { 5, 0, 10 }, { 4, 0, 2 }, { 3, 0, 2 }, { 8, 0, 1 } });
        // Five matches take in the kind-2 pair at (4,0) and (3,0), reached through the kind-10
        // marble at (5,0); (8,0) is kind 1 but lies past the empty (7,0). Making (5,0) kind 3 cuts
        // the count to 2.
        Ball shot = new Ball(6 * 19 + 171 + 9, 24, 0, 0, 1);
        Vector matches = game.findMatches(shot);
        assertEquals(5, matches.size());
        assertFalse(matches.contains(game.grid[8][0]));

        game.grid[5][0].kind = 3;
        assertEquals(2, game.findMatches(shot).size());
    }

    @Test
    public void aBallOffTheBoardIsClampedToItsNearestCell() {
        // With gridOffset 0, points past any edge clamp to the nearest cell; (900, 900) falls in
        // row 11, which is odd and so ends at column 12.
        MarbleShooter.gridOffset = 0;
        Point cell = new Ball(-100, -100, 0, 0, 0).getCell();
        assertEquals(0, cell.x);
        assertEquals(0, cell.y);
        cell = new Ball(900, 5, 0, 0, 0).getCell();
        assertEquals(13, cell.x);
        assertEquals(0, cell.y);
        cell = new Ball(900, 900, 0, 0, 0).getCell();   // the last row is odd: a cell shorter
        assertEquals(12, cell.x);
        assertEquals(11, cell.y);
    }

    @Test
    public void theChecksumFollowsNameScoreAndRound() {
        // 'A' + 'B' = 131; 131 ^ 0xD3 = 80; (3 ^ 0x0B) ^ (300 ^ 0x1D) ^ 0x47 = 382
        assertEquals(462, new Checksum("AB", 300, 3).value);
        // compute() gives the same value from the stored fields, and a score one higher gives a
        // different value.
        assertEquals(new Checksum("AB", 300, 3).value, new Checksum("AB", 300, 3).compute());
        assertFalse(new Checksum("AB", 301, 3).value == 462);
    }

    @Test
    public void parseResponseFillsTheGlobalTableOrThrows() throws Exception {
        Phone.start(true);
        HighScoreScreen table = MarbleShooter.highScoreTable;
        // A body of OK followed by name|score|round|check entries returns 0 and fills the slots in
        // order, with EMPTY in the rest; a bare OK returns -1.
        assertEquals(0, table.parseResponse("OK|CD|500|3|9|AB|300|2|77|"));
        assertEquals("CD", table.globalScores[0].text);
        assertEquals(500, table.globalScores[0].score);
        assertEquals(3, table.globalScores[0].level);
        assertEquals("AB", table.globalScores[1].text);
        assertEquals(2, table.globalScores[1].level);
        assertEquals("EMPTY", table.globalScores[2].text);
        assertEquals(-1, table.parseResponse("OK"));
        // A body that does not start with OK, or an empty body, throws InterruptedException and
        // leaves CD at the top from the last good answer.
        try {
            table.parseResponse("ERROR|CD|500|3|9|");
            fail("a body that is not OK is refused");
        } catch (InterruptedException expected) {
        }
        try {
            table.parseResponse("");
            fail("an empty body is refused");
        } catch (InterruptedException expected) {
        }
        assertEquals("CD", table.globalScores[0].text);
    }

    @Test
    public void insertScoreKeepsTheTableBestFirst() throws Exception {
        Phone.start(true);
        HighScoreScreen table = MarbleShooter.highScoreTable;
        // insertScore returns the slot it used; a tie goes ahead of the equal score already there,
        // so D's 200 lands above C's, giving BDCA followed by six EMPTY.
        assertEquals(0, table.insertScore("A", 100, 1));
        assertEquals(0, table.insertScore("B", 300, 2));
        assertEquals(1, table.insertScore("C", 200, 2));
        assertEquals(1, table.insertScore("D", 200, 3));
        String names = "";
        for (int i = 0; i < 10; i++) {
            names += table.localScores[i].text.charAt(0);
        }
        assertEquals("BDCAEEEEEE", names);
        // Ten scores of 1000 fill every slot, so a score of 50 falls off the end and slot 9 stays
        // HI.
        for (int i = 0; i < 10; i++) {
            table.insertScore("HI", 1000, 9);
        }
        table.insertScore("LOW", 50, 1);
        assertEquals("HI", table.localScores[9].text);
    }

    @Test
    public void atanAgreesWithTheJdk() {
        for (double v = -40; v <= 40; v += 0.01) {
            assertEquals(Math.atan(v), MathUtil.atan(v), 1e-7);
        }
    }

    @Test
    public void powAndExpAgreeWithTheJdk() {
        // With base zero, 0^0 is 1, a negative exponent gives +infinity and a positive one gives
        // 0; exp is checked relative to its own size, and a non-integer power to within one part
        // in 10^9.
        assertEquals(1.0, MathUtil.pow(0, 0), 0);
        assertEquals(Double.POSITIVE_INFINITY, MathUtil.pow(0, -2), 0);
        assertEquals(0.0, MathUtil.pow(0, 3), 0);
        for (double x = -60; x <= 60; x += 7.5) {
            assertEquals(Math.exp(x), MathUtil.exp(x), Math.exp(x) * 1e-12);
        }
        assertEquals(Math.pow(3, 30.5), MathUtil.pow(3, 30.5), Math.pow(3, 30.5) * 1e-9);
    }
}
