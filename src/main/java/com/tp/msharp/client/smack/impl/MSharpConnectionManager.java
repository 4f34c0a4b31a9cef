/*
 * Attaches keep-alive behaviour to an XMPP connection: automatic reconnection with randomly
 * increasing delays, a Smack ping whose failures are only logged, and Android alarm-driven server
 * pings. setConnection must run before the getters, which return null until then.
 */
package com.tp.msharp.client.smack.impl;

import android.util.Log;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.android.ServerPingWithAlarmManager;

/**
 * Sets some settings for connection
 */
public class MSharpConnectionManager {

    private ReconnectionManager reconnectionManager;
    private org.jivesoftware.smackx.ping.PingManager pingManager;
    private ServerPingWithAlarmManager serverPingWithAlarmManager;

    /**
     * Sets connection and connection related properties
     *
     * @param inConnection
     */
    public void setConnection(AbstractXMPPConnection inConnection) {
        // Create reconnection manager and enable automatic reconnection
        reconnectionManager = org.jivesoftware.smack.ReconnectionManager
                .getInstanceFor(inConnection);
        // Spreads reconnection attempts with random delays that grow after repeated failures.
        reconnectionManager
                .setReconnectionPolicy(org.jivesoftware.smack.ReconnectionManager.ReconnectionPolicy.RANDOM_INCREASING_DELAY);
        reconnectionManager.enableAutomaticReconnection();

        // Create PingManager and set ping interval
        pingManager = PingManager.getInstanceFor(inConnection);
        // The interval is in seconds, so 300 means a server ping every five minutes.
        pingManager.setPingInterval(300);
        pingManager.registerPingFailedListener(new PingFailedListener() {

            @Override
            public void pingFailed() {
                // A failed ping is only logged; nothing else in this class reacts to it.
                Log.i("MSCM.pingFailed", "PING FAILED!");
            }
        });
        serverPingWithAlarmManager = ServerPingWithAlarmManager
                .getInstanceFor(inConnection);
        // Server pings driven by the Android alarm manager, enabled alongside the PingManager
        // above.
        serverPingWithAlarmManager.setEnabled(true);

    }

    public ServerPingWithAlarmManager getServerPingWithAlarmManager() {
        return this.serverPingWithAlarmManager;
    }

    public PingManager getPingManager() {
        return pingManager;
    }

}
