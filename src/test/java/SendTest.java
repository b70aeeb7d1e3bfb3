/*
 * Runs SEND against stubs/ScoreServer.java, started as a child JVM on a free port; the http.proxy
 * properties send the game's HTTP requests to that port. Each test polls the shared table until
 * the answer arrives, then checks the merged global table or the failure prompt, and the child
 * process is destroyed after the test.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

/** SEND on the high-score screen, against the score server's stand-in in stubs/. */
public class SendTest {

    private Process server;

    private HighScoreScreen openHighScores() throws Exception {
        // Port 0 lets the system pick a free port, which is closed again so the child can bind it;
        // the read loop waits for the stub's start line, or for its output to end.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + port);
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "" + port)
            .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        for (String line = out.readLine(); line != null && !line.startsWith("score server"); line = out.readLine()) {
        }
        // DOWN and FIRE open HIGH SCORES; three DOWNs put the cursor on SEND without pressing it.
        Phone.toMenu();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.frames(40);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);   // SEND
        return MarbleShooter.highScoreTable;
    }

    private void send(HighScoreScreen table, String firstGlobal) throws Exception {
        // Polls every 100 ms for about 10 s at most, until the send fails or the first global
        // entry shows the expected name.
        Phone.key(Phone.FIRE);
        for (int i = 0; i < 100 && !table.failed && !table.globalScores[0].text.equals(firstGlobal); i++) {
            Thread.sleep(100);
        }
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    public void sendMergesTheLocalTablesIntoTheGlobalOne() throws Exception {
        HighScoreScreen table = openHighScores();
        table.insertScore("AB", 300, 2);
        table.insertScore("CD", 500, 3);
        send(table, "CD");
        assertFalse(table.failed);
        assertEquals("CD", table.globalScores[0].text);
        assertEquals("AB", table.globalScores[1].text);
        assertEquals(2, table.globalScores[1].level);
        assertEquals("EMPTY", table.globalScores[2].text);

        // a second player's phone: its own ten scores
        for (int i = 0; i < 10; i++) {
            // Nine EF scores from 310 to 390, plus CD's 500 again; the server keeps CD only once,
            // so the ten best are CD and then EF 390 down to 310, and AB's 300 drops out.
            table.localScores[i] = new Checksum("EF", 310 + 10 * i, 1);
        }
        table.localScores[9] = new Checksum("CD", 500, 3);
        // Clearing the first global slot makes send wait for CD to arrive again instead of
        // returning at once.
        table.globalScores[0] = new Checksum("EMPTY", 0, 0);
        send(table, "CD");
        assertEquals("CD", table.globalScores[0].text);
        for (int i = 1; i < 10; i++) {
            assertEquals("EF", table.globalScores[i].text);
            assertEquals(390 - 10 * (i - 1), table.globalScores[i].score);
        }
    }

    @Test
    public void withNoServerSendEndsInTheFailurePrompt() throws Exception {
        HighScoreScreen table = openHighScores();
        server.destroy();
        server.waitFor();
        send(table, "-");
        assertTrue(table.failed);
        assertEquals("SYNCHRONIZATION FAILED", HighScoreScreen.statusTop);
        assertEquals("TRY AGAIN", HighScoreScreen.statusBottom);
        // The failure prompt starts on YES, so FIRE retries and fails again; RIGHT and FIRE choose
        // NO, which clears failed and leaves the global table EMPTY.
        send(table, "-");        // YES tries again
        assertTrue(table.failed);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);   // NO goes back to the table
        assertFalse(table.failed);
        assertEquals("EMPTY", table.globalScores[0].text);
    }
}
