/*
 * Holds application settings: an id, whether message history is saved and how many messages are
 * shown. All three can be changed through setters.
 */
package rs.tp.msharpchat.model;

import java.io.Serializable;

public class ApplicationSetting implements Serializable
{

    private int id;
    private boolean saveMessageHistory;
    private int numberOfDisplayedMessages;

    /**
     * inSaveMessageHistory is an integer flag: 0 gives false, and any other value, such as 1 or
     * -1, gives true.
     */
    public ApplicationSetting(int inId, int inSaveMessageHistory, int inNumberOfDisplayedMessages)
    {
        this.id = inId;
        this.saveMessageHistory = inSaveMessageHistory != 0;
        this.numberOfDisplayedMessages = inNumberOfDisplayedMessages;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int inId)
    {
        id = inId;
    }

    public boolean getSaveMessageHistory()
    {
        return saveMessageHistory;
    }

    public void setSaveMessageHistory(boolean inSaveMessageHistory)
    {
        saveMessageHistory = inSaveMessageHistory;
    }

    public int getNumberOfDisplayedMessages()
    {
        return numberOfDisplayedMessages;
    }

    public void setNumberOfDisplayedMessages(int inNumberOfDisplayedMessages)
    {
        numberOfDisplayedMessages = inNumberOfDisplayedMessages;
    }
}
