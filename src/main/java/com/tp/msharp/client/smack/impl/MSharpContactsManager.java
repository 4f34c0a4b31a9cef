/*
 * Mirrors the XMPP roster into a map of IMSharpContact objects keyed by the roster entry's user
 * and tells registered listeners when the map changes. setConnection wires the roster:
 * subscription requests are auto-accepted and answered with a subscription of our own, and once
 * the roster loads, a snapshot fills the map and a RosterListener keeps it current through add,
 * update, delete and presence callbacks. A background task checks every 20 seconds and notifies
 * listeners whenever a hash over the contacts differs from the last one seen, so changes made
 * without an explicit notification, such as in presenceChanged, can still reach them. The map and
 * listener list are concurrent collections because the scheduler thread, Smack callback threads
 * and callers all touch them.
 */
package com.tp.msharp.client.smack.impl;

import android.util.Log;

import com.tp.msharp.client.contact.IMSharpContact;
import com.tp.msharp.client.contact.IMSharpContactsChangedListener;
import com.tp.msharp.client.contact.IMSharpConversation;
import com.tp.msharp.client.contact.impl.MSharpContact;
import com.tp.msharp.client.contact.impl.MSharpSingleConversation;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntries;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.RosterLoadedListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Class for handling contacts
 */
public class MSharpContactsManager {
    /**
     * Presence message given to a contact whose presence becomes unavailable.
     */
    private static final String DEFAULT_MESSAGE = "Offline";

    private AbstractXMPPConnection connection;
    private Roster roster;
    private MSharpConversationsManager mSharpConversationsManager;
    private boolean rosterLoaded = false;
    /**
     * A single thread, so runs of the change check never overlap.
     */
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Last hash the scheduled task reported; starting at 0 means the first run, where an empty map
     * hashes to 1, notifies listeners straight away.
     */
    int contactListHashCode = 0;
    /**
     * Map of all contacts
     */
    private ConcurrentHashMap<String, IMSharpContact> contacts = new ConcurrentHashMap<String, IMSharpContact>();

    /**
     * List of listeners which listens contact list changes
     */
    private CopyOnWriteArrayList<IMSharpContactsChangedListener> listeners = new CopyOnWriteArrayList<IMSharpContactsChangedListener>();

    
    /**
     * Constructor creates the contacts changed scheduled task
     */
    public MSharpContactsManager() {
    	// Scheduling starts at construction, before any connection is set, so early runs see an
    	// empty map.
    	createContactsChangedScheduledTask();
    }
    
    /**
     * This method creates a scheduled service. Its task is to fire contactsChanged event
     * but only if some changes occurred at list of contacts
     */
    private void createContactsChangedScheduledTask() {
    	// First run immediately, then every 20 seconds at a fixed rate.
    	scheduler.scheduleAtFixedRate
    	  (new Runnable() {
    	    public void run() { 
	    		// Everything is caught, Errors included, because an execution that throws would
	    		// suppress every later run of a fixed-rate task and stop change notifications for
	    		// good.
	    		try {
					int hashCode = getContactListHashCode();
					if (hashCode != contactListHashCode) {
		    			contactListHashCode = hashCode;
		    	        // Listeners receive the live map, not a copy.
		    	        for (IMSharpContactsChangedListener listener : listeners) {
		    				listener.contactsChanged(contacts);
		    			}  
		    		}
				} catch (Exception e) {
					Log.e("contactsChangedSchTask", "Exception: " + e.getMessage(), e);
				}
	    		catch (Error er) {
					Log.e("contactsChangedSchTask", "Error: " + er.getMessage(), er);
				}
    	    }
    	  }, 0, 20, TimeUnit.SECONDS);
    }

    /**
     * Returns contacts list's hashcode
     * @return
     */
    private int getContactListHashCode() {
    	// Folds each contact's getCustomHashCode into a 31-based running hash, null values
    	// counting as 0; for two contacts with custom hashes 5 and 7 met in that order, result
    	// goes 1, 31*1+5=36, 31*36+7=1123, and int overflow simply wraps. The result depends on
    	// map iteration order as well as on contents.
    	final int prime = 31;
        int result = 1;
        for (String basicID : contacts.keySet()) {
        	// Fetched again by key, so an entry removed by another thread after keySet was read
        	// comes back null and counts as 0.
        	IMSharpContact value = contacts.get(basicID);
            result = prime * result + ((value == null) ? 0 : value.getCustomHashCode());
        }
        return result;
    }
    /**
     * Sets connection and connection related properties
     *
     * @param inConnection
     */
    public void setConnection(final AbstractXMPPConnection inConnection) {
        // The Roster instance belongs to the given connection, so this manager follows whatever
        // connection was passed last.
        roster = Roster.getInstanceFor(inConnection);
        this.connection = inConnection;
        // addSubscribeListener reads the connection field, so the assignment above must come
        // first.
        addSubscribeListener();
        // accept_all makes the roster approve every incoming subscription request automatically;
        // the stanza listener then subscribes back.
        roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        // Only registers for roster loading; contacts are filled once the roster has loaded.
        addContactUpdater();
    }

    /**
     * Sets conversation manager
     * @param inConversations
     */
    public void setConversation(MSharpConversationsManager inConversations) {
    	mSharpConversationsManager = inConversations;
    }

    /**
     * Inserts new contact in contact list
     *
     * @param userName
     */
    public void addContact(String userName)
            throws SmackException.NotLoggedInException,
            SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException,
            XmppStringprepException, InterruptedException {
        // With no entry yet, a new roster item is created with no nickname and no groups.
        RosterEntry entry = roster.getEntry(JidCreate.bareFrom(userName));
        if (entry == null) {
            roster.createEntry(JidCreate.bareFrom(userName), null, null);
        } else {
            // An existing entry whose subscription is not mutual gets an explicit subscribe
            // request, so calls for a contact already at both send nothing.
            if (entry.getType() != RosterPacket.ItemType.both) {
                Presence subscribe = new Presence(Presence.Type.subscribe);
                subscribe.setTo(JidCreate.from(userName));
                connection.sendStanza(subscribe);
            }
        }
    }

    /**
     * Removes a selected contact from contact list
     *
     * @param userName
     */
    public void removeContact(String userName)
            throws SmackException.NotLoggedInException, SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException, XmppStringprepException, InterruptedException {
        RosterEntry entry = roster.getEntry(JidCreate.entityBareFrom(userName));
        // Unknown user names are ignored rather than raising an error.
        if (entry != null) {
            roster.removeEntry(entry);
        }
    }

    /**
     * Creates subscribe listener
     */
    private void addSubscribeListener() {
        // Answers each subscribe presence the filter passes by adding the sender as a contact.
        connection.addAsyncStanzaListener(new StanzaListener() {
                                              @Override
                                              public void processStanza(Stanza inStanza)
                                                      throws SmackException.NotConnectedException,
                                                      InterruptedException, SmackException.NotLoggedInException {
                                                  try {
                                                      // Most failures are only logged, but
                                                      // NotConnectedException is not caught and propagates
                                                      // out of processStanza.
                                                      addContact(inStanza.getFrom().toString());
                                                  } catch (SmackException.NoResponseException e) {
                                                      Log.i("MCM.addAsyncStanza",
                                                              e.getMessage());
                                                  } catch (XMPPException.XMPPErrorException e) {
                                                      Log.i("MCM.addAsyncStanza",
                                                              e.getMessage());
                                                  } catch (SmackException.NotLoggedInException e) {
                                                      Log.i("MCM.addAsyncStanza",
                                                              e.getMessage());
                                                  } catch (XmppStringprepException e) {
                                                      Log.i("MCM.addAsyncStanza",
                                                              e.getMessage());
                                                  } catch (InterruptedException e) {
                                                      Log.i("MCM.addAsyncStanza",
                                                              e.getMessage());
                                                  }
                                              }
                                          },
                new StanzaFilter() {
                    @Override
                    public boolean accept(Stanza inStanza) {
                        return inStanza instanceof Presence
                                && ((Presence) inStanza).getType() == Presence.Type.subscribe;
                    }
                }
        );
    }

    /**
     * Runs when the roster finishes loading: fills the map from a snapshot and attaches the
     * RosterListener that keeps it current.
     */
    RosterLoadedListener rosterLoadedListenr = new RosterLoadedListener() {
        @Override
        public void onRosterLoaded(Roster roster) {
            RosterEntries rosterEntriesListener = new RosterEntries() {
                @Override
                public void rosterEntries(Collection<RosterEntry> entries) {
                    Log.i("MCM.rosterEntires", "START TIME: " + System.currentTimeMillis() + ", Thread id: " + Thread.currentThread().getId());
                    for (RosterEntry entry : entries) {

                        // New users get a contact built from the entry; known ones only take the
                        // entry's current name, keeping the existing object and whatever state it
                        // holds.
                        if (!contacts.containsKey(entry.getUser())) {

                            MSharpContact mSharpContact =
                                    createContactFromRosterEntry(entry);

                            contacts.put(entry.getUser(), mSharpContact);
                        } else {
                            IMSharpContact contact = contacts.get(entry.getUser());
                            contact.setName(entry.getName());
                        }

                        // A presence failure for one entry is logged and the loop carries on with
                        // the next.
                        try {
                            updateContactPresence(entry, contacts.get(entry.getUser()));
                        } catch (Exception ex) {
                            Log.e("MCM.rosterEntires", ex.getMessage());
                        }
                    }

                    // After all entries are processed, each listener gets contactsChanged and then
                    // contactsListInitialized, in that order.
                    for (IMSharpContactsChangedListener listener : listeners) {
                        listener.contactsChanged(contacts);
                        listener.contactsListInitialized();
                    }
                    // Set only after the initial snapshot and its notifications.
                    rosterLoaded = true;
                    Log.i("MCM.rosterEntires", "END TIME: " + System.currentTimeMillis() + ", Thread id: " + Thread.currentThread().getId());
                }
            };

            // Taking the entries and registering the listener in one call means no roster change
            // between snapshot and registration is lost.
            roster.getEntriesAndAddListener(createRosterListener(), rosterEntriesListener);
            // Removing itself keeps a later roster reload from adding a second RosterListener that
            // would handle every change twice.
            roster.removeRosterLoadedListener(this);
        }

        @Override
        public void onRosterLoadingFailed(Exception e) {
        }
    };


    /**
     * This method adds some actions that will be executed after contact list has been loaded.
     */
    private void addContactUpdater() {
        roster.addRosterLoadedListener(rosterLoadedListenr);
    }

    /**
     * Creates and returns new RosterListener that will be executed
     * on various actions related to roster
     *
     * @return RosterListener
     */
    private RosterListener createRosterListener() {
        // Callbacks reuse the add-or-rename then refresh-presence steps of the initial load; each
        // list change ends by notifying every listener, while presence changes notify none.
        return new RosterListener() {
            @Override
            public void entriesAdded(Collection<Jid> addresses) {

                for (final Jid jid : addresses) {
                    RosterEntry entry = null;
                    try {
                        entry = roster.getEntry(jid.asBareJid());
                    } catch (Exception ex) {
                        Log.e("entriesAdded", ex.toString(), ex);
                    }
                    // Same add-or-rename rule as the initial load, keyed by the entry's user.
                    if (!contacts.containsKey(entry.getUser())) {

                        MSharpContact mSharpContact =
                                createContactFromRosterEntry(entry);

                        contacts.put(entry.getUser(), mSharpContact);
                    } else {
                        IMSharpContact contact = contacts.get(entry.getUser());
                        contact.setName(entry.getName());
                    }
                    try {

                        updateContactPresence(entry, contacts.get(entry.getUser()));
                    } catch (Exception ex) {
                        Log.e("entriesAdded", ex.toString(), ex);
                    }
                }

                for (IMSharpContactsChangedListener listener : listeners) {
                    listener.contactsChanged(contacts);
                }
            }

            @Override
            public void entriesUpdated(Collection<Jid> addresses) {
                for (Jid jid : addresses) {
                    RosterEntry entry = roster.getEntry(jid.asBareJid());
                    // The entry's user string, the same key used when contacts are added.
                    String fullJid = entry.getUser();

                    if (contacts.containsKey(fullJid)) {
                        IMSharpContact contact = contacts.get(fullJid);
                        contact.setName(entry.getName());
                    } else {
                        MSharpContact mSharpContact =
                                createContactFromRosterEntry(entry);

                        contacts.put(fullJid, mSharpContact);
                    }

                    try {
                        updateContactPresence(entry, contacts.get(fullJid));
                    } catch (Exception ex) {
                        Log.e("entriesUpdated", ex.toString(), ex);
                    }
                }

                for (IMSharpContactsChangedListener listener : listeners) {
                    listener.contactsChanged(contacts);
                }
            }

            @Override
            public void entriesDeleted(Collection<Jid> addresses) {

                // Removes by the address string; addresses not in the map are skipped.
                for (Jid jid : addresses) {
                    String user = jid.toString();
                    if (contacts.containsKey(user)) {
                        contacts.remove(user);
                    }
                }
                for (IMSharpContactsChangedListener listener : listeners) {
                    listener.contactsChanged(contacts);
                }
            }

            @Override
            public void presenceChanged(Presence presence) {
                try {
                    // The sender address with its resource is stored as the full JID, so later
                    // lookups by that address match directly.
                    final String fullJid = presence.getFrom().toString();
                    // findContact also matches this address when it begins with a stored key
                    // followed by a slash.
                    IMSharpContact contact = findContact(fullJid);
                    if (contact != null) {
                        contact.setFullJID(fullJid);
                        if (presence.isAvailable()) {
                            contact.setPresenceMessage(presence.getStatus());
                            // The presence mode name, such as available or away, is mapped through
                            // PresenceStatus.fromString.
                            contact.setPresenceStatus(IMSharpContact.PresenceStatus.fromString(presence.getMode().name()));
                        } else {
                            // An unavailable presence sets the fixed Offline message and the
                            // offline status.
                            contact.setPresenceMessage(DEFAULT_MESSAGE);
                            contact.setPresenceStatus(IMSharpContact.PresenceStatus.offline);
                        }
                    }
                } catch (Exception ex) {
                    Log.e("presenceChanged", ex.toString(), ex);
                }
            }
        };
    }

    /**
     * Creates contact from received RosterEntry object
     *
     * @param inEntry
     * @return MSharpContact created contact
     */
    private MSharpContact createContactFromRosterEntry(RosterEntry inEntry) {
        MSharpContact mSharpContact = null;
        // The contact is bound to the conversation manager set at this moment, so setConversation
        // must be called before the roster loads for contacts to receive it.
        mSharpContact = new MSharpContact(mSharpConversationsManager);
        mSharpContact.setName(inEntry.getName());
        mSharpContact.setUserName(inEntry.getUser()); // XMPP UserName
        return mSharpContact;
    }

    /**
     * Search contact from contact list by received JID id
     *
     * @param inParticipant
     * @return IMSharpContact found contact, or null if there is no matching contact
     */
    public IMSharpContact findContact(String inParticipant) {
        // Returns the first contact whose user name or full JID equals the argument, or whose key
        // followed by a slash prefixes it; for key alice@host, alice@host/phone matches by that
        // prefix rule. Returns null when nothing matches.
        for (String basicIDKey : contacts.keySet()) {
            IMSharpContact contact = contacts.get(basicIDKey);
            if (inParticipant.equals(contact.getUserName()) ||
                    inParticipant.equals(contact.getFullJID()) ||
                    inParticipant.startsWith(basicIDKey + "/"))
                return contact;
        }
        return null;
    }

    /**
     * Search contact from contact list multi user chat participant list by JID id
     *
     * @param inParticipantJID
     * @return IMSharpContact found contact, or null if there is no matching contact
     */
    public IMSharpContact findMultiContact(String inParticipantJID) {
        for (String basicIDKey : contacts.keySet()) {
            IMSharpContact contact = contacts.get(basicIDKey);
            // Substring matching: the first contact in iteration order whose user name or short
            // user name appears anywhere in the participant JID is returned.
            if (inParticipantJID.contains(contact.getUserName()) ||
                    inParticipantJID.contains(contact.getShortUserName())) {
                // Full JID is filled only when unset, so an address already learned from presence
                // is kept.
                if (contact.getFullJID() == null) {
                    contact.setFullJID(inParticipantJID);
                }
                return contact;
            }
        }
        return null;
    }

    /**
     * Adds new listener which listens changes in contact list
     *
     * @param listener
     */
    public void addContactsChangedListener(IMSharpContactsChangedListener listener) {
        // Duplicates are skipped, so each listener is notified once per event.
        boolean listenerDoesNotExist = !listeners.contains(listener);
        if (listenerDoesNotExist) {
            listeners.add(listener);
        }
    }

    /**
     * Removes listener from listeners
     *
     * @param listener
     */
    public void removeContactsChangedListener(IMSharpContactsChangedListener listener) {
        // CopyOnWriteArrayList iterators work on a snapshot, so removing during a notification
        // loop does not disturb that loop.
        listeners.remove(listener);
    }

    /**
     * Updates contact properties according to contact
     * related RosterEntry object
     *
     * @param entry
     * @param contact
     */
    public void updateContactPresence(RosterEntry entry, IMSharpContact contact)
            throws XmppStringprepException {
        // PROCESS PRESENCE

        if (contact != null) {
            // Status starts offline and changes only when the roster reports an available
            // presence.
            IMSharpContact.PresenceStatus status = IMSharpContact.PresenceStatus.offline;
            BareJid entryJID = JidCreate.bareFrom(entry.getUser());
            Presence entryPresence = roster.getPresence(entryJID);
            if (entryPresence.isAvailable()) {
                status = IMSharpContact.PresenceStatus.fromString(entryPresence.getMode().name());
                // The available presence's sender carries the resource, which becomes the
                // contact's full JID.
                contact.setFullJID(entryPresence.getFrom().toString());
            }
            contact.setPresenceStatus(status);

            // The status text is copied in both cases, so an unavailable presence also overwrites
            // the message with whatever its status holds.
            contact.setPresenceMessage(entryPresence.getStatus());
        }
    }

    /**
     * Returns contacts HashMap
     *
     * @return ConcurrentHashMap<String, IMSharpContact>
     */
    public ConcurrentHashMap<String, IMSharpContact> getContactsMap() {
        // Returns the live map, so changes by callers affect this manager and the scheduled hash
        // check.
        return contacts;
    }

    /**
     * Adds contact to contacts collection
     *
     * @param inKey
     * @param inMSharpContact
     */
    public void addContactToContactList(String inKey,
                                        IMSharpContact inMSharpContact) {
        // Replaces any contact already stored under the key; the next scheduled check reports it
        // to listeners if it alters the hash.
        contacts.put(inKey, inMSharpContact);
    }

    /**
     * Gives the first contact of the removed conversation a new single conversation,
     * so that the contact no longer remains in the removed conversation.
     *
     * @param inConversation
     */
    public void removeConversation(IMSharpConversation inConversation) {
        // Empty conversations are ignored; otherwise only the first contact is looked up, by user
        // name, and given a new single conversation.
        if (!inConversation.getContacts().isEmpty()) {
            IMSharpContact contact = contacts
                    .get(inConversation.getContacts().get(0).getUserName());
            if (contact != null) {
                // MSharpSingleConversation takes an MSharpContact, so the stored contact must be
                // of that class.
                IMSharpConversation conversation = new MSharpSingleConversation((MSharpContact) contact, mSharpConversationsManager);
                contact.setConversation(conversation);
            }
        }
    }

}
