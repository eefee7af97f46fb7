/*
 * Drives each skill by tapping the skill bar in row 10: boost at column 2, check at 3, firewall at
 * 4 and 404 at 5. It then checks the line sent, the board's map and the piece counters. The peer's
 * indices 8..15 arrive as ours 0..7, with row and column mirrored as 7 minus each. Restart and
 * mute go through overlay buttons 1 and 2.
 */
package com.example.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Boost, check, firewall, 404, restart and mute. Skill icons sit in row 10. */
public class SkillsTest extends PeerTestBase {

    @Test
    public void boostGivesTwoStepsOrADiagonalAndTappingAgainCancels() throws Exception {
        setUpGame();
        tap(2, 10);
        tap(3, 6);
        // Boosting uses the turn without moving: the line carries piece 12 and its row 6, column
        // 3.
        expect("boost|12|6|3|");
        // The peer's piece 8 at its row 7, column 7 is our piece 0 at row 0, column 0.
        peer("boost|8|7|7|");
        assertEquals(1, pieces()[0].getBoost());
        play(3, 6, 3, 4, "move|12|4|3|");
        peer("noboost|8|7|7|");
        assertEquals(0, pieces()[0].getBoost());
        // The boost outlasts the two-step move, so this diagonal is allowed.
        play(3, 4, 2, 3, "move|12|3|2|");
        peer("move|8|6|7|");
        // Tapping boost and then an already boosted piece sends noboost instead.
        tap(2, 10);
        tap(2, 3);
        expect("noboost|12|3|2|");
        assertEquals(0, pieces()[12].getBoost());
    }

    @Test
    public void checkRevealsOnePieceOnce() throws Exception {
        setUpGame();
        tap(3, 6);  // a piece selected: the check icon still arms check
        tap(3, 10);
        assertEquals(2, state("skill"));
        // Row 1, column 3 holds the peer's 11, our index 3; it was named link, so the revealed
        // image is link1.
        tap(3, 1);
        expect("check|3|");
        assertEquals(R.drawable.link1, pieces()[3].getImageId());
        assertEquals(1, pieces()[3].getCheck());
        // The peer's check of its piece 4 lands on our piece 12.
        peer("check|4|");
        assertEquals(1, pieces()[12].getCheck());
        tap(3, 10);
        assertEquals("check次数已用完!", tip());
    }

    @Test
    public void firewallBlocksAnEmptyCellUntilRemoved() throws Exception {
        setUpGame();
        tap(3, 6);  // a piece selected: the firewall icon still arms firewall
        tap(4, 10);
        tap(3, 5);
        // The fields are the cell's old value -1, row 5, column 3 and flag 0 for placing.
        expect("wall|-1|5|3|0|");
        assertEquals(-2, cell(5, 3));
        // The peer's row 3, column 3 mirrors to our row 4, column 4, stored as -3.
        peer("wall|-1|3|3|0|");
        assertEquals(-3, cell(4, 4));
        tap(3, 6);
        tap(3, 5);  // into our wall: refused
        assertEquals(12, cell(6, 3));
        tap(4, 10);
        // An occupied cell is refused with a tip, but firewall stays armed for the next tap.
        tap(3, 6);
        assertEquals("有子，不能使用firewall", tip());
        tap(3, 5);
        // Removing sends the wall value -2 with flag 1, and the cell becomes empty again.
        expect("wall|-2|5|3|1|");
        assertEquals(-1, cell(5, 3));
    }

    @Test
    public void notFoundSwapsTwoOwnPiecesOnceAndThePeersSwapKeepsItsBoostOnTheCell() throws Exception {
        setUpGame();
        tap(5, 10);
        tap(3, 6);
        tap(4, 6);
        // Item 0 swaps the two pieces, so the map exchanges 11 and 12 and piece 11 is marked as
        // having used 404.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 交换
        expect("notfound|11|12|");
        assertEquals(11, cell(6, 3));
        assertEquals(12, cell(6, 4));
        assertEquals(1, pieces()[11].getnotfound());
        peer("boost|8|7|7|");
        play(7, 7, 7, 6, "move|8|6|7|");
        // The boost stays on the cell at row 0, column 0, which now holds piece 1.
        peer("notfound|8|9|"); // swaps its pieces 0 and 1 here
        assertEquals(1, cell(0, 0));
        assertEquals(0, cell(0, 1));
        assertEquals(1, pieces()[1].getBoost());
        tap(5, 10);
        assertEquals("notfound次数已用完!", tip());
        play(7, 6, 7, 5, "move|8|5|7|");
        // The peer's new boost on piece 2 clears the one on piece 1.
        peer("boost|10|7|5|");
        assertEquals(0, pieces()[1].getBoost());
        assertEquals(1, pieces()[2].getBoost());
    }

    @Test
    public void notFoundWithoutSwapOnlyMarksBothPieces() throws Exception {
        setUpGame();
        tap(5, 10);
        tap(3, 6);
        tap(4, 6);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 不交换
        expect("nonotfound|11|12|");
        assertEquals(12, cell(6, 3));
        assertEquals(1, pieces()[12].getnotfound());
        // Declining the swap still spends the turn.
        assertEquals(false, state("canPlay"));
    }

    @Test
    public void restartResetsBothPhones() throws Exception {
        setUpGame();
        play(3, 6, 3, 5, "move|12|5|3|");
        // The peer's capture of our link 8 shows in counter 4.
        peer("eat|8|0|0|0|1|0|0|"); // takes our link 8
        assertEquals("Link:1", text(4));
        tap(3, 5); // selected before the restart
        content().getChildAt(1).performClick();
        expect("restart|");
        assertEquals("已重新开始游戏", tip());
        // Restarting resets the counters, the selection and every piece's cell.
        assertEquals("Link:0", text(4));
        assertNull(state("firstSelect"));
        assertEquals(8, cell(7, 7));
        assertEquals(12, cell(6, 3));
        nameAndStart();
        send("restart|");
        // A restart from the peer clears the names chosen after our restart.
        waitFor(() -> "none".equals(pieces()[8].getName()));
        assertEquals("已重新开始游戏", tip());
        assertEquals(0, state("link"));
    }

    @Test
    public void muteSilencesTheMusicAndBack() {
        // The music player exists as soon as the board is built, even with no peer.
        join("127.0.0.1");
        Button mute = (Button) content().getChildAt(2);
        mute.performClick();
        assertEquals("解除静音", mute.getText().toString());
        assertEquals(0f, music.getLeftVolume(), 0f);
        mute.performClick();
        assertEquals("静音", mute.getText().toString());
        assertEquals(1f, music.getLeftVolume(), 0f);
    }
}
