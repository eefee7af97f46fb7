/*
 * Covers the launch and join path. It checks that the launcher resolves to MainActivity with its
 * address field and join button. After a connection, the start screen gives way to the board and
 * its controls. With nothing listening, the board keeps waiting with restart disabled. Drawing the
 * board paints its images at fixed pixel positions.
 */
package com.example.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.regex.Pattern;

import org.junit.Test;

public class JoinTest extends PeerTestBase {

    @Test
    public void launcherOpensTheStartScreen() {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage("com.example.net");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertNotNull(activity.findViewById(R.id.ipText));
        assertNotNull(activity.findViewById(R.id.clientBtn));
    }

    @Test
    public void joinConnectsAndShowsTheBoardUnderItsControls() throws Exception {
        connect();
        assertNull(activity.findViewById(R.id.ipText));
        // The board sits at index 0 beneath seven overlay views: restart, mute, the tip and four
        // counters.
        assertEquals(8, content().getChildCount());
        Button restart = (Button) content().getChildAt(1);
        assertEquals("重新开始", restart.getText().toString());
        assertTrue(restart.isEnabled());
        // setMyIp sets the title from the board's timer thread, so it has to be polled; the
        // address it shows must belong to an interface on this machine.
        waitFor(() -> activity.getTitle() != null);
        assertNotNull(NetworkInterface.getByInetAddress(InetAddress.getByName(activity.getTitle().toString())));
    }

    @Test
    public void nothingListeningLeavesTheBoardWaiting() throws Exception {
        join("127.0.0.1");
        // The sleep gives the refused connection time to fail before the main looper runs what it
        // posted.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("等待连接...", tip());
        assertEquals(false, ((Button) content().getChildAt(1)).isEnabled());
    }

    @Test
    public void drawsTheBoardFromTheResources() throws Exception {
        connect();
        String drawn = drawn().getDescription();
        // MULTILINE with a trailing $ keeps each ".*" inside one image line of the description.
        for (String image : new String[]{"header .*filter", "qipan1 .* at \\(0,450\\)", "boost2 .* at \\(299,1825\\)",
                "check2 .* at \\(421,1825\\)", "wall2 .* at \\(543,1825\\)", "notfound2 .* at \\(665,1825\\)",
                "none1 .* at \\(55,605\\)", "none2 .* at \\(909,1459\\)"}) {
            assertTrue(image, Pattern.compile("drawable/" + image + "$", Pattern.MULTILINE).matcher(drawn).find());
        }
    }
}
