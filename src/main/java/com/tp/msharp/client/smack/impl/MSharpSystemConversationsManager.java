/*
 * Bridges application system messages and XMPP IQ stanzas on a Smack connection, using a bounded
 * queue and a background thread for each direction. setConnection starts the SYS_SEND thread. That
 * thread takes messages queued by sendMessage, wraps each in an MSharpSendingIQ and sends it,
 * reporting failures to that namespace's listeners. setConnection also adds a stanza listener that
 * turns incoming IQs with a namespace given to registerSystemMessage into instances of the
 * registered class and queues them. The SYS_RECV thread, started once by startReceivingMessages,
 * passes each queued message first to the "all" listeners and then to those of its own namespace.
 */
package com.tp.msharp.client.smack.impl;

import android.util.Log;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;
import com.tp.msharp.client.smack.IQ.impl.MSharpIQProvider;
import com.tp.msharp.client.smack.IQ.impl.MSharpReceivingIQ;
import com.tp.msharp.client.smack.IQ.impl.MSharpSendingIQ;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jxmpp.jid.impl.JidCreate;

public class MSharpSystemConversationsManager {

    private AbstractXMPPConnection connection;
    /**
     * Keeps startReceivingMessages from starting a second receiver thread.
     */
    private boolean activated = false;

    /**
     * Both queues hold at most 1000 messages; add throws IllegalStateException when a queue is
     * full, and take blocks while it is empty.
     */
    private ArrayBlockingQueue<IMSharpSystemMessage> receivingQueue = new ArrayBlockingQueue(1000);
    private ArrayBlockingQueue<IMSharpSystemMessage> sendingQueue = new ArrayBlockingQueue(1000);

    /**
     * Maps an IQ child-element namespace, compared exactly as registered, to the class
     * instantiated for it; registering the same namespace again replaces the class.
     */
    private Map<String, Class<?>> systemMessages = new HashMap<>();
    /**
     * Keyed by lowercased namespace, plus "all" for listeners of every incoming message;
     * copy-on-write lists let the worker threads iterate while listeners change.
     */
    private Map<String, List<IMSharpSystemMessageListener>> messageListeners = new ConcurrentHashMap<>();

    /**
     * Key used when a listener is added or removed with a null namespace.
     */
    private static final String DEFAULT_NAMESPACE = "all";

    /**
     * Messages given to sendMessage only leave once this has started the sender thread. Incoming
     * stanzas are queued from here on but reach listeners only after startReceivingMessages.
     */
    public void setConnection(final AbstractXMPPConnection inConnection) {
        this.connection = inConnection;
        Thread senderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    Stanza iq;
                    // Stays null if take itself throws, so the catch then notifies no listener.
                    IMSharpSystemMessage message = null;
                    try {
                        message = sendingQueue.take();
                        iq = prepareMessage(message);
                        // These requests carry explicit sender and recipient addresses
                        if(message.getMessageName().equals("productavailabilityrequest3"))
                        {


                            // Only these four names, compared case-sensitively as getMessageName
                            // returns them, get explicit addresses here; other messages get none
                            // set in this method. JidCreate.from throws on a malformed address,
                            // which the catch treats as a failed send.
                            iq.setTo(JidCreate.from(message.getTo()));
                            iq.setFrom(JidCreate.from(message.getFrom()));

                        }
                        else
                        if(message.getMessageName().equals("preauthrequest3"))
                        {

                            iq.setTo(JidCreate.from(message.getTo()));
                            iq.setFrom(JidCreate.from(message.getFrom()));


                        }
                        else
                        if(message.getMessageName().equals("salerequest3"))
                        {

                            iq.setTo(JidCreate.from(message.getTo()));
                            iq.setFrom(JidCreate.from(message.getFrom()));
                        }
                        else
                        if(message.getMessageName().equals("updateorderemailandaddressrequest3"))
                        {

                            iq.setTo(JidCreate.from(message.getTo()));
                            iq.setFrom(JidCreate.from(message.getFrom()));
                        }


                        Log.i("MSSCM.SYS_SEND", "Trying to send message : " + iq.getStanzaId());

                        // A NotConnectedException or InterruptedException from sendStanza lands in
                        // the catch below like any other failure.
                        connection.sendStanza(iq);
                        Log.i("MSSCM.SYS_SEND", "Message sent : " + iq.getStanzaId());
                    } catch (Exception e) {
                        // Any failure, including one from take, is logged and the loop moves on to
                        // the next message.
                        Log.e("SYS_SEND", e.toString(), e);
                        if (message != null) {
                            try {
                                if (message.getMessageNameSpace() != null) {
                                    // Failures go only to listeners of the message's own
                                    // namespace, lowercased with the default locale as in
                                    // addSystemMessageReceivedListener, not to the "all"
                                    // listeners; a null namespace notifies no one.
                                    List<IMSharpSystemMessageListener> collection = messageListeners.get(message.getMessageNameSpace().toLowerCase(Locale.getDefault()));
                                    if (collection != null && collection.size() > 0) {
                                        for (IMSharpSystemMessageListener listener : collection) {
                                            listener.onSendMessageFailed(message);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                Log.e("SYS_SEND", ex.toString(), ex);
                            }
                        }
                    }
                }
            }
        }, "SYS_SEND");
        senderThread.start();
        // Smack calls processStanza on its own threads, but it only builds and queues the message,
        // so listeners run one at a time on SYS_RECV.
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
                if (packet instanceof MSharpReceivingIQ) {
                    MSharpReceivingIQ iq = (MSharpReceivingIQ) packet;
                    Log.i("MSSCM.processPacket", "MessageId:" + iq.getStanzaId() + " Element " +
                            "namespace:" + iq.getChildElementNamespace());
                    if (systemMessages.containsKey(iq.getChildElementNamespace())) {
                        try {
                            Log.d("MSSCM.processPacket", "1 " + iq.getChildElementNamespace());
                            // The registered class needs a public no-arg constructor. If
                            // reflection fails, the stanza is dropped and the error is logged.
                            Constructor ctr = systemMessages.get(iq.getChildElementNamespace()).getConstructor();
                            Log.d("MSSCM.processPacket", "2");
                            // A registered class that does not implement IMSharpSystemMessage
                            // fails here with ClassCastException, which the catch below does not
                            // list.
                            IMSharpSystemMessage message = (IMSharpSystemMessage) ctr.newInstance();
                            Log.d("MSSCM.processPacket", "3");
                            message.initMessage(iq.getData());
                            // With 1000 messages already waiting, add throws
                            // IllegalStateException, which the catch below also does not list.
                            receivingQueue.add(message);
                        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException e) {
                            Log.e("MSSCM.processPacket", e.toString(), e);
                            return;
                        }
                    }
                }
            }
        }, new StanzaFilter() {
            @Override
            public boolean accept(Stanza packet) {
                // Accepts any IQ whose child namespace is registered, whatever its element name.
                if (packet instanceof IQ) {
                    IQ iq = (IQ) packet;
                    return systemMessages.containsKey(iq.getChildElementNamespace());
                }
                return false;
            }
        });
    }

    /**
     * Name and namespace are lowercased independently of the device locale. A null name or namespace
     * throws here, and the sender loop reports it as a failed send.
     */
    private Stanza prepareMessage(IMSharpSystemMessage inMessage) {
        String messageName = inMessage.getMessageName().toLowerCase(Locale.ROOT);
        String namespace = inMessage.getMessageNameSpace().toLowerCase(Locale.ROOT);
        IQ iq = new MSharpSendingIQ(messageName, namespace, inMessage);
        return iq;
    }

    /**
     * Synchronized so two adds for a new namespace cannot each create its list. A null namespace
     * maps to "all". Adding a listener already in that list does nothing, though one listener may
     * sit under several namespaces.
     */
    public synchronized void addSystemMessageReceivedListener(IMSharpSystemMessageListener inListener, String inMessageNamespace) {
        String namespace = inMessageNamespace == null ? DEFAULT_NAMESPACE : inMessageNamespace.toLowerCase(Locale.getDefault());
        if (! messageListeners.containsKey(namespace)) {
            messageListeners.put(namespace, new CopyOnWriteArrayList<IMSharpSystemMessageListener>());
        }
        if (! messageListeners.get(namespace).contains(inListener)) {
            messageListeners.get(namespace).add(inListener);
        }
    }

    /**
     * Drops only inListener from the namespace.
     */
    public synchronized void removeSystemMessageReceivedListener(IMSharpSystemMessageListener inListener, String
            inMessageNamespace) {
        // Uses the same key rules as addSystemMessageReceivedListener; the list stays in the map
        // even after it becomes empty.
        String namespace = inMessageNamespace == null ? DEFAULT_NAMESPACE : inMessageNamespace.toLowerCase(Locale.getDefault());
        Iterator<Map.Entry<String, List<IMSharpSystemMessageListener>>> iterator =
                messageListeners.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<IMSharpSystemMessageListener>> entry = iterator.next();
            if (entry.getKey().equals(namespace)) {
                entry.getValue().remove(inListener);
            }
        }
    }

    /**
     * The class is keyed by namespace only, so two message names sharing a namespace end up with
     * the last class registered. The class needs a public no-arg constructor for incoming stanzas
     * to be built. ProviderManager is static, so the provider applies to every connection.
     */
    public void registerSystemMessage(Class<?> inSystemMessage, String inMessageName, String
            inMessageNamespace) {
        systemMessages.put(inMessageNamespace, inSystemMessage);
        ProviderManager.addIQProvider(inMessageName, inMessageNamespace,
                new MSharpIQProvider(inMessageName, inMessageNamespace));
    }

    /**
     * Until this is called, incoming messages pile up in receivingQueue, and once 1000 are waiting
     * further ones are rejected.
     */
    public void startReceivingMessages() {
        if (! activated) {
            activated = true;
            startReceiving();
        }
    }

    private void startReceiving() {
        Thread receiverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        IMSharpSystemMessage message = receivingQueue.take();
                        // "all" listeners come first, then those of the lowercased namespace; a
                        // message whose namespace lowercases to "all" reaches those listeners
                        // twice.
                        List<IMSharpSystemMessageListener> collection = messageListeners.get
                                (DEFAULT_NAMESPACE);
                        if (collection != null) {
                            for (IMSharpSystemMessageListener listener : collection) {
                                listener.systemMessageReceived(message);
                            }
                        }

                        if (message.getMessageNameSpace() != null) {
                            collection = messageListeners.get(message.getMessageNameSpace().toLowerCase(Locale.getDefault()));

                            if (collection != null) {
                                for (IMSharpSystemMessageListener listener : collection) {
                                    listener.systemMessageReceived(message);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("SYS_RECV", e.getMessage(), e);
                    }
                }
            }
        }, "SYS_RECV");
        receiverThread.start();
    }

    /**
     * Returns at once, or throws IllegalStateException if 1000 messages are already queued; later
     * send failures reach listeners through onSendMessageFailed, not the caller.
     */
    public void sendMessage(IMSharpSystemMessage inMessage) {
        sendingQueue.add(inMessage);
    }

}
