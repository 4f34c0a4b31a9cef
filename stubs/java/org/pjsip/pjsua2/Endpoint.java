package org.pjsip.pjsua2;

// Stand-in for pjsua2's Endpoint (pjsip's native SIP/media library; no Java artifact is served):
// no SIP stack and no sound or video devices; accounts and calls meet in RemoteParty.
public class Endpoint {
    private static Endpoint instance;
    private final AudDevManager audDevManager = new AudDevManager();
    private final VidDevManager vidDevManager = new VidDevManager();
    private LogWriter logWriter;

    public Endpoint() {
        instance = this;
    }

    public static Endpoint instance() {
        return instance;
    }

    public void libCreate() {
    }

    public void libInit(EpConfig config) {
        logWriter = config.getLogConfig().writer;
    }

    public void libStart() {
        if (logWriter != null) {
            logWriter.write(new LogEntry(Thread.currentThread().getName(), "pjsua2 stand-in started (in-process calls only)"));
        }
    }

    /** Accounts stay registered: they are deleted by their owners. */
    public void libDestroy() {
        logWriter = null;
    }

    public boolean libIsThreadRegistered() {
        return true;
    }

    public void libRegisterThread(String name) {
    }

    public CodecInfoVector codecEnum() {
        CodecInfoVector codecs = new CodecInfoVector();
        codecs.add(new CodecInfo("GSM/8000/1"));
        codecs.add(new CodecInfo("PCMU/8000/1"));
        return codecs;
    }

    public void codecSetPriority(String codecId, short priority) {
    }

    public int transportCreate(pjsip_transport_type_e type, TransportConfig config) {
        return 0;
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    public VidDevManager vidDevManager() {
        return vidDevManager;
    }

    /** Moves the calls of every account to the new address, as the account's IP change settings say. */
    public void handleIpChange(IpChangeParam param) {
        for (Account account : RemoteParty.accounts.values().toArray(new Account[0])) {
            for (Call call : account.calls.toArray(new Call[0])) {
                call.ipChanged(account.hangupCallsOnIpChange);
            }
        }
    }
}
