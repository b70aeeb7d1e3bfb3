/*
 * A stand-in for the game's high-score server (http://scores.example/checkmm.php), which
 * cannot be had. It is not part of the game. Run it with: java stubs/ScoreServer.java <port>
 *
 * It answers a POST to /checkmm.php with the form fields lc, pf and hsdata, where hsdata is
 * the game's local table as name|score|round|check entries joined by '|'. The entries that are
 * not EMPTY are merged into a table kept in memory (the same name, score and round only once),
 * the ten best by score are kept, and the answer is "OK|" followed by name|score|round|check|
 * for each of them. A request without a readable hsdata gets an answer that is not OK.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {

    static Vector table = new Vector(); // String[] { name, score, round, check }, best first

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/checkmm.php", ScoreServer::handle);
        server.start();
        System.out.println("score server stand-in on port " + port);
    }

    static void handle(HttpExchange exchange) throws java.io.IOException {
        InputStream in = exchange.getRequestBody();
        String body = new String(in.readAllBytes(), "ISO-8859-1");
        String answer = "ERROR|";
        String hsdata = field(body, "hsdata");
        if (hsdata != null) {
            String[] parts = hsdata.split("\\|", -1);
            if (parts.length >= 4 && parts.length % 4 == 0) {
                try {
                    answer = merge(parts);
                } catch (NumberFormatException e) {
                    answer = "ERROR|";
                }
            }
        }
        byte[] bytes = answer.getBytes("ISO-8859-1");
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    static String field(String body, String name) throws java.io.IOException {
        String[] pairs = body.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0 && pairs[i].substring(0, eq).equals(name)) {
                return URLDecoder.decode(pairs[i].substring(eq + 1), "ISO-8859-1");
            }
        }
        return null;
    }

    static synchronized String merge(String[] parts) {
        for (int i = 0; i < parts.length; i += 4) {
            String[] entry = { parts[i], parts[i + 1], parts[i + 2], parts[i + 3] };
            int score = Integer.parseInt(entry[1]);
            if (entry[0].equals("EMPTY") || contains(entry)) {
                continue;
            }
            int at = 0;
            while (at < table.size() && Integer.parseInt(((String[]) table.elementAt(at))[1]) >= score) {
                at++;
            }
            table.insertElementAt(entry, at);
        }
        table.setSize(Math.min(table.size(), 10));
        StringBuffer answer = new StringBuffer("OK|");
        for (int i = 0; i < table.size(); i++) {
            String[] entry = (String[]) table.elementAt(i);
            answer.append(entry[0]).append('|').append(entry[1]).append('|')
                  .append(entry[2]).append('|').append(entry[3]).append('|');
        }
        return answer.toString();
    }

    static boolean contains(String[] entry) {
        for (int i = 0; i < table.size(); i++) {
            String[] kept = (String[]) table.elementAt(i);
            if (kept[0].equals(entry[0]) && kept[1].equals(entry[1]) && kept[2].equals(entry[2])) {
                return true;
            }
        }
        return false;
    }
}
