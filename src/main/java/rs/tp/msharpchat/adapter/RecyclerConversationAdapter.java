package rs.tp.msharpchat.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.tp.msharp.client.message.IMSharpMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import rs.tp.msharpchat.ConversationsFragment;
import rs.tp.msharpchat.adapter.holder.ConversationItemViewHolder;
import rs.tp.msharpchat.model.CMSContentElement;
import rs.tp.msharpchat.model.Contact;
import rs.tp.msharpchat.model.Conversation;
import rs.tp.msharpchat.model.DataType;
import rs.tp.msharpchat.model.IConversationContentItem;
import rs.tp.msharpchat.model.ImportanceLevel;
import rs.tp.msharpchat.model.Message;
import rs.tp.msharpchat.util.BitmapHelper;
import rs.tp.msharpchat.util.CmsUtil;
import rs.tp.msharpchat.util.HtmlDetector;
import rs.tp.snapi.R;

/**
 * Adapter for one list that mixes conversations and content elements. The view type, taken from
 * each item's importance and data type, picks the row layout.
 */
public class RecyclerConversationAdapter extends RecyclerView.Adapter<ConversationItemViewHolder> {

	private List<IConversationContentItem> conversationElements;
	private ConversationsFragment          activity;
	private Bitmap groupPlaceholderBitmap;

	public RecyclerConversationAdapter(ConversationsFragment inActivity, List<IConversationContentItem> inConversationElements) {
		this.conversationElements = inConversationElements;
		this.activity = inActivity;
		// Decoded once here and shared by every group conversation row, so rebinding does not
		// decode it again.
		this.groupPlaceholderBitmap = BitmapFactory.decodeResource(inActivity.getResources(), R.drawable.ic_people_grey_back_36dp);
	}
	
	public ConversationItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		
		// Each view type code maps to a layout. CONTENT_ROW_SHORT, and any other code, falls
		// through to the short content layout. With a null root, the layout_ attributes on the
		// inflated root view are ignored.
		View inflatedView = (viewType == ROW_HEIGHT.CONVERSATION_ROW_TALL.getCode()) ? LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_listview_item_large, null) 
					: (viewType == ROW_HEIGHT.CONVERSATION_ROW_MEDIUM.getCode()) ? LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_listview_item_medium, null)
					: (viewType == ROW_HEIGHT.CONVERSATION_ROW_SHORT.getCode()) ? LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_listview_item, null)
					: (viewType == ROW_HEIGHT.CONTENT_ROW_TALL.getCode()) ? LayoutInflater.from(parent.getContext()).inflate(R.layout.content_listview_item_large, null)
					: LayoutInflater.from(parent.getContext()).inflate(R.layout.content_listview_item, null);
				
		return new ConversationItemViewHolder(inflatedView, activity);
	}
	
	public void onBindViewHolder(ConversationItemViewHolder inHolder, int incomingPosition) {
		
		// A position past the end of the list leaves the holder as it was, with nothing rebound.
		if (conversationElements.size() > incomingPosition) {
			IConversationContentItem inConversationElement = conversationElements.get(incomingPosition);
			
			// check for the type of incoming conversation element
			if (inConversationElement.getDataType() == DataType.CONVERSATION) {
				if (inConversationElement.isSingleConversation()) {
					// Single conversations queue the contact image for loading, with a
					// placeholder. Groups use the shared bitmap instead.
					BitmapHelper.addImageToQueue(inHolder.activity.getActivity(), inHolder.imageView, null, R.drawable.user_placeholder, null, null, DataType.CONVERSATION, inConversationElement.getImageUri());
				} else {
					inHolder.imageView.setImageBitmap(groupPlaceholderBitmap);
				}
				// The name is escaped before it is wrapped, so any markup in it shows as plain
				// text and only the bold tag is applied.
				String boldName = "<b>" + Html.escapeHtml(inConversationElement.getName()) + "</b>";
				inHolder.usernameTextView.setText(Html.fromHtml(boldName));
				displayMessagePreviews(inHolder, inConversationElement);
			} else {
				// otherwise it's a content element with its provider
				BitmapHelper.addImageToQueue(inHolder.activity.getActivity(), inHolder.contentImageView, inConversationElement.getImageLink(), R.drawable.no_image, null, null, DataType.CONTENT_ELEMENT, null);
				BitmapHelper.addImageToQueue(inHolder.activity.getActivity(), inHolder.imageView, inConversationElement.getProviderImageLink(), R.drawable.newspaper_24, null, null, DataType.PROVIDER, null);
				// An HTML name is rendered to text and then escaped, so only the bold tag stays
				// markup. A null name gives an empty bold line.
				String boldName = "<b>" + ((inConversationElement.getName()!=null) ? ((HtmlDetector.isHtml(inConversationElement.getName())) ? Html.escapeHtml(Html.fromHtml(HtmlDetector.replaceSpaces(inConversationElement.getName()))) : inConversationElement.getName()) : "") + "</b>";
				inHolder.usernameTextView.setText(Html.fromHtml(boldName));
				// For content items the preview is a String. For conversations the same getter
				// returns a List of Message.
				String shortPreview = ((inConversationElement.getContentShortPreview()!=null) ? ((HtmlDetector.isHtml(((String)inConversationElement.getContentShortPreview()))) ? Html.fromHtml(HtmlDetector.replaceSpaces(((String)inConversationElement.getContentShortPreview()))).toString() : ((String)inConversationElement.getContentShortPreview())) : "");
				inHolder.firstPreviewElement.setText(shortPreview);
				// The new-content badge can only show above API 19; on older versions it is always
				// hidden. The cast assumes every non-conversation item is a CMSContentElement.
				if (Build.VERSION.SDK_INT > 19) {
					CMSContentElement item = (CMSContentElement) conversationElements.get(incomingPosition);
					if (!item.isRead() && CmsUtil.isContentNew(item)) {
						inHolder.unreadMessages.setVisibility(View.VISIBLE);
					} else {
						inHolder.unreadMessages.setVisibility(View.GONE);
					}
				} else {
					inHolder.unreadMessages.setVisibility(View.GONE);
				}
			}
			// Set on every bind because holders are recycled.
			inHolder.wrapper.setGravity(Gravity.START);
			inHolder.item = inConversationElement;
		}
	}

	private void displayMessagePreviews(ConversationItemViewHolder inHolder, IConversationContentItem inConversationElement) {
		resetPreviews(inHolder);
		List<Message> previewMessages = (List<Message>) inConversationElement.getContentShortPreview();
		int numberOfMessages = 0;
		
		// Any other importance level leaves the count at 0, so no preview rows are filled.
		switch (inConversationElement.getImportanceLevel()) {
			case NOT_IMPORTANT:
				numberOfMessages = 2;
				break;
			case IMPORTANT:
				numberOfMessages = 3;
				break;
			case MOST_IMPORTANT:
				numberOfMessages = 4;
				break;
		}
		
		// walk the first preview messages backwards
		if (!previewMessages.isEmpty()) {
			int totalMessages = previewMessages.size();
			// The walk starts at min(size, count) and goes backwards. Example: 5 messages at
			// IMPORTANT (count 3) fill rows 1 to 3 with indices 2, 1 and 0.
			int startIndex = (totalMessages > numberOfMessages) ? numberOfMessages : totalMessages;
			ListIterator<Message> listIterator = previewMessages.listIterator(startIndex);
			for (int i = 0; listIterator.hasPrevious() && i < numberOfMessages; i++) {
				Message message = listIterator.previous();
				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer.append("<b>");
				// Your own messages use the app user label; the others use the resolved sender
				// name. Either way the name is escaped.
				stringBuffer.append(Html.escapeHtml((message.getMessageSource() == IMSharpMessage.MSharpMessageSource.MY_MESSAGE) ? activity.getResources().getString(R.string.app_user_string_representation) : getSenderName(inConversationElement, message)));
				stringBuffer.append("</b>");
				stringBuffer.append(":");
				stringBuffer.append(" ");
				
				stringBuffer.append("<i>");
				String messagePreview;
				switch (message.getMessageType()) {
					case FILE_MESSAGE:
						messagePreview = activity.getResources().getString(R.string.file_message_conversation_text);
						break;
					case TEXT_MESSAGE:
						messagePreview = message.getMessage();
						break;
					case CALL_MESSAGE:
						messagePreview = getCallMessageText(message.getCallMessageType());
						break;
		
					default:
						messagePreview = "";
						break;
				}
				// A null message body leaves the italic part empty.
				if (messagePreview != null)
					stringBuffer.append(Html.escapeHtml(messagePreview));
				stringBuffer.append("</i>");
				
				// There are only four preview rows, matching the largest count of 4.
				switch (i) {
					case 0:
						inHolder.firstPreviewElement.setText(Html.fromHtml(stringBuffer.toString()));
						break;
					case 1:
						inHolder.secondPreviewElement.setText(Html.fromHtml(stringBuffer.toString()));
						break;
					case 2:
						inHolder.thirdPreviewElement.setText(Html.fromHtml(stringBuffer.toString()));
						break;
					case 3:
						inHolder.forthPreviewElement.setText(Html.fromHtml(stringBuffer.toString()));
						break;
				}
			}
			
			// display unread messages circle
			Conversation calculatedConversationElement = (Conversation) inConversationElement;
			if (calculatedConversationElement.hasUnreadMessages()) {
				int unreadMessages = calculatedConversationElement.getNumberOfUnreadMessages();
				inHolder.unreadMessages.setText(String.valueOf(unreadMessages));
				inHolder.unreadMessages.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE, unlike GONE, keeps the badge's space in the layout.
				inHolder.unreadMessages.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * A recycled holder may still show text from a row with more previews, so all four rows are
	 * cleared first.
	 */
	private void resetPreviews(ConversationItemViewHolder inHolder) {
		inHolder.firstPreviewElement.setText("");
		inHolder.secondPreviewElement.setText("");
		inHolder.thirdPreviewElement.setText("");
		inHolder.forthPreviewElement.setText("");
	}

	/**
	 * Lookup order is the participant's display name, then the participant's clean short user
	 * name, then the message's own sender name. The result goes through getFormattedName.
	 */
	private String getSenderName(IConversationContentItem inConversationContentItem, Message inMessage) {
		String senderName = "";
		//get the display name from the Contact itself
		if (inConversationContentItem.getParticipants() != null) {
			for (Contact participant : inConversationContentItem.getParticipants()) {
				if (participant.getId() == inMessage.getContactId()) {
					if (participant.getDisplayName() != null) {
						senderName = participant.getDisplayName();
					} else {
						senderName = participant.getCleanShortUserName();
					}
					break;
				}
			}
		}
		// An empty name is treated the same as a participant that was not found.
		if (senderName.isEmpty()) {
			senderName = inMessage.getDisplaySenderName();
		}
		senderName = getFormattedName(senderName);
		
		return senderName;
	}
	
	private String getFormattedName(String senderName) {
		if (senderName == null) {
			senderName = "";
		}
		// Names over 20 chars are cut to 17 plus "...". A 25-char name becomes 20 chars; a name of
		// exactly 20 is left as is.
		if (senderName.length() > 20) {
			senderName = senderName.substring(0, 17);
			senderName += "...";
		}
		return senderName;
	}
	
	private String getCallMessageText(IMSharpMessage.MSharpCallMessageType inCallMessageType) {
		// Any other call type, including null, gives an empty preview.
		return (inCallMessageType == IMSharpMessage.MSharpCallMessageType.MISSED_CALL) ? activity.getResources().getString(R.string.missed_call_message_conversation_text) :
			(inCallMessageType == IMSharpMessage.MSharpCallMessageType.OUTGOING_CALL) ? activity.getResources().getString(R.string.outgoing_call_message_conversation_text) :
			(inCallMessageType == IMSharpMessage.MSharpCallMessageType.INCOMING_CALL) ? activity.getResources().getString(R.string.incoming_call_message_conversation_text) :
			(inCallMessageType == IMSharpMessage.MSharpCallMessageType.CANCELED_CALL) ? activity.getResources().getString(R.string.canceled_call_message_conversation_text) :
			(inCallMessageType == IMSharpMessage.MSharpCallMessageType.REJECTED_CALL) ? activity.getResources().getString(R.string.rejected_call_message_conversation_text) : "";
	}
	
	public int getItemCount() {
		return (conversationElements != null) ? conversationElements.size() : 0;
	}
	
	/**
	 * Positions out of range get the short conversation type. IMPORTANT items use the medium
	 * conversation layout whatever their data type.
	 */
	public int getItemViewType(int incomingPostion) {
		if (conversationElements==null || conversationElements.isEmpty() || conversationElements.size() <= incomingPostion) {
			return ROW_HEIGHT.CONVERSATION_ROW_SHORT.getCode();
		}
		
		IConversationContentItem currentItem = conversationElements.get(incomingPostion);
		if (currentItem.getImportanceLevel() == ImportanceLevel.MOST_IMPORTANT) {
			if (currentItem.getDataType() == DataType.CONVERSATION) {
				return ROW_HEIGHT.CONVERSATION_ROW_TALL.getCode();
			} else {
				return ROW_HEIGHT.CONTENT_ROW_TALL.getCode();
			}
		} else if (currentItem.getImportanceLevel() == ImportanceLevel.IMPORTANT) {
			return ROW_HEIGHT.CONVERSATION_ROW_MEDIUM.getCode();
		} else if (currentItem.getDataType() == DataType.CONVERSATION){
			return ROW_HEIGHT.CONVERSATION_ROW_SHORT.getCode();
		} else {
			return ROW_HEIGHT.CONTENT_ROW_SHORT.getCode();
		}
		
	}
	
	public long getItemId(int position) {
		// The id is the item's hashCode, so equal items get the same id.
		return conversationElements.get(position).hashCode();
	}
	
	/**
	 * The codes are used as view types. They must stay distinct and match the chain in
	 * onCreateViewHolder.
	 */
	public enum ROW_HEIGHT {
		CONVERSATION_ROW_TALL(0),
		CONVERSATION_ROW_MEDIUM(1),
		CONVERSATION_ROW_SHORT(2),
		CONTENT_ROW_TALL(3),
		CONTENT_ROW_SHORT(4);
		
		private int code;
		
		private ROW_HEIGHT(int inCode) {
			code = inCode;
		}
		
		public int getCode() {
			return code;
		}
	}

	/**
	 * With an active query the adapter holds a new filtered list. Otherwise it holds the caller's
	 * list itself.
	 */
	public void setConversationContentItems(List<IConversationContentItem> conversationContentItems, SearchView inSearchView) {
		if (isSearchQueryActive(inSearchView)) {
			List<IConversationContentItem> matchingConversationContentItems = new ArrayList<IConversationContentItem>();
			String query = inSearchView.getQuery().toString();
			for (IConversationContentItem item : conversationContentItems) {
				// The match is a case-insensitive substring test on the name, using the default
				// locale for upper-casing.
				if (item.getName().toUpperCase().contains(query.toUpperCase())) {
					matchingConversationContentItems.add(item);
				}
			}
			this.conversationElements = matchingConversationContentItems;
		} else {
			this.conversationElements = conversationContentItems;
		}
	}

	private boolean isSearchQueryActive(SearchView inSearchView) {
		// An empty query counts as inactive, so the full list is shown.
		return (inSearchView != null) && (inSearchView.getQuery() != null) && (!inSearchView.getQuery().toString().equals(""));
	}

}
