/*
 * Runs one XMPP client session on Smack. It builds and opens a TCP connection, can register an
 * account, logs in, and then hands that connection to the contacts, conversations, search,
 * connection and system-message managers, which most public methods simply call. Registration and
 * login run on background threads and report through the caller's connection listener. A shared
 * connectingProcessStarted flag makes a later registerUser or loginUser call wait until the
 * earlier attempt ends. The connected flag is set by the connect loop, the login threads and the
 * Smack connection listener, and is cleared on close or disconnect. Two forced-reconnect paths,
 * one on its own thread and one on the caller's thread, log in again with the stored login details
 * and are guarded by two in-progress flags so they do not overlap.
 */
package com.tp.msharp.client.impl;

import android.util.Log;

import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.contact.IMSharpContact;
import com.tp.msharp.client.contact.IMSharpContactsChangedListener;
import com.tp.msharp.client.contact.IMSharpConversation;
import com.tp.msharp.client.contact.IMSharpConversationsChangedListener;
import com.tp.msharp.client.contact.IMSharpConversationsList;
import com.tp.msharp.client.contact.IMSharpMessageStatusNotifier;
import com.tp.msharp.client.message.IMSharpFileReceivedListener;
import com.tp.msharp.client.message.IMSharpRequestMessageStatusReceivedListener;
import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;
import com.tp.msharp.client.smack.impl.MSharpConnectionManager;
import com.tp.msharp.client.smack.impl.MSharpContactsManager;
import com.tp.msharp.client.smack.impl.MSharpConversationsManager;
import com.tp.msharp.client.smack.impl.MSharpSearchManager;
import com.tp.msharp.client.smack.impl.MSharpSystemConversationsManager;
import com.tp.msharp.client.utils.IMSharpChangePasswordListener;
import com.tp.msharp.client.utils.IMSharpConnectionDetails;
import com.tp.msharp.client.utils.IMSharpConnectionListener;
import com.tp.msharp.client.utils.IMSharpContactAddedListener;
import com.tp.msharp.client.utils.IMSharpFindContactListener;
import com.tp.msharp.client.utils.IMSharpLoginDetails;
import com.tp.msharp.client.utils.IMSharpRegistrationDetails;
import com.tp.msharp.client.utils.MSharpUtilsFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.bytestreams.socks5.Socks5Proxy;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.iqregister.packet.Registration;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.android.ServerPingWithAlarmManager;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Holds the single current connection and keeps every manager pointed at it; each connectToServer
 * call builds a new connection and rewires the managers.
 */
public class MSharpClient implements IMSharpClient
{
    /**
     * Set on Socks5Proxy after connecting, while the local SOCKS5 proxy itself is switched off.
     */
    private static final int LOCAL_SOCKS5_PROXY_PORT = 7777;
    /**
     * Used as the socket connect timeout and as the shortest wait between retries in getTimeOut.
     */
    private static final int TEN_SECONDS_TIMEOUT = 10 * 1000; //10 sec
    private static final int ONE_MINUTE_TIMEOUT = 60 * 1000; // 1 min
    /**
     * Elapsed retry time after which getTimeOut switches from one-minute waits to five-minute
     * waits.
     */
    private static final int SIX_MINUTES_TIMEOUT = 360 * 1000; //6 min
    private static final int FIVE_MINUTES_TIMEOUT = 300 * 1000; // 5 min
    /**
     * Pause between dropping the connection and logging in again, in both forced-reconnect paths.
     */
    private static final int WAIT_TO_START_CONNECTING_IN_FORCE_RECONNECTION = 5 * 1000; // 5 sec
    /**
     * Poll interval for waitForConnectingProcess.
     */
    private static final int WAIT_FOR_CONNECTING_PROCESS_TIMEOUT = 100; // 100 ms
    /**
     * Installed as Smack's global default reply timeout, so it applies to every connection in the
     * process and not only this one.
     */
    private static final int FIFTY_SECONDS_TIMEOUT = 50 * 1000; //50 sec
    private static final String MSHARP_SUFFIX = "MSharp";
    /**
     * Replaced on each connectToServer; the managers get the new instance there, so it stays null
     * until the first registration or login attempt.
     */
    private AbstractXMPPConnection connection;
    private MSharpContactsManager contacts;
    private MSharpConversationsManager conversationManager;
    /**
     * Stored by connectToServer; getNameWithServiceExtension reads its service domain, so contact
     * methods need a connection attempt to have run first.
     */
    private IMSharpConnectionDetails connectionDetails;
    /**
     * Kept so reconnectionSuccessful can notify the same listener that started the session.
     */
    private IMSharpConnectionListener connectionListener;
    /**
     * Set at the start of every login attempt, even one that later fails; getUserName reads it.
     */
    private IMSharpLoginDetails loginDetails;
    private MSharpSearchManager searchs;
    private String clientName;
    /**
     * Volatile because the login threads, the disconnect thread and Smack's listener callbacks all
     * write it while callers read it.
     */
    private volatile boolean connected;
    /**
     * Set by forceReconnection before its thread starts and cleared in that thread's finally
     * block.
     */
    private volatile boolean forcingReconnectionInProgress = false;
    private MSharpConnectionManager connectionManager;
    private MSharpSystemConversationsManager systemConversationManager;
    /**
     * Set for the length of forceReconnectionSynchronized on the caller's thread; either flag
     * blocks both reconnect paths.
     */
    private volatile boolean forcingReconnectionSynchronizedInProgress = false;
    /**
     * True while a registration or login thread runs; waitForConnectingProcess spins on it.
     */
    private volatile boolean connectingProcessStarted;
    /**
     * Set to true by loginUser and read by isLoginUserProcessIsStarted; this class sets it back to
     * false only in the constructor.
     */
    public boolean loginUserProcessIsStarted;


    /**
     * Creates the managers with no connection yet; connectToServer gives them one later.
     */
    public MSharpClient(String inClientName, String inServiceName, String inConference)
    {

        this.clientName = inClientName;
        contacts = new MSharpContactsManager();
        conversationManager = new MSharpConversationsManager(contacts, inServiceName, inConference);
        // Links the contacts manager back to the conversation manager, so the two managers
        // reference each other.
        contacts.setConversation(conversationManager);
        searchs = new MSharpSearchManager();
        connectionManager = new MSharpConnectionManager();
        systemConversationManager = new MSharpSystemConversationsManager();

        // SASL blacklisting is static in Smack, so this setup changes every connection in the
        // process. PLAIN, DIGEST-MD5 and CRAM-MD5 are excluded and SCRAM-SHA-1 is allowed.
        SASLAuthentication.blacklistSASLMechanism("PLAIN");
        SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");
        SASLAuthentication.unBlacklistSASLMechanism("SCRAM-SHA-1");
        SASLAuthentication.blacklistSASLMechanism("CRAM-MD5");
        connected = false;
        connectingProcessStarted = false;
        loginUserProcessIsStarted = false;
    }

    /**
     * Polls every 100 ms until the current registration or login thread clears
     * connectingProcessStarted. An interrupt is logged and the loop goes on, so it returns only
     * when the flag drops. Callers are synchronized, so they hold the client's monitor while
     * waiting; the background thread clears the flag without needing that monitor.
     */
    private void waitForConnectingProcess(){
        while (connectingProcessStarted){
            try {
                Thread.sleep(WAIT_FOR_CONNECTING_PROCESS_TIMEOUT);
            } catch (InterruptedException e) {
                Log.e("MSC.waitForConnPro", e.getMessage(),e);
            }
        }
    }

    /**
     * Waits for any attempt in progress. If a session is already connected and authenticated, it
     * only stores the new credentials as login details and reports success, with no registration.
     * Otherwise it connects, registers, logs in and records the credentials on a REGISTER thread,
     * reporting success or failure to inConnectionListener from that thread.
     */
    @Override
    public synchronized void registerUser(final IMSharpRegistrationDetails inRegistrationDetails, final IMSharpConnectionDetails inConnectionDetails, final IMSharpConnectionListener inConnectionListener)
    {
        waitForConnectingProcess();
        if (isConnected()) {
            conversationManager.setLoginDetails(MSharpUtilsFactory.createLoginDetails(inRegistrationDetails.getUserName(), inRegistrationDetails.getPassword()));
            inConnectionListener.onLoginSuccess();
            return;
        }
        // Set before the thread starts, so a caller that enters right after this method returns
        // sees the flag and waits.
        connectingProcessStarted = true;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Passing true makes establishConnection throw on the first connect failure
                    // instead of retrying, so the failure reaches onLoginFailed.
                    connectToServer(inConnectionDetails,inConnectionListener,true);
                    // Registration must succeed before login; a refused registration throws and
                    // login is skipped.
                    registration(inRegistrationDetails);
                    login(inRegistrationDetails);
                    // Registration details are turned into login details so that later forced
                    // reconnections can log in with them.
                    conversationManager.setLoginDetails(MSharpUtilsFactory.createLoginDetails(inRegistrationDetails.getUserName(), inRegistrationDetails.getPassword()));
                    inConnectionListener.onLoginSuccess();
                    connected=true;
                } catch (SmackException | IOException | XMPPException | KeyManagementException | KeyStoreException | NoSuchAlgorithmException | CertificateException inE) {

                    Log.e("MSC.registerUser", inE.getMessage(), inE);
                    // Drops the half-opened connection on a background thread before reporting the
                    // failure.
                    disconnect();
                    inConnectionListener.onLoginFailed(inE);

                } catch (InterruptedException e) {
                    Log.e("MSC.registerUser", e.getMessage(), e);
                }finally {
                    // Always cleared, so callers blocked in waitForConnectingProcess go on even
                    // after a failure.
                    connectingProcessStarted = false;
                }



            }
        },"REGISTER").start();
    }

    /**
     * Same flow as registerUser without the registration step. inFromLoginPage decides how connect
     * failures are handled: true fails at once, false makes establishConnection retry with growing
     * waits until it connects.
     */
    @Override
    public synchronized void loginUser(final IMSharpLoginDetails inLoginDetails, final IMSharpConnectionDetails inConnectionDetails, final IMSharpConnectionListener inConnectionListener, final boolean inFromLoginPage)
    {
        // Set before waiting, so isLoginUserProcessIsStarted reports true as soon as a login has
        // been asked for.
        loginUserProcessIsStarted=true;
        waitForConnectingProcess();
        if (isConnected()) {
            conversationManager.setLoginDetails(inLoginDetails);
            inConnectionListener.onLoginSuccess();
            return;
        }
        connectingProcessStarted = true;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // With inFromLoginPage false this call can block the LOGIN thread for a long
                    // time, since the connect loop has no upper bound.
                    connectToServer(inConnectionDetails,inConnectionListener,inFromLoginPage);
                    login(inLoginDetails);
                    conversationManager.setLoginDetails(inLoginDetails);
                    inConnectionListener.onLoginSuccess();
                    connected = true;
                } catch (SmackException | XMPPException | IOException | KeyManagementException | KeyStoreException | NoSuchAlgorithmException | CertificateException inE) {
                    Log.e("MSC.loginUser", inE.getMessage(), inE);
                    disconnect();
                    inConnectionListener.onLoginFailed(inE);
                } catch (InterruptedException e) {
                    Log.e("MSC.loginUser", e.getMessage(), e);
                    disconnect();
                    inConnectionListener.onLoginFailed(e);
                }finally {
                    connectingProcessStarted = false;
                }
            }
        } , "LOGIN").start();
    }

    /**
     * Builds the TCP configuration from inConnectionDetails, creates a new connection with a
     * listener that tracks the connected flag, hands it to the managers and opens it through
     * establishConnection. Any resolve, certificate or connect error propagates to the caller.
     */
    private void connectToServer(final IMSharpConnectionDetails inConnectionDetails, final IMSharpConnectionListener inConnectionListener, boolean inFromLogin)
            throws SmackException, IOException, XMPPException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException
    {
        connectionDetails = inConnectionDetails;
        connectionListener = inConnectionListener;
        XMPPTCPConnectionConfiguration.Builder builder;
        Log.i("MSC.connectToServer", "-------------------------- builder STARTED");

        try {
            // Waits one second before building the configuration; an interrupt is logged and the
            // build goes ahead.
            Thread.sleep(1000);
        } catch (InterruptedException inE) {
           Log.e("MSC.connectToServer", inE.getMessage(),inE);
        }

        builder = XMPPTCPConnectionConfiguration.builder();
        Log.i("MSC.connectToServer", "-------------------------- builder FINISHED");
        builder.setXmppDomain(inConnectionDetails.getService());
        builder.setSendPresence(true);
        // The host is resolved here, so a lookup failure throws UnknownHostException, an
        // IOException, before any connection object exists.
        builder.setHostAddress(InetAddress.getByName(inConnectionDetails.getHost()));
        builder.setPort(inConnectionDetails.getPort());
        builder.setCompressionEnabled(false);
        builder.setConnectTimeout(TEN_SECONDS_TIMEOUT);

        builder.enableDefaultDebugger();

        // These Smack defaults are static and apply to connections created after this point;
        // stream management and resumption are turned off.
        XMPPTCPConnection.setUseStreamManagementResumptionDefault(false);
        XMPPTCPConnection.setUseStreamManagementDefault(false);

        // A certificate selects required TLS with a trust store built from that certificate;
        // without one the security mode is disabled, so no TLS is negotiated.
        if (inConnectionDetails.getCertificate() != null)
        {
            SSLContext sslContext = loadCert(inConnectionDetails);
            builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required).setCustomSSLContext(sslContext);
        }
        else
        {
            builder.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        }

        XMPPTCPConnectionConfiguration connectionConfiguration = builder.build();
        SmackConfiguration.setDefaultReplyTimeout( FIFTY_SECONDS_TIMEOUT);
        connection = new XMPPTCPConnection(connectionConfiguration);
        // Keeps the connected flag in step with Smack's own connection events; only the connected
        // event is forwarded to the caller's listener.
        connection.addConnectionListener(new ConnectionListener() {
            @Override
            public void connected(XMPPConnection inConnection) {
                connected = true;
                inConnectionListener.connected();
            }

            @Override
            public void authenticated(XMPPConnection xmppConnection, boolean b) {

            }

            @Override
            public void connectionClosed() {
                // Cleared on a normal close and on an error close, so isUserConnected turns false
                // even when this class did not start the disconnect.
                connected = false;
                Log.i("MSC.connectionClosed", "Connection was closed!");
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                connected = false;
                Log.e("MSC.connectionClosedOnError", e.getMessage(),e);
            }
        });

        // The conversation and system-message managers get the connection before it opens; search,
        // contacts and the connection manager get it only after establishConnection returns.
        conversationManager.setConnection(connection);
        systemConversationManager.setConnection(connection);
        establishConnection(inConnectionListener,inFromLogin);
        searchs.setConnection(connection);
        contacts.setConnection(connection);
        connectionManager.setConnection(connection);

        // Keeps the local SOCKS5 proxy off for file transfers while still setting its port.
        Socks5Proxy.setLocalSocks5ProxyEnabled(false);
        Socks5Proxy.setLocalSocks5ProxyPort(LOCAL_SOCKS5_PROXY_PORT);
    }

    /**
     * Clears both reconnect flags, marks the session connected, rejoins group conversations,
     * creates pending chats and then notifies the stored listener. Any exception is logged and
     * swallowed, so a failing rejoin skips the later steps, including the listener call.
     */
    private void reconnectionSuccessful() {
        try {
            Log.i("MSC.reconnectionSuccessful", "Successfully reconnected!");
            connected = true;
            forcingReconnectionInProgress =false;
            forcingReconnectionSynchronizedInProgress=false;
            conversationManager.rejoinMultiConversations();
            conversationManager.createPendingChats();
            connectionListener.reconnectionSuccessful();
        }
        catch (Exception inE){
            Log.e("MSC.reconnectionSuccessful",inE.getMessage(),inE);
        }
    }

    /**
     * Calls connect until the connected flag is true; Smack's connected callback can also set the
     * flag. When inFromLogin is true the first failure is rethrown. Otherwise each failure sleeps
     * for getTimeOut(start), measured from the first attempt, and the loop tries again. An
     * interrupt during connect is logged and the loop retries.
     */
    private void establishConnection(IMSharpConnectionListener inConnectionListener, boolean inFromLogin) throws SmackException, XMPPException, IOException {
        long currentTimeStamp = System.currentTimeMillis();
        while (!connected){
            try {
                Log.i("establishConnection", "Connection connecting...");
                connection.connect();
                connected = true;
                Log.i("establishConnection", "Connected!");
            }catch (SmackException | XMPPException | IOException inE){
                Log.e("establishConnection", inE.toString(), inE);
                if (inFromLogin){
                    // Rethrows the caught exception itself, keeping its original type for the
                    // caller's catch blocks.
                    throw inE;
                }
                try {
                    Thread.sleep(getTimeOut(currentTimeStamp));
                } catch (InterruptedException e) {
                    Log.e("establishConnection", inE.toString(), inE);
                }
            } catch (InterruptedException e) {
                Log.e("establishConnection", e.toString(), e);
            }
        }
    }

    /**
     * Rebuilds the session on a FORCE_RECONNECTION thread and returns at once. It does nothing
     * when there is no connection yet or when either reconnect is running. The flag is set before
     * the thread starts, so a second call made right after is rejected.
     */
    public void forceReconnection()
    {
        if (connection != null && !forcingReconnectionSynchronizedInProgress && !forcingReconnectionInProgress){
            forcingReconnectionInProgress=true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.i("MSC.forceConnection", "forceConnection");
                        forcingReconnectionInProgress=true;
                        // Only a connected and authenticated session is dropped first; login then
                        // reopens the socket when it is closed.
                        if (isConnected())
                        {
                            Log.i("MSC.forceConnection", "Connection disconnecting...");
                            connection.disconnect();
                            try {
                                Thread.sleep(WAIT_TO_START_CONNECTING_IN_FORCE_RECONNECTION);
                            } catch (InterruptedException inE) {
                                Log.e("MSC.forceConnection",inE.getMessage());
                            }
                        }
                        Log.i("MSC.forceConnection", "Connection connecting...");
                        // Uses the details last given to the conversation manager by a successful
                        // registration or login, not the loginDetails field.
                        login(conversationManager.getLoginDetails());
                        reconnectionSuccessful();
                        Log.i("MSC.forceConnection", "Connected!");
                    } catch (SmackException | XMPPException | IOException inE2) {
                        Log.e("MSC.forceConnection", inE2.toString());
                    } catch (InterruptedException e) {
                        Log.e("MSC.forceConnection", e.toString());
                    } finally {
                        forcingReconnectionInProgress=false;
                    }
                }
            },"FORCE_RECONNECTION").start();
        }
    }


    /**
     * Does the same disconnect, wait and login as forceReconnection, but blocks the calling
     * thread. That covers up to five seconds of sleep plus the connect and login round trips.
     * Errors are logged and not thrown, so callers check isConnected afterwards.
     */
    public void forceReconnectionSynchronized(boolean inRestartExistingConnection)
    {
        if (connection != null && !forcingReconnectionSynchronizedInProgress && !forcingReconnectionInProgress){
            try {
                forcingReconnectionSynchronizedInProgress =true;
                Log.i("MSC.forceReconnectionSynchronized", "isConnected value "+ isConnected());
                if (isConnected())
                {
                    Log.i("MSC.forceReconnectionSynchronized", "Connection disconnecting...");
                    connection.disconnect();
                    try {
                        Thread.sleep(WAIT_TO_START_CONNECTING_IN_FORCE_RECONNECTION);
                    } catch (InterruptedException inE) {
                        Log.e("MSC.forceReconnectionSynchronized",inE.getMessage());
                    }
                }
                Log.i("MSC.forceReconnectionSynchronized", "Connection connecting...");
                login(conversationManager.getLoginDetails());
                reconnectionSuccessful();
                Log.i("MSC.forceReconnectionSynchronized", "Connected: "+connection.isConnected()+" ,Authenticated: "+connection.isAuthenticated());
            } catch (SmackException | XMPPException | IOException|InterruptedException inE) {
                Log.e("MSC.forceReconnectionSynchronized", inE.toString());
            }finally {
                forcingReconnectionSynchronizedInProgress =false;
            }
        }
    }

    /**
     * True while either forced-reconnect path is running.
     */
    public boolean isReconnectingInProgress(){
        return forcingReconnectionInProgress || forcingReconnectionSynchronizedInProgress;
    }

    /**
     * Looks for a key equal to inContactUserName in the contacts map and returns its value, or
     * null when none matches. No service domain is added here, unlike in addContact, so the name
     * must match the stored key exactly.
     */
    public IMSharpContact getContact(String inContactUserName)
    {

        ConcurrentHashMap<String, IMSharpContact> contactsMap = contacts.getContactsMap();
        for(String contactName: contactsMap.keySet())
        {
            if(contactName.equals(inContactUserName))
            {
                return contactsMap.get(contactName);
            }
        }
        return null;
    }

    /**
     * Wait before the next connect attempt, based on time since the first attempt. With 30 s
     * elapsed it returns 10 s; with 90 s it returns 60 s; with 400 s it returns 300 s. At exactly
     * 60 s it is still 10 s, and at exactly 360 s it is still 60 s.
     */
    private long getTimeOut(long inOriginalTimeStamp){

        return (System.currentTimeMillis() - inOriginalTimeStamp) > SIX_MINUTES_TIMEOUT ? FIVE_MINUTES_TIMEOUT : System.currentTimeMillis() - inOriginalTimeStamp <= ONE_MINUTE_TIMEOUT ? TEN_SECONDS_TIMEOUT : ONE_MINUTE_TIMEOUT ;
    }

    /**
     * Loads the certificate stream as a key store of the platform's default type, unlocked with
     * the given password, and builds a TLS context that trusts it. Key managers are null, so no
     * client certificate is presented. The stream is closed in the finally block whether loading
     * succeeds or fails.
     */
    private SSLContext loadCert(IMSharpConnectionDetails inConnectionDetails) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, KeyManagementException
    {
        InputStream cert = inConnectionDetails.getCertificate();
        try
        {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(cert, inConnectionDetails.getCertificatePassword().toCharArray());
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            return sslContext;
        }
        finally
        {
            cert.close();
        }
    }

    private void registration(IMSharpRegistrationDetails inRegistrationDetails) throws SmackException, XMPPException, InterruptedException {

        Map<String, String> attributes = buildRegistartionAttributes(inRegistrationDetails);
        // Sent as an IQ set carrying the username, email and password attributes.
        Registration registration = new Registration(attributes);
        registration.setType(IQ.Type.set);

        // Waits for the server's answer, so a refused registration fails registerUser before login.
        connection.createStanzaCollectorAndSend(new StanzaIdFilter(registration), registration).nextResultOrThrow();


    }

    /**
     * The keys are the in-band registration field names the server expects; a null value from the
     * details is put into the map as it is.
     */
    private Map<String, String> buildRegistartionAttributes(IMSharpRegistrationDetails inRegistrationDetails)
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("username", inRegistrationDetails.getUserName());
        map.put("email", inRegistrationDetails.getMail());
        map.put("password", inRegistrationDetails.getPassword());
        return map;
    }

    /**
     * Records the details, reconnects the socket if it is closed, and authenticates with
     * clientName as the XMPP resource. The catch-all logs and rethrows; Java's precise rethrow
     * keeps the narrower declared exceptions as the method's checked types.
     */
    private void login(IMSharpLoginDetails inLoginDetails) throws SmackException, IOException, XMPPException, InterruptedException {
        loginDetails = inLoginDetails;
        try {
            if(connection == null || !connection.isConnected())
            {
                connection.connect();
            }

            connection.login(inLoginDetails.getUserName(),inLoginDetails.getPassword(), Resourcepart.from(creteConnectionName()));
        } catch (Exception inE) {
            Log.e("MSharpClient.login",inE.getMessage());
            throw inE;
        }

    }


    /**
     * The listener methods from here on pass straight to the manager that owns the events; this
     * class keeps no listener list of its own.
     */
    @Override
    public void addContactsChangedListener(IMSharpContactsChangedListener listener)
    {
        contacts.addContactsChangedListener(listener);
    }

    @Override
    public void removeContactsChangedListener(IMSharpContactsChangedListener listener)
    {
        contacts.removeContactsChangedListener(listener);
    }

    @Override
    public void addConversationsChangedListener(IMSharpConversationsChangedListener inListener)
    {
        conversationManager.addConversationsChangedListener(inListener);
    }

    @Override
    public void removeConversationsChangedListener(IMSharpConversationsChangedListener inListener)
    {
        conversationManager.removeConversationsChangedListener(inListener);
    }

    @Override
    public void addFileReceivedListener(IMSharpFileReceivedListener listener)
    {
        conversationManager.addFileReceivedListener(listener);
    }

    @Override
    public void removeFileReceivedListener(IMSharpFileReceivedListener listener)
    {
        conversationManager.removeFileReceivedListener(listener);
    }

    /**
     * Returns the contacts manager's live concurrent map, so callers see later roster changes.
     */
    @Override
    public ConcurrentHashMap<String, IMSharpContact> getContacts()
    {
        return contacts.getContactsMap();
    }

    @Override
    public IMSharpConversationsList getConversations()
    {
        return conversationManager.getConversations();
    }

    /**
     * Builds a string of 1 to 49 letters from A to Z with java.util.Random. If nextInt(49) returns
     * 4, the result has 5 characters.
     */
    public static String random()
    {
        Random rand = new Random();
        StringBuilder name = new StringBuilder();
        int nameLength = rand.nextInt(49) + 1;
        for (int i = 0; i < nameLength; i++)
        {
            char ch = (char) (rand.nextInt(26) + 'A');
            name.append(ch);
        }
        return name.toString();
    }

    /**
     * Duplicates are checked against the full name with the service domain added and are reported
     * at once on the calling thread. The rest go to one batch lookup on a background thread, and
     * each result is handled through the callbacks below.
     */
    @Override
    public void addContact(final List<String> inNames, final IMSharpContactAddedListener inAddListener) {

        List<String> namesRequestFind = new ArrayList<>();
        for (String name : inNames){
            String fullName = getNameWithServiceExtension(name);
            if (contacts.getContactsMap().containsKey(fullName)){
                inAddListener.onContactDuplicated(fullName);
            }else{
                // The bare name is queued; the callbacks add the service domain again where they
                // need it.
                namesRequestFind.add(name);
            }
        }

        if (namesRequestFind.size() > 0) {
            isExistingContact(namesRequestFind, new IMSharpFindContactListener() {
                @Override
                public void onFindContactFailed(String inName, Exception inE) {
                    inAddListener.onAddFailed(inName, inE);
                }

                @Override
                public void onContactMissing(String inName) {
                    // Reports the missing user and also tries to remove the name from the roster;
                    // removal errors are ignored.
                    inAddListener.onAddFailed(inName, new Exception("There is no contact " + inName));
                    try {
                        contacts.removeContact(getNameWithServiceExtension(inName));
                    } catch (SmackException.NotLoggedInException | SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | InterruptedException | XmppStringprepException inE) {

                    }

                }

                @Override
                public void onContactExists(final String inName) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String name = getNameWithServiceExtension(inName);

                            try {
                                contacts.addContact(name);
                                inAddListener.onAddSucceed(name);
                            } catch (SmackException.NotLoggedInException | SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | InterruptedException | XmppStringprepException inE) {
                                inAddListener.onAddFailed(name, inE);
                            }
                        }
                    },"ADD_NEW_CONTACT").start();
                }
            });
        }
    }

    private String getNameWithServiceExtension(String name) {
        String fullName;
        if (name.indexOf('@') > -1) {
            fullName = name;
        } else {
            fullName = name + "@" + connectionDetails.getService();
        }
        return fullName;
    }

    /**
     * Removes userName exactly as given, with no domain added, on a REMOVE_CONTACT thread. The
     * result comes back through the add listener's success and failure callbacks.
     */
    @Override
    public void removeContact(final String userName, final IMSharpContactAddedListener inAddListener) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    contacts.removeContact(userName);
                    inAddListener.onAddSucceed(userName);
                } catch (SmackException.NotLoggedInException | SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | InterruptedException | XmppStringprepException inE) {
                    inAddListener.onAddFailed(userName, inE);
                }
            }
        },"REMOVE_CONTACT").start();
    }

    /**
     * Starts both chat and system-message receiving; both managers must already hold a connection.
     */
    @Override
    public void startReceivingMessages()
    {
        conversationManager.startReceivingMessages();
        systemConversationManager.startReceivingMessages();
    }

    @Override
    public void setMessageStatusNotifier(IMSharpMessageStatusNotifier inNotifier)
    {
        conversationManager.setMessageStatusNotifier(inNotifier);
    }

    /**
     * Runs one batch search on an EXISTING_CONTACT thread. The search result is taken as one entry
     * per name in the same order, where "true" means the user exists.
     */
    private void isExistingContact(final List<String> inNames, final IMSharpFindContactListener inFindContactListener)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {

                List<String> result = null;
                try {
                    result = searchs.findUsers(inNames);
                } catch (XMPPException.XMPPErrorException | SmackException | InterruptedException | XmppStringprepException e) {
                    inFindContactListener.onFindContactFailed("" + inNames, e);
                }
                // Callbacks fire only when the result count equals the name count. A size
                // mismatch, or a null result after onFindContactFailed, ends with a log line and
                // no callbacks for single names.
                if ((result != null) && (result.size() == inNames.size()))
                {
                    int length = inNames.size();
                    for (int i=0;i<length;i++){
                        if (result.get(i).equals("true")){
                            inFindContactListener.onContactExists(inNames.get(i));
                        }else{
                            inFindContactListener.onContactMissing(inNames.get(i));
                        }
                    }
                }
                else
                {
                    Log.e("MSC.isExistingContact:", "Server OpenFire did not return exact TP MSharp CSV format");
                }
            }
        },"EXISTING_CONTACT").start();

    }

    /**
     * Captures the current connection before starting the thread, so a newer connection created
     * later is not the one closed. The connected flag is cleared on the DISCONNECT thread, so it
     * can still read true right after this method returns.
     */
    @Override
    public void disconnect() {

        final AbstractXMPPConnection toDisconnect = connection;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i("disconnect","******************** connected value : "+connected);
                if (toDisconnect != null)
                toDisconnect.disconnect();
                connected = false;
            }
        },"DISCONNECT").start();


    }

    /**
     * The returned value is used as the XMPP resource part in login.
     */
    private String creteConnectionName() {
        String res;
        res = clientName;
        return res;
    }

    /**
     * Changes the account password over the current connection on a CHANGE_PASSWORD thread and
     * reports the result through inPasswordListener from that thread.
     */
    @Override
    public void changePassword(final String inPassword, final IMSharpChangePasswordListener inPasswordListener)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AccountManager.getInstance(connection).changePassword(inPassword);
                    inPasswordListener.onPasswordChangeSucceed();
                } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | InterruptedException inE) {
                    inPasswordListener.onPasswordChangeFailed(inE);
                }
            }
        },"CHANGE_PASSWORD").start();
    }

    /**
     * Registering, listening for and sending system messages all go through the system
     * conversations manager.
     */
    @Override
    public void registerSystemMessage(Class<?> inMessageClass, String inMessageName, String inMessageNamespacer)
    {
        systemConversationManager.registerSystemMessage(inMessageClass,inMessageName, inMessageNamespacer);
    }

    @Override
    public void addSystemMessageReceivedListener(IMSharpSystemMessageListener inListener, String inNamespace)
    {
        systemConversationManager.addSystemMessageReceivedListener(inListener, inNamespace);
    }

    @Override
    public void removeSystemMessageReceivedListener(IMSharpSystemMessageListener inListener, String inNamespace)
    {
        systemConversationManager.removeSystemMessageReceivedListener(inListener, inNamespace);
    }

    @Override
    public void addRequestMessageStatusReceivedListener(IMSharpRequestMessageStatusReceivedListener inListener)
    {
        conversationManager.addRequestMessageStatusListener(inListener);
    }

    @Override
    public void removeRequestMessageStatusReceivedListener(IMSharpRequestMessageStatusReceivedListener inListener)
    {
        conversationManager.removeRequestMessageStatusListener(inListener);
    }

    @Override
    public void sendSystemMessage(IMSharpSystemMessage inMessage)
    {
        // Logs the full XML content at debug level before sending.
        Log.d("MSharpChat", "Sending: " + inMessage.getXmlContent());
        systemConversationManager.sendMessage(inMessage);
    }

    /**
     * Reads the details of the most recent login attempt, so at least one attempt must have
     * happened.
     */
    @Override
    public String getUserName() {
        return loginDetails.getUserName();
    }

    /**
     * Returns the tracked flag, which can lag behind the socket; isConnected below asks the
     * connection itself.
     */
    @Override
    public boolean isUserConnected()
    {
        return connected;
    }

    /**
     * True only when a connection exists, its socket is open and it has authenticated.
     */
    public boolean isConnected()
    {
        return connection != null && connection.isConnected() && connection.isAuthenticated();
    }

    public boolean isLoginUserProcessIsStarted()
    {
        return loginUserProcessIsStarted;
    }


    /**
     * The group methods from here pass the conversation manager's exceptions through unchanged.
     */
    public void createGroup(String groupName, ArrayList<IMSharpContact> contacts) throws Exception
    {
        try
        {
        conversationManager.createMultiConversation(groupName, contacts);
        }
        catch(Exception inE){
            throw inE;
        }
    }

    public void joinGroup(String inGroupName, List<IMSharpContact> inContacts, IMSharpConversationsChangedListener inConversationsChangedListener, long inLastMessageTimestamp) throws Exception
    {
        try
        {
            conversationManager.joinMultiConversation(inGroupName, inContacts, inConversationsChangedListener, inLastMessageTimestamp);
        }
        catch(Exception inE){
            throw inE;
        }
    }

    public void leaveGroup(String inGroupName, boolean isGroupDeleted) throws Exception
    {
        try
        {
            conversationManager.leaveMultiConversation(inGroupName, isGroupDeleted);
        }
        catch(Exception inE){
            throw inE;
        }
    }

    public void addContactsToGroup(String inGroupName, List<IMSharpContact> inContacts) throws Exception
    {
        try
        {
            conversationManager.addContactsToMultiConversation(inGroupName, inContacts);
        }
        catch(Exception inE){
            throw inE;
        }
    }


    /**
     * Removes the conversation from the contacts manager first, then updates the conversations
     * list.
     */
    public void removeConversation(IMSharpConversation inConversation)
    {
        contacts.removeConversation(inConversation);
        conversationManager.updateConversationsListOnDelete(inConversation);
    }

    /**
     * Returns null when there is no connection manager instead of creating one, unlike
     * getPingManager.
     */
    @Override
    public ServerPingWithAlarmManager getServerPingWithAlarmManager() {
        if(connectionManager != null)
            return connectionManager.getServerPingWithAlarmManager();

        return null;
    }

    /**
     * Creates and binds a connection manager to the current connection when none exists, then
     * returns its ping manager.
     */
    @Override
    public PingManager getPingManager() {
        if (connectionManager == null){
            connectionManager = new MSharpConnectionManager();
            connectionManager.setConnection(connection);
        }

        return connectionManager.getPingManager();
    }

}
