/*
 * Reports whether the session's client exists and says it is connected.
 */
package rs.tp.msharpchat.util;

import rs.tp.msharpchat.helper.SessionData;

public class ConnectionUtil {
    public static boolean isConnected(){
        if (SessionData.getClient() != null && SessionData.getClient().isConnected()){
            return true;
        }else {
            return false;
        }
    }
}
