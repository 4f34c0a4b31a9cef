package com.tp.msharp.client.contact;

import java.util.Locale;

/**
 * Represents an Contact model object.
 */
public interface IMSharpContact {
    /**
     * Constant names are lower case so that fromString can map lower-cased status text onto them.
     */
    public enum PresenceStatus {
        offline,
        chat,
        available,
        away,
        xa,
        dnd;

        /**
         * Lower-cases with Locale.US, so "DND" becomes dnd in every locale. An unknown name throws
         * IllegalArgumentException and null throws NullPointerException.
         */
        public static PresenceStatus fromString(String aStatus) {
            return PresenceStatus.valueOf(aStatus.toLowerCase(Locale.US));
        }
    }

    public String getUserName();

    /**
     * Returns the username of the contact till @. That is, if the contact's JId is name1@resource1,
     * this method will return name1
     *
     * @return the user name up to the first @
     */
    public String getShortUserName();

    public void setUserName(String aUserName);

    public String getName();

    public void setName(String aName);

    public String getPresenceMessage();

    public void setPresenceMessage(String aPresenceMessage);

    public PresenceStatus getPresenceStatus();

    public void setPresenceStatus(PresenceStatus aPresenceStatus);

    public IMSharpConversation getConversation();

    public void setConversation(IMSharpConversation aConversation);

    public String getFullJID();

    public void setFullJID(String aFullJID);

    public int getId();

    public void setId(int aId);

    /**
     * Combines several fields, so it changes whenever one of them changes.
     */
    int getCustomHashCode();
}
