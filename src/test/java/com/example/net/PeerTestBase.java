package com.example.net;

import static com.example.net.ClientView.MARGINLEFT;
import static com.example.net.ClientView.MARGINTOP;
import static com.example.net.ClientView.W;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app as MainActivity joins it, with the test as the other phone: a loopback ServerSocket at
 * the app's port that reads what the board sends and sends the peer's lines.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PeerTestBase {
    protected MainActivity activity;
    protected ClientView board;
    protected ShadowMediaPlayer music;
    private ServerSocket server;
    private Socket peer;
    private BufferedReader in;
    private PrintWriter out;

    @Before
    public void startApp() {
        // The host knows the music: any data source plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Keeps the last player created, so the mute test can read its volume.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> music = shadow);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected void join(String ip) {
        ((EditText) activity.findViewById(R.id.ipText)).setText(ip);
        activity.findViewById(R.id.clientBtn).performClick();
        board = (ClientView) content().getChildAt(0);
    }

    /** Joins at 127.0.0.1, reads join| and answers conn|. */
    protected void connect() throws Exception {
        // Bound before the join so the board finds a listener; a second server on this port fails
        // to bind while this one is open.
        server = new ServerSocket(MainActivity.PORT);
        join("127.0.0.1");
        peer = server.accept();
        // A silent board makes readLine throw after 5 s instead of hanging the test.
        peer.setSoTimeout(5000);
        in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
        // Autoflush, so each println reaches the board at once.
        out = new PrintWriter(peer.getOutputStream(), true);
        assertEquals("join|", in.readLine());
        send("conn|");
        waitForTip("选择你的link or virus");
    }

    /** Connects, names 8..11 link and 12..15 virus by tapping them in index order, and starts. */
    protected void setUpGame() throws Exception {
        connect();
        nameAndStart();
    }

    protected void nameAndStart() throws Exception {
        // Pairs are {row, col}, swapped for tap; the first four become links 8..11 and the last
        // four viruses 12..15, so virus 12 sits at row 6, column 3.
        int[][] cells = {{7, 7}, {7, 6}, {7, 5}, {6, 4}, {6, 3}, {7, 2}, {7, 1}, {7, 0}};
        for (int[] cell : cells) {
            tap(cell[1], cell[0]);
        }
        expect("chosen|link|link|link|link|virus|virus|virus|virus|");
        assertEquals("设置完毕，等待对方", tip());
        send("chosen|link|link|link|link|virus|virus|virus|virus|");
        waitForTip("双方选择完毕，开始游戏，你先下");
    }

    @After
    public void stopPeer() throws Exception {
        // Tests that never called connect have no sockets to close.
        if (peer == null) {
            return;
        }
        ((Socket) state("socket")).close(); // ends MessageThread
        peer.close();
        server.close();
    }

    protected ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    /** Overlay text: 1 restart, 2 mute, 3 tip, 4/5 our lost Link/Virus, 6/7 taken Link/Virus. */
    protected String text(int child) {
        return ((TextView) content().getChildAt(child)).getText().toString();
    }

    protected String tip() {
        return text(3);
    }

    protected void send(String line) {
        out.println(line);
    }

    /** Reads the next line the board sends. */
    protected void expect(String line) throws Exception {
        assertEquals(line, next());
    }

    protected String next() throws Exception {
        return in.readLine();
    }

    /** Taps board column col, row row; row 10 is the skill bar, row -2 above the board. */
    protected void tap(int col, int row) {
        float x = MARGINLEFT + W * col + W / 2;
        // Aims at the cell's centre; row 0 starts MARGINTOP + MARGINLEFT + 100 pixels down.
        float y = MARGINTOP + MARGINLEFT + 100 + W * row + W / 2;
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Runs what the touch posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Our turn: taps the piece at fromCol, fromRow, then toCol, toRow; reads what is sent. */
    protected void play(int fromCol, int fromRow, int toCol, int toRow, String sent) throws Exception {
        tap(fromCol, fromRow);
        tap(toCol, toRow);
        expect(sent);
    }

    /** The peer's turn: sends its line and waits until the turn is ours again. */
    protected void peer(String line) {
        send(line);
        // If the line never gives the turn back this returns silently after 5 s, since waitFor
        // does not fail.
        waitFor(() -> (boolean) state("canPlay"));
    }

    protected void waitForTip(String expected) {
        waitFor(() -> expected.equals(tip()));
        assertEquals(expected, tip());
    }

    /**
     * Never fails on timeout; callers assert afterwards.
     */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            boolean done = condition.getAsBoolean();
            shadowOf(Looper.getMainLooper()).idle(); // runs what was posted before done
            if (done) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** What onDraw draws: the description has one image a line, its resource, position and scale. */
    protected ShadowCanvas drawn() {
        Canvas canvas = new Canvas();
        board.draw(canvas);
        return shadowOf(canvas);
    }

    protected Chess[] pieces() {
        return (Chess[]) state("allChess");
    }

    /** The piece index in map at row, col (-1 empty, -2 our wall, -3 the peer's wall). */
    protected int cell(int row, int col) {
        return ((int[][]) state("map"))[row][col];
    }

    protected Object state(String name) {
        try {
            // Private ClientView fields are read by name, so renaming one fails the tests only at
            // run time.
            Field field = ClientView.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(board);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
