/*
 * Pairs a caller id with a long limit. Both are set once in the constructor and never change
 * afterwards, since no setters exist. It is Serializable, so it works with Java object
 * serialization.
 */
package rs.tp.msharpchat.model;

import java.io.Serializable;

public class CallLock implements Serializable {

    private String callerId;
    private long lockedUntil;

    //------------------------------------------------------------------------------------------------------------------

    public CallLock(String inCallerId, long inLockedUntil) {
        callerId = inCallerId;
        lockedUntil = inLockedUntil;
    }

    //------------------------------------------------------------------------------------------------------------------

    public String getCallerId() {
        return callerId;
    }

    public long getLockedUntil() {
        return lockedUntil;
    }

}
