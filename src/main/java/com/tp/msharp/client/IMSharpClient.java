/*
 * Declares the client facade the app talks to: changing the contact list, login and registration,
 * connection control, group (multi-user) operations, and add/remove pairs for listeners on
 * contacts, conversations, system messages, request status and received files. Results of contact,
 * password, login and registration calls go to the listener passed with each call. The two Smack
 * ping managers are exposed directly, so keep-alive pinging is configured on those objects rather
 * than through this interface. Group methods declare throws Exception, so every caller has to
 * handle their failures.
 */
package com.tp.msharp.client;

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
import com.tp.msharp.client.utils.IMSharpChangePasswordListener;
import com.tp.msharp.client.utils.IMSharpConnectionDetails;
import com.tp.msharp.client.utils.IMSharpConnectionListener;
import com.tp.msharp.client.utils.IMSharpContactAddedListener;
import com.tp.msharp.client.utils.IMSharpLoginDetails;
import com.tp.msharp.client.utils.IMSharpRegistrationDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.android.ServerPingWithAlarmManager;

public interface IMSharpClient {
    /**
     * Takes several user names in one call and reports through one IMSharpContactAddedListener;
     * removeContact reuses the same listener type for a single name.
     */
    public void addContact(final List<String> userNames, IMSharpContactAddedListener listener);

    public void removeContact(final String userName, IMSharpContactAddedListener listener);

    public void changePassword(final String newPassword, IMSharpChangePasswordListener listener);

    /**
     * Credentials and server connection settings travel as separate objects, and the boolean
     * decides whether privacy lists are synchronized as part of this login.
     */
    public void loginUser(IMSharpLoginDetails loginDetails, IMSharpConnectionDetails connectionDetailsNew, IMSharpConnectionListener listener, boolean synchronizePrivacyLists);

    public void addContactsChangedListener(IMSharpContactsChangedListener aContactListener);

    public void removeContactsChangedListener(IMSharpContactsChangedListener aContactListener);

    public void addConversationsChangedListener(IMSharpConversationsChangedListener aContactListener);

    public void removeConversationsChangedListener(IMSharpConversationsChangedListener aContactListener);

    /**
     * System-message listeners are given a namespace when added, and removal takes the namespace
     * as well as the listener.
     */
    public void addSystemMessageReceivedListener(IMSharpSystemMessageListener aListener, String aNamespace);

    public void removeSystemMessageReceivedListener(IMSharpSystemMessageListener aListener, String aNamespace);

    public void addRequestMessageStatusReceivedListener(IMSharpRequestMessageStatusReceivedListener aListener);

    public void removeRequestMessageStatusReceivedListener(IMSharpRequestMessageStatusReceivedListener aListener);

    public void addFileReceivedListener(IMSharpFileReceivedListener aListener);

    public void removeFileReceivedListener(IMSharpFileReceivedListener aListener);

    /**
     * Returns the IMSharpContact that matches the specified user name, null otherwise.
     *
     * @param aUserName The user name of the IMSharpContact.
     * @return A IMSharpContact object that matches the user name or null if there no match.
     */
    public IMSharpContact getContact(String aUserName);

    /**
     * Contacts come back as a map keyed by String; getContact looks up one contact by user name
     * and yields null when there is none.
     */
    public Map<String, IMSharpContact> getContacts();

    /**
     * Returns the user name the aClient is using to connect to the network.
     *
     * @return The user name without any resource.
     */
    public String getUserName();

    public boolean isLoginUserProcessIsStarted();

    public IMSharpConversationsList getConversations();

    public void disconnect();

    public void forceReconnection();

    public boolean isReconnectingInProgress();

    public void forceReconnectionSynchronized(boolean onlyConnect);

    /**
     * Associates a class with an XML namespace and element name; outgoing system messages are sent
     * as IMSharpSystemMessage objects through sendSystemMessage.
     */
    public void registerSystemMessage(Class<?> aClass, String aNamespace, String aElement);

    public void sendSystemMessage(IMSharpSystemMessage aSystemMessage);

    /**
     * Hands out Smack's ServerPingWithAlarmManager, which schedules server pings through the
     * Android AlarmManager.
     */
    public ServerPingWithAlarmManager getServerPingWithAlarmManager();

    public PingManager getPingManager();

    public void leaveGroup(String aGroupName, boolean notify) throws Exception;

    public void createGroup(String aGroupName, ArrayList<IMSharpContact> contactList) throws Exception;

    public void addContactsToGroup(String aGroupName, List<IMSharpContact> aContact) throws Exception;

    /**
     * Besides the group name and members, joining takes a conversations listener and a long time
     * span.
     */
    public void joinGroup(String aGroupName, List<IMSharpContact> contactList, IMSharpConversationsChangedListener listener, long timeSpan) throws Exception;

    public void removeConversation(IMSharpConversation aConversation);

    public void startReceivingMessages();

    public boolean isConnected();

    public boolean isUserConnected();

    public void registerUser(IMSharpRegistrationDetails details, IMSharpConnectionDetails connectionDetails, IMSharpConnectionListener listener);

    /**
     * @param notifier the notifier to set
     */
    public void setMessageStatusNotifier(IMSharpMessageStatusNotifier notifier);
}
