package com.example.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Setup, moves, captures, the end zone, win and loss. */
public class GameTest extends PeerTestBase {

    @Test
    public void setupNamesOwnPiecesOnlyAndWhoFinishesFirstMovesFirst() throws Exception {
        connect();
        tap(0, 0); // the peer's piece 0
        tap(4, 4); // an empty cell
        // Neither tap names anything: the peer's piece and an empty cell leave the link count at 0
        // and piece 0 named none.
        assertEquals(0, state("link"));
        assertEquals("none", pieces()[0].getName());
        nameAndStart(); // sends chosen| with 4 links and 4 viruses, then moves first
        assertEquals("link", pieces()[3].getName());
        assertEquals("virus", pieces()[4].getName());
    }

    @Test
    public void movesOneStepAndMirrorsThePeersMove() throws Exception {
        setUpGame();
        tap(3, 6);       // our virus 12: a red box and its three reachable cells shaded
        assertEquals(1, drawn().getPathPaintHistoryCount());
        assertEquals(3, drawn().getRectPaintHistoryCount());
        tap(2, 5);       // diagonal: refused
        tap(3, 4);       // two cells: refused
        // cell takes row then column, tap column then row: the virus is still at row 6, column 3.
        assertEquals(12, cell(6, 3));
        play(3, 6, 3, 5, "move|12|5|3|");
        assertEquals("对方下", tip());
        assertEquals(12, cell(5, 3));
        assertEquals(-1, cell(6, 3));
        // The peer's indexes 8..15 are our 0..7, and its rows and columns mirror as 7 - n, so its
        // row 6, column 7 is our row 1, column 0.
        peer("move|8|6|7|"); // its piece at its row 7, column 7 one step up
        assertEquals("我下", tip());
        assertEquals(0, cell(1, 0));
        assertEquals(-1, cell(0, 0));
    }

    @Test
    public void capturesBothWays() throws Exception {
        setUpGame();
        play(3, 6, 3, 5, "move|12|5|3|");
        peer("move|11|5|4|"); // its link 3 to our row 2, column 3
        play(3, 5, 3, 4, "move|12|4|3|");
        peer("move|11|4|4|"); // to row 3, column 3
        // The sender's four counts follow the cell; the second, links taken, is 1 here and shows
        // as Link:1.
        play(3, 4, 3, 3, "eat|12|3|3|0|1|0|0|");
        assertEquals("Link:1", text(6));
        assertEquals(12, cell(3, 3));
        peer("move|12|5|3|"); // its virus 4 to row 2, column 4
        play(3, 3, 4, 3, "move|12|3|4|");
        peer("eat|12|4|3|1|0|0|1|"); // takes our virus 12
        assertEquals("Virus:1", text(5));
        assertEquals("Link:1", text(6));
        assertEquals(4, cell(3, 4));
    }

    @Test
    public void piecesLeaveThroughTheEndCells() throws Exception {
        setUpGame();
        // The fifth step takes the peer's link 11, which setup put at its row 6, column 4, our row
        // 1, column 3.
        String[] ours = {"move|12|5|3|", "move|12|4|3|", "move|12|3|3|", "move|12|2|3|", "eat|12|1|3|0|1|0|0|",
                "move|12|0|3|"};
        String[] theirs = {"move|12|5|3|", "move|12|4|3|", "move|12|3|3|", "move|12|2|3|", "move|12|2|4|",
                "move|12|1|4|"}; // its virus 4 down column 4, then to row 6, column 3
        for (int i = 0; i < ours.length; i++) {
            play(3, 6 - i, 3, 5 - i, ours[i]);
            peer(theirs[i]);
        }
        play(3, 0, 3, -2, "getin|0|1|12|0|3|"); // tap above the board
        assertEquals(-1, cell(0, 3));
        assertTrue(drawn().getDescription().matches("(?s).*drawable/virus2 [^\\n]* at \\(62,465\\).*"));
        peer("move|12|0|4|"); // to row 7, column 3, our end cell
        play(7, 7, 7, 6, "move|8|6|7|");
        peer("getin|0|1|12|0|4|");
        assertEquals(-1, cell(7, 3));
        assertTrue(drawn().getDescription().matches("(?s).*drawable/none1 [^\\n]* at \\(62,1598\\).*"));
    }

    @Test
    public void theFourthLinkTakenWins() throws Exception {
        setUpGame();
        play(7, 7, 7, 6, "move|8|6|7|");
        for (int i = 0; i < 3; i++) {
            peer("move|" + (8 + i) + "|" + (2 + i) + "|4|"); // its link i just above our virus 12
            play(3, 6 - i, 3, 5 - i, "eat|12|" + (5 - i) + "|3|0|" + (i + 1) + "|0|0|");
        }
        peer("move|11|5|4|");
        tap(3, 3);
        tap(3, 2);
        expect("eat|12|2|3|0|4|0|0|"); // then the winner notice, in the order sent
        expect("winner|");
        waitForTip("我方获胜");
    }

    @Test
    public void thePeersCountersReachingALossLose() throws Exception {
        setUpGame();
        play(3, 6, 3, 5, "move|12|5|3|");
        // send, not peer: the test waits for the loser reply rather than for the turn to come
        // back.
        send("eat|8|0|0|0|4|0|0|"); // its piece 0 takes our link 8, its fourth
        expect("loser|");
        waitForTip("对方获胜");
        assertEquals("Link:4", text(4));
        // Its piece 8 at its row 0, column 0 lands as our piece 0 at row 7, column 7.
        assertEquals(0, cell(7, 7));
    }
}
