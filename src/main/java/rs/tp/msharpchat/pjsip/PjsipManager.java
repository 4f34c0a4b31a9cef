package rs.tp.msharpchat.pjsip;

import android.content.Context;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AccountRegConfig;
import org.pjsip.pjsua2.AccountSipConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.CodecInfoVector;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.IntVector;
import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;
import org.pjsip.pjsua2.TlsConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pj_constants_;
import org.pjsip.pjsua2.pjmedia_orient;
import org.pjsip.pjsua2.pjmedia_srtp_use;
import org.pjsip.pjsua2.pjsip_ssl_method;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua_call_flag;
import org.pjsip.pjsua2.pjsua_stun_use;

import rs.tp.msharpchat.VoIPService;
import rs.tp.msharpchat.helper.SessionData;

/**
 * Wraps a single shared PJSIP Endpoint plus at most one PjsipAccount. accountLock guards
 * pjsipAccount, and most public methods call checkThread() before locking so PJSIP is entered from
 * a registered thread.
 */
public class PjsipManager {
    public static final String SIP_PREFIX = "sip:";
    public static final String SIPS_PREFIX = "sips:";
    public static final String AT_SIGN = "@";
    public static final String PJSIP_SDP_VIDEO_DEFINITION = "a=fmtp:99 profile-level-id";
    private static final String TAG = "PJSIP Manager";
    /**
     * Static, so every PjsipManager instance shares the same Endpoint. It is created once and
     * never reassigned; stop() destroys the library but leaves this reference in place.
     */
    private static Endpoint endpoint;
    private static final pjmedia_orient DEFAULT_ORIENT = pjmedia_orient.PJMEDIA_ORIENT_ROTATE_270DEG;
    /**
     * Kept in a field so the writer given to setWriter in start() stays reachable for as long as
     * the manager lives.
     */
    private LogWriter logcatLogWriter = new LogcatLogWriter();
    private PjsipAccount pjsipAccount;
    private Lock accountLock = new ReentrantLock();
    private IPjsipAccountListener mAccountListener;
    private IPjsipCallListener mCallListener;
    private AccountConfig accountConfig;
    private String serverAddress;
    private int serverPort;
    private String username;
    private String password;
    private Context context;
    private boolean isUsingEncryption;
    /**
     * Set by start() to "sips:" for TLS or "sip:" for UDP. createAccount() builds both URIs from
     * it, so start() must have succeeded first, or the URIs begin with "null".
     */
    private String currentSipPrefix;

    static {
        // Runs once per class load, before any constructor, so the native libraries are present
        // before an Endpoint is created.
        loadLibraries();
    }

    public PjsipManager(String sipServer, int sipServerPort, String user, String pass, Context appContext) {
        this.serverAddress = sipServer;
        this.serverPort = sipServerPort;
        this.username = user;
        this.password = pass;
        this.context = appContext;
        // Does nothing if the static initializer already created the Endpoint.
        initializePJSIPEndpoint();
    }

    /**
     * Loads all necessary native libraries and creates initial PJSIP Endpoint
     */
    private static void loadLibraries() {
        try {
            System.loadLibrary("crypto____");       // For SSL Support. Order here is important.
            System.loadLibrary("ssl____");          // For SSL Support
            System.loadLibrary("openh264");         // OpenH264 support
            System.loadLibrary("pjsua2");
            Log.i(TAG, "Library loaded");
            // The Endpoint is created here, after pjsua2 is loaded, because its constructor needs
            // the native library.
            initializePJSIPEndpoint();
        } catch (Exception e) {
            Log.e(TAG, "Failed to load library.", e);
        }
    }

    /**
     * Creates instance of PJSIP Endpoint if one doesn't exist.
     */
    private static void initializePJSIPEndpoint() {
        if (endpoint == null) {
            endpoint = new Endpoint();
        }
    }

    /**
     * Initializes and creates the PJSIP Endpoint, based on optional CA file
     *
     * @param accountListener       Account Listener used for registration
     * @param callListener          Call Listener used for call making/transferring information
     * @param certificateAuthFile   Certificate Authority file; if null, UDP is used instead of TLS
     *
     * @return Result of the initialization, i.e. if everything went well or not
     */
    public boolean start(IPjsipAccountListener accountListener, IPjsipCallListener callListener, String certificateAuthFile) {
        try {
            accountLock.lock();

            mAccountListener = accountListener;
            mCallListener = callListener;

            // Create endpoint library
            endpoint.libCreate();

            // Init endpoint library with default configuration
            EpConfig epConfig = new EpConfig();
            epConfig.getLogConfig().setWriter(this.logcatLogWriter);
            epConfig.getUaConfig().setNatTypeInSdp(0);
            epConfig.getUaConfig().setStunIgnoreFailure(true);
            // Enable unsolicited MWI
            epConfig.getUaConfig().setMwiUnsolicitedEnabled(true);
            // Set desired audio properties
            epConfig.getMedConfig().setChannelCount(1);
            // Mono at 16000 Hz with the 20 ms ptime below gives 16000 × 0.020 = 320 samples per
            // frame.
            epConfig.getMedConfig().setClockRate(16000);
            // Enable Echo canceller
            epConfig.getMedConfig().setEcOptions(3);
            // Echo canceller tail length in milliseconds.
            epConfig.getMedConfig().setEcTailLen(200);
            // Turn on PJSIP Internal IO Queue
            epConfig.getMedConfig().setHasIoqueue(true);
            epConfig.getMedConfig().setAudioFramePtime(20);
            // Turn off VAD
            epConfig.getMedConfig().setNoVad(true);

            // -- Quality vs CPU load when encoding/decoding
            epConfig.getMedConfig().setQuality(4);

            // -- Thread count for PJSIP to use when encoding/decoding
            epConfig.getMedConfig().setThreadCnt(2);

            endpoint.libInit(epConfig);


            // Disable all codecs except GSM
            CodecInfoVector codecs = endpoint.codecEnum();
            // size() returns a long, so the index is a long and is narrowed for get().
            for (long i = 0, len = codecs.size(); i < len; i++) {
                String codecId = codecs.get((int) i).getCodecId();

                // Priority 0 disables a codec, so GSM/8000/1 is the only one left enabled.
                if (!codecId.equals("GSM/8000/1")) {
                    endpoint.codecSetPriority(codecId, (short) 0);
                }

            }

            // Init transport
            TransportConfig sipTransportConfig = new TransportConfig();
            // Configure TLS settings
            if (certificateAuthFile != null) {
                Log.d(TAG, "CA file present. Using TLS...");
                isUsingEncryption = true;
                TlsConfig tlsConfig = sipTransportConfig.getTlsConfig();
                // The same file is used as both the certificate file and the CA list.
                tlsConfig.setCertFile(certificateAuthFile);
                tlsConfig.setMethod(pjsip_ssl_method.PJSIP_TLSV1_2_METHOD);
                tlsConfig.setCaListFile(certificateAuthFile);
                IntVector ciphers = new IntVector();
                ciphers.add(49200);
                tlsConfig.setCiphers(ciphers);
                // With server verification on, the TLS handshake fails unless the server
                // certificate chains to the CA list above.
                tlsConfig.setVerifyServer(true);
                sipTransportConfig.setTlsConfig(tlsConfig);
                endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, sipTransportConfig);
                // Together with isUsingEncryption, this decides the URI scheme and the SRTP
                // settings in createAccount().
                currentSipPrefix = SIPS_PREFIX;
            } else {
                Log.w(TAG, "CA file NOT present. Using UDP...");
                isUsingEncryption = false;
                endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, sipTransportConfig);
                currentSipPrefix = SIP_PREFIX;
            }
            Log.i(TAG, "Starting endpoint library.");
            VoIPService.appendToLog(TAG + "Starting endpoint library.");
            endpoint.libStart();
        } catch (Exception e) {
            Log.e(TAG, "start - " + e.getMessage(), e);
            return false;
        } finally {
            // Runs on every exit path, so the lock is released even when start() returns false.
            accountLock.unlock();
        }
        return true;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    /**
     * Stops PJSIP, cleans up and destroys the instance
     *
     * @return Result of the stopMessage, i.e. if everything went well or not
     */
    public boolean stop() {
        checkThread();

        boolean result = false;

        try {
            accountLock.lock();

            // The account is deleted before libDestroy, and it is deregistered first only while
            // SessionData reports it as registered.
            if (pjsipAccount != null) {
                if (SessionData.getRegistered()) {
                    pjsipAccount.setRegistration(false);
                }
                pjsipAccount.delete();
                pjsipAccount = null;
            }

            if (PjsipManager.endpoint != null) {
                // The static endpoint stays non-null after this, so a new session must call
                // start() again, which calls libCreate.
                PjsipManager.endpoint.libDestroy();
            }

            result = true;
        } catch (Exception e) {
            Log.e(TAG, "stop - " + e.getMessage(), e);
        } finally {
            accountLock.unlock();
        }
        return result;
    }

    /**
     * Makes call with the given username; any domain part after '@' is stripped
     *
     * @param username              Username of the other party i.e. username of the user you want to call
     * @param withVideoOnCallCreate Whether we want to make the call with video enabled by default or not.
     */
    public void makeCall(String username, boolean withVideoOnCallCreate) {
        checkThread();

        try {
            accountLock.lock();

            String dstAddress = username;

            if (username.contains(PjsipManager.AT_SIGN)) {
                // Keeps only the part before the first '@', e.g. "user@host" becomes "user". If
                // the input starts with '@', the result is an empty string.
                dstAddress = username.substring(0, username.indexOf(PjsipManager.AT_SIGN));
            }

            pjsipAccount.makeCall(dstAddress, withVideoOnCallCreate);
        } finally {
            accountLock.unlock();
        }
    }

    /**
     * Hold/unhold current call
     */
    public void toggleHoldCall() {
        checkThread();
        try {
            accountLock.lock();
            if (pjsipAccount != null)
                pjsipAccount.toggleHoldCall();

        } finally {
            accountLock.unlock();
        }

    }

    /**
     * Ends the current call
     */
    public void endCall() {
        checkThread();
        try {
            accountLock.lock();

            if (pjsipAccount != null)
                pjsipAccount.endCall();
        } finally {
            // In the finally block, so the account is deleted and cleared even if endCall()
            // throws. A later call needs createAccount() or recreateAccount() first.
            if (pjsipAccount != null)
                pjsipAccount.delete();
            pjsipAccount = null;

            accountLock.unlock();
        }
    }

    /**
     * Answers the current call
     */
    public void answerCall() {
        checkThread();
        try {
            accountLock.lock();

            pjsipAccount.answerCall();

        } finally {
            accountLock.unlock();
        }
    }

    /**
     * Check if current call is incoming or not
     *
     * @return Whether current call is incoming (true) or not (false)
     */
    public boolean isIncomingCall() {
        checkThread();
        try {
            accountLock.lock();

            // With no account, the status getters return false or null rather than throwing.
            return (pjsipAccount != null) ? pjsipAccount.isIncomingCall() : false;

        } finally {
            accountLock.unlock();
        }
    }

    /**
     * Check if call is in progress presently
     *
     * @return Whether a call is in progress (true) or not (false)
     */
    public boolean isCallInProgress() {
        checkThread();
        try {
            accountLock.lock();

            return (pjsipAccount != null) ? pjsipAccount.isCallInProgress() : false;

        } finally {
            accountLock.unlock();
        }
    }

    /**
     * Get the id of the current contact
     *
     * @return The ID of the current contact
     */
    public String getContactId() {
        checkThread();
        try {
            accountLock.lock();
            return (pjsipAccount != null) ? pjsipAccount.getContactId() : null;
        } finally {
            accountLock.unlock();
        }
    }

    /**
     * Check if current call is muted or not
     *
     * @return Whether current call is muted (true) or not (false)
     */
    public boolean isMuted() {
        checkThread();
        try {
            accountLock.lock();

            return (pjsipAccount != null) ? pjsipAccount.isMuted() : false;

        } finally {
            accountLock.unlock();
        }
    }

    /**
     * Enables and disables microphone for the current call
     *
     * @return Mute state reported by the account after toggling
     */
    public boolean toggleMuteCall() {
        checkThread();
        try {
            accountLock.lock();

            return pjsipAccount.toggleMuteCall();

        } finally {
            accountLock.unlock();
        }
    }

    /**
     * Check if current call is on speaker
     *
     * @return Whether current call is on speakerphone (true) or not (false)
     */
    public boolean getSpeakerphoneOn() {
        checkThread();
        try {
            accountLock.lock();
            return (pjsipAccount != null) ? pjsipAccount.getSpeakerphoneOn() : false;
        } finally {
            accountLock.unlock();
        }
    }

    /**
     * Getter method for current call
     *
     * @return The current call
     */
    public PjsipCall getCall() {
        checkThread();
        try {
            accountLock.lock();
            return (pjsipAccount != null) ? pjsipAccount.getCall() : null;
        } finally {
            accountLock.unlock();
        }
    }

    /**
     * Enable speakerphone
     *
     * @param on Parameter determines whether we want to enable/disable speakerphone
     * @return Result of setting the speakerphone
     */
    public boolean setSpeakerphoneOn(boolean on) {
        checkThread();
        try {
            accountLock.lock();

            return pjsipAccount.setSpeakerphoneOn(on);

        } finally {
            accountLock.unlock();
        }
    }

    /**
     * Destroys the existing account
     *
     * @return Result of the destruction i.e. whether the account was destroyed or not
     */
    public boolean deleteAccount() {
        checkThread();

        boolean result = false;

        try {
            accountLock.lock();

            if (pjsipAccount != null) {
                pjsipAccount.delete();
                pjsipAccount = null;
            }

            result = true;
        } catch (Exception e) {
            Log.e(TAG, "deleteAccount - " + e.toString(), e);
        } finally {
            accountLock.unlock();
        }
        return result;
    }

    /**
     * Destroys the existing account and creates a new one
     *
     * @return Result of the recreation i.e. whether the account was recreated or not
     */
    public boolean recreateAccount() {
        checkThread();

        boolean result = false;

        try {
            accountLock.lock();

            if (pjsipAccount != null) {
                pjsipAccount.delete();
                pjsipAccount = null;
            }

            // Runs while accountLock is still held, so no other caller can see the gap between
            // delete and create.
            createAccount();

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "recreateAccount - " + e.toString(), e);
            VoIPService.appendToLog("E " + TAG + "reCreateRegistration, " + e.toString());
        } finally {
            accountLock.unlock();
        }
        return result;
    }

    /**
     * Re-registers the Account for VoIP calling
     *
     * @return Whether the registration update was successful
     */
    public boolean updateExistingAccountRegistration() {
        checkThread();

        boolean result = false;

        try {
            Log.i(TAG, "updateExistingAccountRegistration - Updating existing Account registration!");
            VoIPService.appendToLog(TAG + "updateExistingAccountRegistration, Updating existing Account registration!");
            // The lock is taken only after logging. Any exception, including one from a missing
            // account, is caught and reported as false.
            accountLock.lock();

            pjsipAccount.updateRegistration();

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "updateExistingAccountRegistration - " + e.toString(), e);
            VoIPService.appendToLog("E " + TAG + "updateExistingAccountRegistration, " + e.toString());
        } finally {
            accountLock.unlock();
        }
        return result;
    }

    /**
     * Creates a PJSIP Account which is needed for VoIP calling
     *
     * @throws Exception Thrown if creating the Account fails in some way
     */
    public void createAccount() throws Exception {
        checkThread();

        Log.i(TAG, "Creating account...");
        VoIPService.appendToLog("PJSIP Manager" + "createAccount, Creating account...");

        // Assigned before setDefaultCaptureOrientation() runs later in this method, because
        // setCaptureOrientation() does nothing while accountConfig is null.
        accountConfig = new AccountConfig();
        // For example, "sips:" + "user" + "@" + serverAddress gives sips:user@serverAddress.
        accountConfig.setIdUri(currentSipPrefix + username + PjsipManager.AT_SIGN + serverAddress);

        // Disable STUN
        accountConfig.getNatConfig().setSipStunUse(pjsua_stun_use.PJSUA_STUN_USE_DISABLED);

        setIPChangedOptionsForAccount(accountConfig);

        // Automatically start sending and receiving video streams during calls
        accountConfig.getVideoConfig().setAutoTransmitOutgoing(true);
        accountConfig.getVideoConfig().setAutoShowIncoming(true);

        final AccountRegConfig regConfig = accountConfig.getRegConfig();
        // Registrar URI has the form <prefix><serverAddress>:<serverPort>.
        regConfig.setRegistrarUri(currentSipPrefix + serverAddress + ":" + serverPort);
        // A registration lifetime of 3600 seconds, i.e. one hour.
        regConfig.setTimeoutSec(3600);
        regConfig.setRegisterOnAdd(true);
        regConfig.setProxyUse(+0);

        // Set SRTP settings
        if (isUsingEncryption) {
            // setSrtpSecureSignaling = 1 requires secure signaling, and SRTP is set to be MANDATORY.
            accountConfig.getMediaConfig().setSrtpSecureSignaling(1);
            accountConfig.getMediaConfig().setSrtpUse(pjmedia_srtp_use.PJMEDIA_SRTP_MANDATORY);
        }

        final AccountSipConfig sipConfig = accountConfig.getSipConfig();

        // The credential is the SHA-1 hex digest of the password followed by a fixed suffix
        MessageDigest crypt = MessageDigest.getInstance("SHA");
        crypt.update(this.password.getBytes(StandardCharsets.UTF_8));
        // digest(bytes) appends the suffix and then finishes, so the hash covers the password
        // bytes followed by the suffix bytes. The 20-byte SHA-1 result becomes 40 hex characters.
        String passwordHash = bytesToHex(crypt.digest("Asterisk password".getBytes()));

        final AuthCredInfo authCreds = new AuthCredInfo("Digest", "asterisk", username, 0, passwordHash);
        sipConfig.getAuthCreds().add(authCreds);

        // Set default capture orientation
        setDefaultCaptureOrientation();

        // Create account, initialize our PjsipAccount wrapper for easier Account and Call handling
        pjsipAccount = new PjsipAccount(username, serverAddress, serverPort, currentSipPrefix,
                mAccountListener, mCallListener, this.context);
        // Registration starts on create because setRegisterOnAdd(true) was set above.
        pjsipAccount.create(accountConfig);

        Log.i(TAG, "Account is created!");
        VoIPService.appendToLog("PJSIP Manager" + "createAccount, Account is created!");
    }

    /**
     * Any exception is only logged, so the account is still created with whichever of these
     * options were applied before the failure.
     */
    private void setIPChangedOptionsForAccount(AccountConfig accConfig) {
        try {
            // Shutdown-transport will shutdown the transport when the IP-address changes
            accConfig.getIpChangeConfig().setShutdownTp(true);

            accConfig.getNatConfig().setContactRewriteUse(pj_constants_.PJ_TRUE.swigValue());
            accConfig.getNatConfig().setContactRewriteMethod(6); // 2 | 4

            // Keep calls running when the IP-address changes
            accConfig.getIpChangeConfig().setHangupCalls(false);
            // Calls are kept alive across IP changes and re-invited with an updated Contact.
            accConfig.getIpChangeConfig().setReinviteFlags(pjsua_call_flag.PJSUA_CALL_UPDATE_CONTACT.swigValue());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Lowercase hex, two characters per byte. %02x formats a Byte as unsigned, so -1 becomes "ff"
     * and 10 becomes "0a".
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte byt : bytes) {
            result.append(String.format("%02x", byt));
        }
        return result.toString();
    }

    /**
     * Sets capture out config
     *
     * @param inOrientation Orientation to be used for capturing video
     */
    public void setCaptureOrientation(pjmedia_orient inOrientation) {
        // Does nothing until both the endpoint and an account config exist. Errors from the video
        // device manager are logged, not thrown.
        if (endpoint != null && this.accountConfig != null) {
            // Orientation is applied to the capture device named in the account's video config.
            int captureDevice = accountConfig.getVideoConfig().getDefaultCaptureDevice();

            try {
                endpoint.vidDevManager().setCaptureOrient(captureDevice, inOrientation, true);
            } catch (Exception e) {
                Log.e(TAG, "setCaptureOrientation - " + e.toString(), e);
            }

        }
    }

    /**
     * Does same as setCaptureOrientation, just uses default orientation PJMEDIA_ORIENT_ROTATE_270DEG
     */
    public void setDefaultCaptureOrientation() {
        try {
            setCaptureOrientation(DEFAULT_ORIENT);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Checks if the current call is a VideoCall
     *
     * @return Whether the current call is video or audio call
     */
    public boolean isVideoCall() {
        checkThread();
        try {
            accountLock.lock();
            PjsipCall tempCall = pjsipAccount != null ? pjsipAccount.getCall() : null;
            return tempCall != null && tempCall.getType() == PjsipAccount.CallType.VIDEO;
        } finally {
            accountLock.unlock();
        }
    }

    /**
     * Checks if the current call is currently 'on hold'
     *
     * @return Whether the current call is ON or OFF hold
     */
    public boolean isCallOnHold() {
        checkThread();
        try {
            accountLock.lock();
            return (pjsipAccount != null) ? pjsipAccount.isCallOnHold() : false;
        } finally {
            accountLock.unlock();
        }

    }

    /**
     * Returns the current call duration
     *
     * @return Current call duration
     */
    public int getDuration() {
        checkThread();
        try {
            accountLock.lock();
            return (pjsipAccount != null) ? pjsipAccount.getCallDuration() : 0;
        } finally {
            accountLock.unlock();
        }
    }

    /**
     * Registers the current thread with PJSIP if it isn't registered yet.
     */
    public static synchronized void checkThread() {
        try {
            if (endpoint != null && !endpoint.libIsThreadRegistered()) {
                endpoint.libRegisterThread(Thread.currentThread().getName());
            }
        } catch (Exception exc) {
            Log.w(TAG, "Threading: libRegisterThread failed: " + exc.getMessage());
        }
    }

    /**
     * Forwards every PJSIP log entry, with its thread name, to both logcat and VoIPService's log.
     */
    public class LogcatLogWriter extends LogWriter {
        @Override
        public void write(LogEntry entry) {
            Log.d(TAG, "***PJSIP*** ThreadName: " + entry.getThreadName() + " Message: " + entry.getMsg());
            VoIPService.appendToLog(TAG + "***PJSIP*** ThreadName: " + entry.getThreadName() + " Message: " + entry.getMsg());
        }
    }

}
