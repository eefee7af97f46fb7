/*
 * Stand-in for the hosting phone, the game's server (not rebuilt here). It listens on the app's
 * port, pairs players two at a time, sends "conn|" to both once both have sent "join|", and
 * passes every other line from one player to the other unchanged.
 *
 * Start: java stubs/PeerServer.java [port]
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class PeerServer {
    static final int PORT = 8888; // MainActivity.PORT

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("listening on " + port);
            while (true) {
                Socket first = server.accept();
                Socket second = server.accept();
                Game game = new Game(first, second);
                game.relay(0);
                game.relay(1);
            }
        }
    }

    /** Two players: lines from one go to the other. */
    static class Game {
        private final Socket[] players;
        private final PrintWriter[] writers = new PrintWriter[2];
        private final boolean[] joined = new boolean[2];

        Game(Socket first, Socket second) throws IOException {
            players = new Socket[]{first, second};
            for (int i = 0; i < 2; i++) {
                writers[i] = new PrintWriter(players[i].getOutputStream(), true);
            }
        }

        void relay(int from) {
            new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(players[from].getInputStream()))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        if (line.startsWith("join|")) {
                            join(from);
                        } else {
                            synchronized (this) {
                                writers[1 - from].println(line);
                            }
                        }
                    }
                } catch (IOException e) {
                    System.out.println("player " + from + " left: " + e.getMessage());
                }
            }).start();
        }

        private synchronized void join(int player) {
            joined[player] = true;
            if (joined[0] && joined[1]) {
                writers[0].println("conn|");
                writers[1].println("conn|");
            }
        }
    }
}
