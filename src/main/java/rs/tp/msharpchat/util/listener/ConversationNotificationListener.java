/*
 * Keeps the local database in step with conversation changes from the client library and rebuilds
 * the unread-message notification. On a change, the stored conversation is found and new messages
 * are written to it, plus new members for a group chat; if none is found, a new conversation is
 * inserted. Unread counts for the listed conversations then build one notification. Both callbacks
 * are synchronized on this listener, so change and delete events run one at a time.
 */
package rs.tp.msharpchat.util.listener;

import com.tp.msharp.client.contact.IMSharpContact;
import com.tp.msharp.client.contact.IMSharpConversation;
import com.tp.msharp.client.contact.IMSharpConversationsChangedListener;
import com.tp.msharp.client.contact.IMSharpConversationsList;
import com.tp.msharp.client.message.IMSharpMessage;
import com.tp.msharp.client.message.MSharpMessageStatus;

import rs.tp.msharpchat.MainIntentService;
import rs.tp.msharpchat.helper.NotificationMessage;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.Contact;
import rs.tp.msharpchat.model.Conversation;
import rs.tp.msharpchat.model.Message;

/**
 * Class is a listener for sending notifications for incoming messages.
 */
public class ConversationNotificationListener implements IMSharpConversationsChangedListener {
	private MainIntentService service;

	public ConversationNotificationListener(MainIntentService inService) {
		this.service = inService;
	}

	@Override
	public synchronized void conversationsChanged(IMSharpConversationsList inConversations, IMSharpConversation
			inMSharpConversation) {

		Conversation conversation;
		// A positive id means the library conversation is already linked to a stored row.
		// Otherwise it is matched for the current user, by the contact's user name for a single
		// chat or by the conversation name for a group.
		if(inMSharpConversation.getId() > 0) {
			conversation = SessionData.getDatabaseManager().getConversationWithoutMessagesByConversationId(inMSharpConversation.getId());
		} else {
			if(inMSharpConversation.isSingleConversation())
				conversation = SessionData.getDatabaseManager().getSingleConversationByContactUserName(inMSharpConversation.getContacts().get(0).getUserName(),
						SessionData.getUser_2().getId());
			else
				conversation = SessionData.getDatabaseManager().getMultiConversationByConversationName(inMSharpConversation.getConversationName(),
						SessionData.getUser_2().getId());
		}

		if(conversation != null) {
			if(conversation.getActive()) {
				// Copying the database id back links the library conversation, so later events
				// take the id lookup.
				inMSharpConversation.setId(conversation.getId());
				addNewMessagesInDatabaseForExistingConversation(inMSharpConversation, conversation);
				if(!inMSharpConversation.isSingleConversation())
					addNewContactsInDatabaseForExistingConversation(inMSharpConversation, conversation);
			}
		} else {
			conversation = SessionData.getDatabaseManager().insertNewConversationWithMessages(inMSharpConversation,
					SessionData.getUser_2().getId());
		}
		boolean newMessage = checkForNewMessages(conversation);
		if(conversation.getActive()) {
			// The user counts as viewing this conversation only while the chat screen runs and
			// shows this same id.
			boolean isChatRunning = SessionData.isChatRunning() &&
					conversation.getId() == SessionData.getSelectedConversationIdInChatActivity();

			NotificationMessage conversationNotificationMessage = new NotificationMessage(service.getApplicationContext());
			// Collect conversations with unread messages for the notification
			for (IMSharpConversation item : inConversations) {
				// The conversation being viewed has its unread count reset instead of being added
				// to the notification.
				if (conversation.getId() == item.getId() && isChatRunning) {
					SessionData.getDatabaseManager().resetUnreadMessagesInConversation(conversation.getId());
					continue;
				}

				int numberOfUnreadMsg = SessionData.getDatabaseManager().getNumberOfUnreadMessages(item.getId());
				if (numberOfUnreadMsg > 0)
					conversationNotificationMessage.addConversation(new Conversation(item, numberOfUnreadMsg, true));
			}

			// The alert flag is set only when a RECEIVED message is present and the user is not
			// viewing this conversation; otherwise the notification is updated without alerting.
			boolean alert = newMessage && !isChatRunning;
			service.displayNotification(conversationNotificationMessage, alert, inMSharpConversation, false);
		}
	}

	private boolean checkForNewMessages(Conversation inConversation) {
		for(Message message: inConversation.getMessages()) {
			if(message.getMessageStatus() == MSharpMessageStatus.RECEIVED)
				return true;
		}
		return false;
	}

	@Override
	public synchronized void conversationDeleted(IMSharpConversationsList inConversations, IMSharpConversation inConversation) {
		NotificationMessage conversationNotificationMessage = new NotificationMessage(service.getApplicationContext());
		// Collect conversations with unread messages for the notification
		for (IMSharpConversation item : inConversations) {
			int numberOfUnreadMsg = SessionData.getDatabaseManager().getNumberOfUnreadMessages(item.getId());
			if (numberOfUnreadMsg > 0)
				conversationNotificationMessage.addConversation(new Conversation(item, numberOfUnreadMsg, true));
		}
		// Called with alert false and the last argument true, so the notification is rebuilt from
		// the listed conversations without alerting.
		service.displayNotification(conversationNotificationMessage, false, inConversation, true);
	}

	private void addNewMessagesInDatabaseForExistingConversation(IMSharpConversation inMSharpConversation, Conversation inConversation) {
		Message message;
		int messageConversationId = inConversation.getId();
		int senderId = 0;

		for (IMSharpMessage item : inMSharpConversation.getAllMessages()) {
			// A positive client id marks a message already stored, and DUPLICATE marks one that
			// failed to store earlier. Both are skipped, so reprocessing the same list adds
			// nothing twice.
			if (item.getClientId() > 0 || item.getMessageStatus() == MSharpMessageStatus.DUPLICATE) {
				continue;
			}

			// In a single chat the sender is the stored conversation's first contact. In a group
			// it is the message's sender; if that is null, the previous message's sender id is
			// kept, starting from 0.
			if (inMSharpConversation.isSingleConversation()) {
				Contact sender = inConversation.getContacts().get(0);
				senderId = sender.getId();
			} else {
				if (item.getSender() != null)
					senderId = item.getSender().getId();
			}

			// Own messages that are still sending are looked up by their server id instead of
			// being inserted again.
			if (item.getMessageSource() == IMSharpMessage.MSharpMessageSource.MY_MESSAGE && item.getMessageStatus() == MSharpMessageStatus.SENDING) {
				message = SessionData.getDatabaseManager().getMessageByOriginalId(item.getServerId());
			} else {
				message = SessionData.getDatabaseManager().insertNewMessage(messageConversationId, senderId, item, inMSharpConversation.isSingleConversation());
			}

			if (message != null) {
				// Set clientId of received message from libmsharp to be Id of added message to database.
				item.setClientId(message.getId());
				// Add new message to list of existing messages.
				inConversation.addMessageToMessageList(message);
			} else {
				// A null result marks the message DUPLICATE, so the check at the top of the loop
				// skips it on later events.
				item.setMessageStatus(MSharpMessageStatus.DUPLICATE);
			}
		}
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	private void addNewContactsInDatabaseForExistingConversation(IMSharpConversation inMSharpConversation, Conversation inConversation) {
		// Check contacts from IMSharpConversation
		for (IMSharpContact imcharpContact : inMSharpConversation.getContacts()) {
			boolean found = false;
			for (Contact contact : inConversation.getContacts()) {
				if (imcharpContact.getUserName().equals(contact.getUserName())) {
					found = true;
					break;
				}
			}

			// Contact from libMSharp wasn't in list
			if (!found) {
				// A new member is loaded by its library id; if no stored contact has that id, it
				// is not added.
				Contact newContact = SessionData.getDatabaseManager().getContactById(imcharpContact.getId());
				if (newContact != null) {
					SessionData.getDatabaseManager().insertNewConversationContact(inConversation.getId(), newContact.getId());
					newContact.setMSharpContact(imcharpContact);
					inConversation.addContact(newContact);
				}
			}
		}
	}
}
