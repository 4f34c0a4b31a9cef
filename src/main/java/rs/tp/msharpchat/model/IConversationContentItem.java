package rs.tp.msharpchat.model;

import android.net.Uri;

import java.util.Date;
import java.util.List;

/*
 * Interface used as an abstraction for type of data displayed in conversation items.
 */
public interface IConversationContentItem {
	
	public boolean isSingleConversation();
	
	/**
	 * Declared as Object so implementers can return different preview types; Conversation returns
	 * its message list.
	 */
	public Object getContentShortPreview();
	
	public String getName();
	
	public Uri getImageUri();
	
	public DataType getDataType();
	
	public ImportanceLevel getImportanceLevel();
	
	public Date getDate();
	
	public List<Contact> getParticipants();
	
	public String getContentProviderId();
	
	public String getImageLink();
	
	public String getProviderImageLink();
}
