/*
 * Holds the app's process-wide session state in static fields, so any activity or service can read
 * what another stored without passing it around. This covers the messaging and VoIP clients, the
 * database manager, the current user and settings, selected chat items, contact lists, shared-file
 * data and payment-card details. Most members are plain getters and setters with no checks, so a
 * getter returns null or the field default until a caller sets it, and these values are lost when
 * the process dies. setRegistered passes each change to the registered listeners, and two short
 * contact lists are capped at three. Only the opening-chat flag is persisted, through
 * SharedPreferences.
 */
package rs.tp.msharpchat.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.tp.msharp.client.IMSharpClient;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.model.ApplicationSetting;
import rs.tp.msharpchat.model.Contact;
import rs.tp.msharpchat.model.Conversation;
import rs.tp.msharpchat.model.CountryPhoneCode;
import rs.tp.msharpchat.model.OwnerEntry;
import rs.tp.msharpchat.model.User;
import rs.tp.msharpchat.pjsip.PjsipManager;
import rs.tp.msharpchat.util.listener.IVoipRegistrationChangedListener;
import rs.tp.msharpchat.voip.IMSharpVoipClient;

/**
 * As a MultiDexApplication subclass this is the Application object, yet all its state is static
 * and reachable without an instance.
 */
public class SessionData extends MultiDexApplication
{
    private static IMSharpClient client;
    private static List<CountryPhoneCode> countryPhoneCodeList;

    /**
     * Change this only through setRegistered, so that listeners are told about the new value.
     */
    private static boolean registered;
    private static IMSharpVoipClient voipClient;
    private static Ringtone ringtone;

    private static Conversation selectedConversation;
    private static Contact selectedContact;
    private static Contact activeChatContact;
    private static OwnerEntry owner;
    private static DatabaseManager databaseManager;
    private static User user;
    private static ApplicationSetting applicationSetting;

    /**
     * Starts as an empty list rather than null, so callers can iterate before any setter runs; the
     * setters replace the reference, not the contents.
     */
    private static List<Contact> dbContactList = new ArrayList<>();
    private static List<Contact> phoneBookContactList = new ArrayList<>();

    private static boolean isChatRunning = false;  //da li je ChatActivity prikazan korisniku

    /**
     * Zero until the chat screen sets it.
     */
    private static int selectedConversationIdInChatActivity = 0;
    private static boolean forwarded = false;

    private static boolean isSingleChat = false;
    private static Intent sharedClipDataIntent = null;

    private static Conversation notificationReceivedConversation;
    private static Contact notificationReceivedConversationContact;

    /**
     * Most recent contact first, at most three entries, maintained only by
     * addToRecentlyUsedContacts.
     */
    private static LinkedList<Contact> recentlyUsedContacts = new LinkedList<>();
    private static List<Contact> frequentlyUsedContacts = new ArrayList<>();

    /**
     * Listeners called by setRegistered; each one is held once.
     */
    private static List<IVoipRegistrationChangedListener> voipRegistrationChangedListeners = new ArrayList<>();
    private static PjsipManager pjsipManager;

    private static ParcelFileDescriptor parcelableFD;
    private static String sharedFilename;

    /**
     * Null until setPiEncKey is called.
     */
    private static String piEncKey = null;

    private static String selectedPaymentCardName, paymentCardNoBackendPart, paymentCardExpDateBackendPart;

    private static boolean isPaymentCard3dAuthenticated;



    public static boolean isIsPaymentCard3dAuthenticated() {
        return isPaymentCard3dAuthenticated;
    }

    public static void setIsPaymentCard3dAuthenticated(boolean isPaymentCard3dAuthenticated) {
        SessionData.isPaymentCard3dAuthenticated = isPaymentCard3dAuthenticated;
    }

    public static String getSelectedPaymentCardName() {
        return selectedPaymentCardName;
    }

    public static String getPaymentCardNoBackendPart() {
        return paymentCardNoBackendPart;
    }

    public static void setPaymentCardNoBackendPart(String paymentCardNoBackendPart) {
        SessionData.paymentCardNoBackendPart = paymentCardNoBackendPart;
    }

    public static String getPaymentCardExpDateBackendPart() {
        return paymentCardExpDateBackendPart;
    }

    public static void setPaymentCardExpDateBackendPart(String paymentCardExpDateBackendPart) {
        SessionData.paymentCardExpDateBackendPart = paymentCardExpDateBackendPart;
    }

    public static void setSelectedPaymentCardName(String selectedPaymentCardName) {
        SessionData.selectedPaymentCardName = selectedPaymentCardName;
    }



    public static Contact getSelectedContact()
    {
        return selectedContact;
    }

    public static void setSelectedContact(Contact inSelectedContact)
    {
        selectedContact = inSelectedContact;
    }

    public static Conversation getSelectedConversation()
    {
        return selectedConversation;
    }

    public static void setSelectedConversation(Conversation inConversation)
    {
        selectedConversation = inConversation;
    }

    public static Contact getActiveChatContact()
    {
        return activeChatContact;
    }

    public static void setActiveChatContact(Contact inSelectedContact)
    {
        activeChatContact = inSelectedContact;
    }

    public static OwnerEntry getOwner()
    {
        return owner;
    }

    public static void setOwner(OwnerEntry inOwner)
    {
        owner = inOwner;
    }

    public static void setMSharpClient(IMSharpClient inClient)
    {
        client = inClient;
    }

    public static IMSharpClient getClient()
    {
        return client;
    }

    public static void setCountryPhoneCodeList(List<CountryPhoneCode> inCountryPhoneCodes)
    {
        countryPhoneCodeList = inCountryPhoneCodes;
    }

    public static List<CountryPhoneCode> getCountryPhoneCodeList()
    {
        return countryPhoneCodeList;
    }

    public static void setDatabaseManager(DatabaseManager inDatabaseManager)
    {
        databaseManager = inDatabaseManager;
    }

    public static DatabaseManager getDatabaseManager()
    {
        return databaseManager;
    }

    public static void setUser(User inUser) {
        user = inUser;
    }

    public static User getUser_2() {
        return user;
    }

    public static ApplicationSetting getApplicationSetting()
    {
        return applicationSetting;
    }

    public static void setApplicationSetting(ApplicationSetting inApplicationSetting)
    {
        applicationSetting = inApplicationSetting;
    }

    /**
     * Returns the live list, so any change a caller makes is seen by every other reader of the
     * session.
     */
    public static List<Contact> getDbContactList()
    {
        return dbContactList;
    }

    public static void setDbContactList(List<Contact> inDbContactList)
    {
        dbContactList = inDbContactList;
    }

    public static List<Contact> getPhoneBookContactList()
    {
        return phoneBookContactList;
    }

    public static void setPhoneBookContactList(List<Contact> inPhoneBookContactList)
    {
        phoneBookContactList = inPhoneBookContactList;
    }

    public static boolean isChatRunning()
    {
        return isChatRunning;
    }

    public static void setChatRunning(boolean inIsChatRunning)
    {
        isChatRunning = inIsChatRunning;
    }

    public static int getSelectedConversationIdInChatActivity()
    {
        return selectedConversationIdInChatActivity;
    }

    public static void setSelectedConversationIdInChatActivity(int inConversationId)
    {
        selectedConversationIdInChatActivity = inConversationId;
    }

    public static IMSharpVoipClient getVoipClient()
    {
        return voipClient;
    }

    public static void setVoipClient(IMSharpVoipClient inClient)
    {
        voipClient = inClient;
    }

    /**
     * Stays false until setRegistered is first called.
     */
    public static boolean getRegistered() {
        return registered;
    }

    /**
     * Stores the new state first, then calls every listener on the caller's thread in the order
     * they were added, even when the value did not change. A listener must not add or remove
     * listeners inside its callback, because the for-each loop over the ArrayList would then throw
     * ConcurrentModificationException.
     */
    public static void setRegistered(boolean inRegistered) {
        registered = inRegistered;

        for(IVoipRegistrationChangedListener l : voipRegistrationChangedListeners) {
            l.voipRegistrationChanged(inRegistered);
        }
    }

    public static boolean getForwarded() {
        return forwarded;
    }

    public static void setForwarded(boolean inForwarded) {
        forwarded = inForwarded;
    }

    public static boolean getSingleChat() {return isSingleChat;}

    public static void setSingleChat(boolean inIsSingleChat) { isSingleChat = inIsSingleChat; }

    public static Intent getSharedClipDataIntent() {
        return sharedClipDataIntent;
    }

    public static void setSharedClipDataIntent(Intent inSharedClipDataIntent) {
        sharedClipDataIntent = inSharedClipDataIntent;
    }

    /**
     * Returns the live LinkedList, most recent contact first.
     */
    public static List<Contact> getRecentlyUsedContacts() {
        return recentlyUsedContacts;
    }

    /**
     * Keeps a most-recently-used list of up to three contacts, matched with Contact.equals.
     * Example: starting from [A, B, C], adding D drops C and gives [D, A, B]. Adding B instead
     * moves it from the middle and gives [B, A, C], so no contact appears twice.
     */
    public static void addToRecentlyUsedContacts(Contact contact){
        //ukoliko je mali broj kontakata u listi (treba ih biti n=3)
        if(!recentlyUsedContacts.contains(contact)) {
            // Only a new contact can push the size past three, so the last entry is dropped before
            // the insert.
            if (recentlyUsedContacts.size() >= 3) {
                recentlyUsedContacts.removeLast();
            }
        } else {
            //ukoliko kontakt vec postoji u listi i zelimo da se stavi na prvo mesto, treba ga prvo obrisati
            recentlyUsedContacts.remove(contact);
        }
        // Both branches end here, so the contact always lands at the head.
        recentlyUsedContacts.addFirst(contact);
    }

    public static List<Contact> getFrequentlyUsedContacts() {
        return frequentlyUsedContacts;
    }

    // cuva najvise prva tri kontakta iz prosledjene liste
    public static void setFrequentlyUsedContacts(List<Contact> contactList) {
        // Clears the existing list in place instead of replacing it, so a reference taken earlier
        // from getFrequentlyUsedContacts sees the new contents. contactList must not be null.
        // Example: a five-element list yields its first three entries, and a two-element list
        // yields both.
        frequentlyUsedContacts.clear();
        for (int i = 0; i < Math.min(contactList.size(), 3); i++) {
            frequentlyUsedContacts.add(contactList.get(i));
        }
    }

    /**
     * A listener that is already present is ignored, so it is never notified twice for one change.
     */
    public static void addVoipRegistrationChangedListener(IVoipRegistrationChangedListener l) {
        if(!voipRegistrationChangedListeners.contains(l)) {
            voipRegistrationChangedListeners.add(l);
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public static void removeVoipRegistrationChangedListener(IVoipRegistrationChangedListener l){
        if(voipRegistrationChangedListeners.contains(l))
        {
            voipRegistrationChangedListeners.remove(l);
        }
    }

    public static void setPjsipManager(PjsipManager manager) {
        pjsipManager = manager;
    }

    public static PjsipManager getPjsipManager() {
        return pjsipManager;
    }

    /**
     * Only keeps the reference; opening and closing the descriptor stay with the callers.
     */
    public static void setParcelableFD(ParcelFileDescriptor inParcelableFD) {
        parcelableFD = inParcelableFD;
    }

    public static ParcelFileDescriptor getParcelableFD() {
        return parcelableFD;
    }

    public static void setSharedFilename(String inSharedFilename) {
        sharedFilename = inSharedFilename;
    }

    public static String getSharedFilename() {
        return sharedFilename;
    }

    public static String getPiEncKey() {
        return piEncKey;
    }

    public static void setPiEncKey(String piEncKey) {
        SessionData.piEncKey = piEncKey;
    }

    /**
     * Persists the flag in private SharedPreferences instead of a static field, so it survives a
     * process restart. commit writes synchronously, so a getIsOpeningChat call that follows
     * already sees the value.
     */
    public static void setIsOpeningChat(Context inContext, boolean inOpeningChat) {
        Log.i("SD.setIsOpeningChat", String.valueOf(inOpeningChat));

        SharedPreferences sharedPrefs = inContext.getSharedPreferences("mSharpChatSharedPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        editor.putBoolean("openingChatAction", inOpeningChat).commit();
    }

    /**
     * Reads the same file and key that setIsOpeningChat writes, and returns false if the key was
     * never written.
     */
    public static boolean getIsOpeningChat(Context inContext) {
        SharedPreferences sharedPrefs = inContext.getSharedPreferences("mSharpChatSharedPrefs", Context.MODE_PRIVATE);
        boolean openingChat = sharedPrefs.getBoolean("openingChatAction", false);

        Log.i("SD.getIsOpeningChat", String.valueOf(openingChat));

        return openingChat;
    }
}
