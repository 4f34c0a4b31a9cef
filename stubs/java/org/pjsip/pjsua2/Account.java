package org.pjsip.pjsua2;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// Stand-in for pjsua2's Account (pjsip's native SIP/media library; no Java artifact is served):
// registering always succeeds (200) and makes the account reachable for calls in this process.
public class Account {
    String idUri;
    String user;
    volatile boolean regIsActive;
    volatile boolean deleted;
    boolean hangupCallsOnIpChange;
    final Set<Call> calls = Collections.synchronizedSet(new HashSet<>());

    public void create(AccountConfig config) {
        idUri = config.idUri;
        user = RemoteParty.userOf(idUri);
        hangupCallsOnIpChange = config.ipChangeConfig.hangupCalls;
        if (config.regConfig.registerOnAdd) {
            setRegistration(true);
        }
    }

    /** Registering reports onRegState(200); unregistering reports nothing. */
    public void setRegistration(boolean renew) {
        regIsActive = renew;
        if (renew) {
            RemoteParty.accounts.put(user, this);
            RemoteParty.post(() -> {
                if (!deleted) {
                    onRegState(new OnRegStateParam(pjsip_status_code.PJSIP_SC_OK, "OK"));
                }
            });
        } else {
            RemoteParty.accounts.remove(user, this);
        }
    }

    public AccountInfo getInfo() {
        return new AccountInfo(regIsActive);
    }

    public void delete() {
        deleted = true;
        setRegistration(false);
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    public void onIncomingSubscribe(OnIncomingSubscribeParam prm) {
    }

    public void onMwiInfo(OnMwiInfoParam prm) {
    }
}
