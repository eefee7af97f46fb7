package com.example.net;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Start screen: the address of the hosting phone and the join button. Joining replaces the start
 * screen with the board.
 */
public class MainActivity extends Activity {
    /**
     * The test peer opens its ServerSocket on this port, so changing it moves both ends.
     */
    public static final int PORT = 8888; // 游戏端口

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.clientBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ip = ((EditText) findViewById(R.id.ipText)).getText().toString().trim();
                ClientView board = new ClientView(MainActivity.this, ip, PORT, MainActivity.this);
                // The board's constructor has added its buttons and labels on top; the board goes
                // beneath them in place of the start screen.
                ViewGroup content = findViewById(android.R.id.content);
                content.removeViewAt(0);
                content.addView(board, 0);
                board.startJoin();
            }
        });
    }

    /**
     * Shows this device's own IPv4 address in the title bar. Called from the board's timer thread
     * once connected.
     */
    public void setMyIp() {
        String ip = null;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && (ip == null || !address.isLoopbackAddress())) {
                        ip = address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // Copied to a final local so the Runnable can capture it; may be null when no IPv4 address
        // is found or the interface list throws.
        final String myIp = ip;
        // The caller is a background thread, and setTitle has to run on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTitle(myIp);
            }
        });
    }
}
