/*
 * Checks two things. First, that ServerConfig's URLs and ICE servers come from the app's string
 * resources, and that initServer replaces the socket server but keeps the earlier TURN settings
 * when the given value is not usable. Second, that ConnectivityManagerUtil counts only Wi-Fi and
 * mobile networks as available. Network states are set through Robolectric's ConnectivityManager
 * shadow.
 */
package com.velvetra.demo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velvetra.demo.R;
import com.velvetra.demo.ServerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The settings reach the URLs; a TURN value without three parts keeps the old one */
    @Test
    public void serversComeFromSettings() {
        // Each URL is the socket_server resource with the endpoint path appended.
        assertEquals(app.getString(R.string.socket_server) + "call", ServerConfig.getCallUrl());
        assertEquals(app.getString(R.string.socket_server) + "groupcall", ServerConfig.getGroupCallUrl());
        assertEquals(app.getString(R.string.stun_server), ServerConfig.STUN_SERVER);
        // The turn_server resource equals the three TURN fields joined by commas: server, user
        // name and password.
        assertEquals(app.getString(R.string.turn_server),
                ServerConfig.TURN_SERVER + "," + ServerConfig.TURN_USERNAME + "," + ServerConfig.TURN_PASSWORD);

        // The TURN value here has an empty password. The socket server change still applies, but
        // the assertion below expects the TURN fields to stay those from the resource.
        ServerConfig.initServer("ws://localhost:1/", "stun:localhost", "turn:localhost,user,");
        assertEquals("ws://localhost:1/call", ServerConfig.getCallUrl());
        assertEquals(app.getString(R.string.turn_server),
                ServerConfig.TURN_SERVER + "," + ServerConfig.TURN_USERNAME + "," + ServerConfig.TURN_PASSWORD);
    }

    /**
     * A negative type stands for no active network at all.
     */
    private void network(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Wi-Fi and mobile count, no network and other types do not; no network has type -1 */
    @Test
    public void networkAvailability() {
        network(ConnectivityManager.TYPE_WIFI);
        assertTrue(ConnectivityManagerUtil.isAvailable(app));
        assertEquals(ConnectivityManager.TYPE_WIFI, ConnectivityManagerUtil.getNetType(app));
        network(ConnectivityManager.TYPE_MOBILE);
        assertTrue(ConnectivityManagerUtil.isAvailable(app));
        // Ethernet reports connected, yet it is not counted as available.
        network(ConnectivityManager.TYPE_ETHERNET);
        assertFalse(ConnectivityManagerUtil.isAvailable(app));
        network(-1);
        assertFalse(ConnectivityManagerUtil.isAvailable(app));
        // getNetType gives -1 when there is no active network.
        assertEquals(-1, ConnectivityManagerUtil.getNetType(app));
    }
}
