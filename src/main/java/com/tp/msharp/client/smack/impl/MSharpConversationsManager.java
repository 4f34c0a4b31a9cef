/*
 * Connects the app's conversation model to an XMPP connection through Smack, covering one-to-one
 * chats, multi-user rooms, call notices and three ways of moving files. Outgoing messages go on
 * sendingQueue, and a SEND thread dispatches them; a message whose conversation has no chat yet is
 * parked in pendingConversations until the chat-created callback flushes it. Incoming stanzas,
 * server and contact acknowledgements, and the results of background file threads all become app
 * messages on receivingQueue. A RECV thread started by startReceivingMessages drains that queue
 * into handleNewMessage, which updates conversations and notifies listeners. Room invitations that
 * arrive before receiving starts are buffered and replayed then. setLoginDetails must come before
 * anything that builds our own JID, and setConnection must come before any sending or room work.
 */
package com.tp.msharp.client.smack.impl;

import android.util.Base64;
import android.util.Log;

import com.tp.msharp.client.contact.IMSharpContact;
import com.tp.msharp.client.contact.IMSharpConversation;
import com.tp.msharp.client.contact.IMSharpConversationsChangedListener;
import com.tp.msharp.client.contact.IMSharpConversationsList;
import com.tp.msharp.client.contact.IMSharpMessageStatusNotifier;
import com.tp.msharp.client.contact.impl.MSharpContact;
import com.tp.msharp.client.contact.impl.MSharpConversation;
import com.tp.msharp.client.contact.impl.MSharpConversationsList;
import com.tp.msharp.client.contact.impl.MSharpMultiConversation;
import com.tp.msharp.client.group.IMSharpGroupMember;
import com.tp.msharp.client.group.impl.MSharpGroupMember;
import com.tp.msharp.client.message.IMSharpCallMessage;
import com.tp.msharp.client.message.IMSharpFileMessage;
import com.tp.msharp.client.message.IMSharpFileReceivedListener;
import com.tp.msharp.client.message.IMSharpMessage;
import com.tp.msharp.client.message.IMSharpRequestMessageStatusReceivedListener;
import com.tp.msharp.client.message.IMSharpTextMessage;
import com.tp.msharp.client.message.MSharpMessageStatus;
import com.tp.msharp.client.message.impl.SimpleMSharpCallMessage;
import com.tp.msharp.client.message.impl.SimpleMSharpFileMessage;
import com.tp.msharp.client.message.impl.SimpleMSharpStatusMessage;
import com.tp.msharp.client.message.impl.SimpleMSharpTextMessage;
import com.tp.msharp.client.utils.IMSharpLoginDetails;
import com.tp.msharp.client.utils.MSharpFtpConnectionDetails;
import com.tp.msharp.client.utils.MSharpUtilsFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatException;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.xdata.Form;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

public class MSharpConversationsManager {
	
	/**
	 * Delay constant expressed in milliseconds (10000 ms is ten seconds).
	 */
	private static final int DELAY_RECEIVING_MESSAGES_IN_MILLISECONDS = 10000;
	/**
	 * These three Smack managers are assigned only in addChatsUpdater, so every chat, file or room
	 * operation needs setConnection to have run first.
	 */
	private ChatManager chatManager;
	private FileTransferManager fileTransferManager;
	private MultiUserChatManager multiChatManager; 

	/**
	 * Set once by startReceivingMessages; the shown code never resets it. While it is false, room
	 * invitations are buffered instead of handled, and no RECV thread drains receivingQueue, so
	 * items only pile up.
	 */
	private volatile boolean activated = false;
	/**
	 * Holds at most 10000 entries. Producers call add, which throws IllegalStateException when the
	 * queue is full; the surrounding catch blocks log that exception.
	 */
	private ArrayBlockingQueue<MessageQueueData> receivingQueue = new ArrayBlockingQueue<MessageQueueData>(10000);
	/**
	 * Drained only by the SEND thread started in setConnection; each entry pairs a conversation
	 * with the message to dispatch.
	 */
	private ArrayBlockingQueue<MessageQueueData> sendingQueue = new ArrayBlockingQueue<MessageQueueData>(10000);
	/**
	 * Messages waiting for their conversation to get a chat object, kept in arrival order per
	 * conversation; addIfPendingChat fills it and emptyPendingChat drains it, both synchronized on
	 * this manager.
	 */
	private ConcurrentHashMap<MSharpConversation, ArrayList<IMSharpMessage>> pendingConversations = new ConcurrentHashMap<MSharpConversation, ArrayList<IMSharpMessage>>();
	
	/**
	 * Copy-on-write lists let notification loops iterate safely while other threads add or remove
	 * listeners.
	 */
	private CopyOnWriteArrayList<IMSharpConversationsChangedListener> conversationListeners = new CopyOnWriteArrayList<IMSharpConversationsChangedListener>();
	private CopyOnWriteArrayList<IMSharpRequestMessageStatusReceivedListener> requestMessageStatusListeners = new CopyOnWriteArrayList<IMSharpRequestMessageStatusReceivedListener>();
	private CopyOnWriteArrayList<IMSharpFileReceivedListener> fileListeners = new CopyOnWriteArrayList<IMSharpFileReceivedListener>();
 	/**
 	 * The app-facing conversation list; changes reach it through update (new activity) and
 	 * updateOnDeleteOrLeave (removal).
 	 */
 	private MSharpConversationsList conversations = new MSharpConversationsList();
	/**
	 * Contact lookups use findContact for user JIDs and findMultiContact for group-occupant keys.
	 */
	private MSharpContactsManager contacts;
	private String serviceName;
	private String conference;
	
	private IMSharpLoginDetails loginDetails;
	/**
	 * Guarded by synchronizing on the list itself, both in the invitation callback and in
	 * startReceiving.
	 */
	private List<Invitation> receivedInvitations;
	
	/**
	 * Written only for group conversations and only for non-status messages; joinConversation and
	 * addContactsToExistingRoom use it as the start of requested room history.
	 */
	Map<Integer, Long> mConversationLastMessageTimestampsMap; // <conversation_id, last_msg_timestamp>
	/**
	 * Stays null until setMessageStatusNotifier is called; notifyMessageRead checks for that.
	 */
	IMSharpMessageStatusNotifier messageStatusNotifier;

	// Message status requests
	private static final String REQUEST_READ_ELEMENT = "message_request_read";
    private static final String REQUEST_READ_NAMESPACE = "urn:xmpp:message_request_read";
    private static final String REQUEST_READ_MESSAGE_ID = "id";

	private static final String DO_NOT_SEND_STATUS_REQUEST_ELEMENT = "message_do_not_send_status_request";
	private static final String DO_NOT_SEND_STATUS_REQUEST_NAMESPACE = "urn:xmpp:message_do_not_send_status_request";
	private static final String DO_NOT_SEND_STATUS_REQUEST_MESSAGE_ID = "id";

	// Delivered and Read
	public static final String MESSAGE_SENT_ELEMENT = "message_sent";
	/**
	 * Public so other classes can build or recognise the server's sent acknowledgement; the
	 * acknowledged message id sits in a child element named by MESSAGE_SENT_ID.
	 */
	public static final String MESSAGE_SENT_NAMESPACE = "urn:xmpp:message_sent";
	public static final String MESSAGE_SENT_ID = "id";

	private static final String READ_ELEMENT = "message_read";
	private static final String READ_NAMESPACE = "urn:xmpp:message_read";
	private static final String READ_MESSAGE_ID = "id";

	/**
	 * This is the standard delivery-receipt element, which Smack parses into DeliveryReceipt; that
	 * is why the chat listener casts it to that type instead of StandardExtensionElement.
	 */
	private static final String RECEIVED_ELEMENT = "received";
	private static final String RECEIVED_NAMESPACE = "urn:xmpp:receipts";
	private static final String RECEIVED_MESSAGE_ID = "id";

	// Timestamp 
	private static final String TIMESTAMP_NAMESPACE = "urn:xmpp:timestamp";
	/**
	 * The sender's local message time, as decimal epoch milliseconds in a child element that has
	 * the same name as the outer element.
	 */
	private static final String TIMESTAMP_ELEMENT = "timestamp";

	// Server timestamp
	public static final String SERVER_TIMESTAMP_NAMESPACE = "urn:xmpp:servertimestamp";
	/**
	 * Read by getServerTimestampFromMessage, and written on an outgoing text only when it is
	 * already DELIVERED_TO_SERVER and has a server date.
	 */
	public static final String SERVER_TIMESTAMP_ELEMENT = "servertimestamp";

	// FTP File Info Message
	public static final String FILE_URL_NAMESPACE = "urn:xmpp:file_url";
	/**
	 * Carries the uploaded file's remote path; the receiver downloads it over FTP in
	 * processReceivedFileInfoMessage.
	 */
	public static final String FILE_URL_ELEMENT = "file_url";
	
	// Base64 file
	public static final String BASE64_FILE_NAMESPACE = "urn:xmpp:base64_file";
	/**
	 * The base64 payload travels with a FILE_NAME element in the same stanza; the receive paths
	 * read both, and a missing name element throws.
	 */
	public static final String BASE64_FILE_ELEMENT = "base64_file";

	public static final String FILE_NAME_NAMESPACE = "urn:xmpp:file_name";
	public static final String FILE_NAME_ELEMENT = "file_name";

	// File Received
	private static final String FILE_MESSAGE_RECEIVED_ELEMENT = "file_message_received";
	private static final String FILE_MESSAGE_RECEIVED_NAMESPACE = "urn:xmpp:file_message_received";
	private static final String FILE_MESSAGE_RECEIVED_MESSAGE_ID = "id";

	// Delay Elements
	private static final String DELAY_ELEMENT = "delay";
	/**
	 * Delayed-delivery element, parsed by Smack as DelayInformation; rooms attach it to replayed
	 * history, so processReceivedMultiMessage uses it to tell old copies of our own messages from
	 * fresh echoes.
	 */
	private static final String DELAY_NAMESPACE = "urn:xmpp:delay";

	/**
	 * The text is the name of an MSharpCallMessageType constant; the receiver turns it back into
	 * that constant with valueOf.
	 */
	public static final String CALL_TYPE_NAMESPACE = "urn:xmpp:call_type";
	public static final String CALL_TYPE_ELEMENT = "call_type";

	public MSharpConversationsManager(MSharpContactsManager inContacts, String inServiceName, String inConference) {
		this.contacts = inContacts;
		this.serviceName = inServiceName;
		this.conference = inConference;
		this.receivedInvitations = new ArrayList<Invitation>();
		this.mConversationLastMessageTimestampsMap = new ConcurrentHashMap<>();
	}
	
	/**
	 * Registers chat, file-transfer and invitation listeners on this connection's managers, then
	 * starts a SEND thread. Each call starts one more SEND thread that drains the same queue.
	 */
	public void setConnection(final AbstractXMPPConnection inConnection)
	{
		addChatsUpdater(inConnection);
		
		Thread sendingThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Loops forever; take blocks while the queue is empty.
				while(true) {
					try {
						MessageQueueData data = sendingQueue.take();
						// Waits 300 ms before each dispatch, so this thread handles at most about
						// three queued messages per second.
						Thread.sleep(300);
						// If the conversation has no chat yet, addIfPendingChat parks the message
						// and returns true; otherwise it is dispatched straight away.
						if (!addIfPendingChat(data.conversation, data.message) ) {
							try {
								sendMessageToOpenfire(data.conversation, data.message);
							} catch (Exception  e) {
								// sending failures are ignored here
							}
						}
					} catch (Exception e) {
						// This catch sits inside the loop, so an InterruptedException from take or
						// sleep is logged and the thread keeps running.
						Log.e("SEND", e.getMessage(), e);
					}				
				}
			}
		}, "SEND");
		sendingThread.start();
	}

	/**
	 * Passes the read event to the notifier only when one has been set; otherwise it is a no-op.
	 */
	public void notifyMessageRead(MSharpConversation inConversation) {
		if(messageStatusNotifier != null) {
			messageStatusNotifier.notifyRead(inConversation);
		}
	}

	/**
	 * Unlike sendMessage, this only queues the status for transmission and does not add it to the
	 * conversation locally. The private overload further down takes its arguments in the reverse
	 * order.
	 */
	public void sendStatusMessage(final SimpleMSharpStatusMessage inStatusMessage, final MSharpConversation inConversation) {
		try {
			MessageQueueData data = new MessageQueueData(inConversation, inStatusMessage);
			if (!this.sendingQueue.contains(data)) {
				this.sendingQueue.add(data);
			}
		} catch (Exception e) {
			Log.e("MSCM",e.getMessage());
		}
	}
	
	/**
	 * Wires the three inbound paths: new chats and their messages, incoming stream file transfers,
	 * and room invitations.
	 */
	private void addChatsUpdater(AbstractXMPPConnection inConnection) {
		this.chatManager = ChatManager.getInstanceFor(inConnection);
		this.chatManager.addChatListener(new ChatManagerListener() {

			@Override
			public void chatCreated(final Chat inChat, boolean inLocal) {				
				try {
					IMSharpContact contact = contacts.findContact(inChat.getParticipant().toString()); 
					// An unknown participant becomes a contact named by its JID without the
					// resource part, and is registered so later findContact calls succeed.
					if (contact == null) {
						MSharpContact mSharpContact = createContactFromChatDirectly(inChat);
						contact = mSharpContact;
						contacts.addContactToContactList(contact.getUserName(), contact);
					}
					
					final MSharpConversation conversation = (MSharpConversation) contact.getConversation();
					// The chat must be bound before emptyPendingChat runs, because the parked
					// messages are sent through conversation.getChat().
					conversation.setChat(inChat);
					emptyPendingChat(conversation);					
				} catch (Exception e) {
					Log.e("chatCreated", "Exception: " + e.toString(), e);
				}	
				
				// The message listener is attached even when the setup above failed; in that case
				// the contact lookup below usually returns null and each message is dropped.
				inChat.addMessageListener(new ChatMessageListener() {

			        public void processMessage(Chat inChat, Message inMessage) {
			            try {
			            	String fromJid = inMessage.getFrom().toString();
			            	// This is a substring test against our bare JID, so any from address
			            	// containing "user@service" counts as our own.
			            	if(fromJid.contains(getMyJid())) {
			            		// Don't process self message here
			            		return;
                            }
			            	IMSharpContact contact = contacts.findContact(inChat.getParticipant().toString());
				            if (inMessage == null || contact == null) {
				                return;
				            } else {
				                MSharpConversation conversation = (MSharpConversation) contact.getConversation();

								// All known extensions are fetched up front. The chain below
								// handles only the first match, in this order: sent, read,
								// receipt, file URL, base64 file, file received, request read,
								// do-not-send, call type. Anything else is treated as plain text.
								StandardExtensionElement sentExtension = (StandardExtensionElement) inMessage.getExtension(MESSAGE_SENT_ELEMENT, MESSAGE_SENT_NAMESPACE);
								StandardExtensionElement readExtension = (StandardExtensionElement) inMessage.getExtension(READ_ELEMENT, READ_NAMESPACE);
								DeliveryReceipt deliveredReceipt = (DeliveryReceipt) inMessage.getExtension(RECEIVED_ELEMENT, RECEIVED_NAMESPACE);
								StandardExtensionElement fileUrlExtension = (StandardExtensionElement) inMessage.getExtension(FILE_URL_ELEMENT, FILE_URL_NAMESPACE);
								StandardExtensionElement base64FileExtension = (StandardExtensionElement) inMessage.getExtension(BASE64_FILE_ELEMENT, BASE64_FILE_NAMESPACE);
								StandardExtensionElement receivedMessageExtension = (StandardExtensionElement) inMessage.getExtension(FILE_MESSAGE_RECEIVED_ELEMENT, FILE_MESSAGE_RECEIVED_NAMESPACE);
								StandardExtensionElement requestReadExtension = (StandardExtensionElement) inMessage.getExtension(REQUEST_READ_ELEMENT, REQUEST_READ_NAMESPACE);
								StandardExtensionElement doNotSendStatusRequestExtension = (StandardExtensionElement) inMessage.getExtension(DO_NOT_SEND_STATUS_REQUEST_ELEMENT, DO_NOT_SEND_STATUS_REQUEST_NAMESPACE);
								StandardExtensionElement missedCallExtension = (StandardExtensionElement) inMessage.getExtension(CALL_TYPE_ELEMENT, CALL_TYPE_NAMESPACE);

				                if (sentExtension != null) {
									// The server's acknowledgement names our message's id and
									// carries the server time; both become a DELIVERED_TO_SERVER
									// status for that id.
									String inServerId = sentExtension.getFirstElement(MESSAGE_SENT_ID).getText();
									SimpleMSharpStatusMessage statusMessage = new SimpleMSharpStatusMessage(inServerId, MSharpMessageStatus.DELIVERED_TO_SERVER);
									statusMessage.setServerDate(getServerTimestampFromMessage(inMessage));
									receivingQueue.add(new MessageQueueData(conversation, statusMessage));
								} else if (readExtension != null) {
									String inServerId = readExtension.getFirstElement(READ_MESSAGE_ID).getText();
									SimpleMSharpStatusMessage statusMessage = new SimpleMSharpStatusMessage(inServerId, MSharpMessageStatus.SEEN);
									receivingQueue.add(new MessageQueueData(conversation, statusMessage));
								} else if(deliveredReceipt != null) {
									// The receipt id is the stanza id of our outgoing message,
									// which the send paths set from the message's server id, so
									// the status lands on the right message.
									String serverId = deliveredReceipt.getId();
									SimpleMSharpStatusMessage statusMessage = new SimpleMSharpStatusMessage(serverId, MSharpMessageStatus.DELIVERED_TO_CONTACT);
									receivingQueue.add(new MessageQueueData(conversation, statusMessage));
								} else if (fileUrlExtension != null) {
				                    // The URL sits in a child element with the same name as the
				                    // extension; the download then runs on its own thread.
				                    final String fileURL = fileUrlExtension.getFirstElement(FILE_URL_ELEMENT).getText();
				                    processReceivedFileInfoMessage(conversation, inMessage, fileURL);
				                } else if (base64FileExtension != null) {
									final String base64EncodedFile = base64FileExtension.getFirstElement(BASE64_FILE_ELEMENT).getText();
									// A base64 file needs its FILE_NAME extension; without it this
									// line throws, the outer catch logs, and the message is
									// dropped.
									final StandardExtensionElement fileNameExtension = (StandardExtensionElement) inMessage.getExtension(FILE_NAME_ELEMENT, FILE_NAME_NAMESPACE);
									final String fileName = fileNameExtension.getFirstElement(FILE_NAME_ELEMENT).getText();
									processReceivedBase64FileMessage(conversation,inMessage, base64EncodedFile, fileName);
				                } else if(receivedMessageExtension != null) {
									// The recipient's file_message_received acknowledgement is
									// treated exactly like a standard receipt, so the message
									// becomes DELIVERED_TO_CONTACT.
									String inServerId = receivedMessageExtension.getFirstElement(FILE_MESSAGE_RECEIVED_MESSAGE_ID).getText();
									SimpleMSharpStatusMessage statusMessage =  new SimpleMSharpStatusMessage(inServerId, MSharpMessageStatus.DELIVERED_TO_CONTACT);
									receivingQueue.add(new MessageQueueData(conversation, statusMessage));
								} else if(requestReadExtension != null) {
									String inServerId = requestReadExtension.getFirstElement(REQUEST_READ_MESSAGE_ID).getText();
									// REQUEST_READ and DO_NOT_SEND_STATUS_REQUEST statuses still
									// go through the queue, but handleNewMessage sends them to the
									// request listeners instead of the conversation list.
									SimpleMSharpStatusMessage statusMessage =  new SimpleMSharpStatusMessage(inServerId, MSharpMessageStatus.REQUEST_READ);
									receivingQueue.add(new MessageQueueData(conversation, statusMessage));
								} else if (doNotSendStatusRequestExtension != null) {
									String inServerId = doNotSendStatusRequestExtension.getFirstElement(DO_NOT_SEND_STATUS_REQUEST_MESSAGE_ID).getText();
									SimpleMSharpStatusMessage statusMessage = new SimpleMSharpStatusMessage(inServerId, MSharpMessageStatus.DO_NOT_SEND_STATUS_REQUEST);
									receivingQueue.add(new MessageQueueData(conversation, statusMessage));
								} else if (missedCallExtension != null) {
									String callMessageType = missedCallExtension.getFirstElement(CALL_TYPE_ELEMENT).getText();
									processReceivedMissedCallMessage(conversation, inMessage, callMessageType);
								} else {
				                    // processReceivedMessage drops the stanza if it has no body,
				                    // so stanzas carrying only unknown extensions produce nothing.
				                    processReceivedMessage(conversation, inMessage);
				                }
				            }
			            } catch (Exception e) {
			            	Log.e("processMessage", e.toString());
			            }
			        }
			    });
			}
		});
		
		this.fileTransferManager = FileTransferManager.getInstanceFor(inConnection);
		this.fileTransferManager.addFileTransferListener(new FileTransferListener() {

			// Only transfers from known contacts are handled; a request from anyone else is logged
			// nowhere and is neither accepted nor rejected here.
			public void fileTransferRequest(FileTransferRequest inRequest) {
				try {
					IMSharpContact contact = contacts.findContact(inRequest.getRequestor().toString());

					if (contact != null) {
						final MSharpConversation conversation = (MSharpConversation) contact.getConversation();
						// getName removes any directory part of the offered name, so listeners and
						// the local path see only the bare file name.
						String fileName = FilenameUtils.getName(inRequest.getFileName());
						// Returns null when no listener wants the file, which leads to the
						// rejection branch below.
						String filePath = onFileReceivingStart(fileName);
						// The sender passes its message's server id as the transfer description,
						// so using the description as the server id ties all statuses here to the
						// sender's message. The file message is queued before the transfer so the
						// conversation shows it straight away.
						final SimpleMSharpFileMessage receivedMessage = (SimpleMSharpFileMessage)MSharpUtilsFactory.createSimpleFileMessage(contact, fileName, filePath, inRequest.getDescription());
						receivingQueue.add(new MessageQueueData(conversation, receivedMessage));

						try {
							if (filePath == null) {
								inRequest.reject();
								SimpleMSharpStatusMessage statusMessage = new SimpleMSharpStatusMessage(receivedMessage.getServerId(), MSharpMessageStatus.CANCELED);
								receivingQueue.add(new MessageQueueData(conversation, statusMessage));
							} else {
								IncomingFileTransfer transfer = inRequest.accept();
								File file = new File(filePath);
								transfer.receiveFile(file);

								// Polls every 100 ms until the transfer finishes, blocking this
								// callback's thread; interrupts are ignored.
								while(!transfer.isDone()) {
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {

									}
								}
								//Get the file status
								MSharpMessageStatus status = MSharpMessageStatus.RECEIVED;
								// Cancelled, refused and error end states map to CANCELED; any
								// other finished state counts as RECEIVED.
								if(transfer.getStatus() == FileTransfer.Status.cancelled || transfer.getStatus() == FileTransfer.Status.refused || transfer.getStatus() == FileTransfer.Status.error) {
									status = MSharpMessageStatus.CANCELED;
								}
								
								//Set the file size
								receivedMessage.setFileSize(file.length());
								SimpleMSharpStatusMessage statusMessage = new SimpleMSharpStatusMessage(receivedMessage.getServerId(), status);
								receivingQueue.add(new MessageQueueData(conversation, statusMessage));
								// Listeners are called on this thread right after the status is
								// queued, possibly before the RECV thread has applied it.
								fileReceived(receivedMessage);
							}
						} catch (SmackException smackException) {
							// Any failure after the file message was queued marks that same server
							// id CANCELED.
							cancelMessageIfItIsNotReceived(conversation, receivedMessage.getServerId());
						} catch (IOException ioException) {
							cancelMessageIfItIsNotReceived(conversation, receivedMessage.getServerId());
						} catch (Exception exception) {
							cancelMessageIfItIsNotReceived(conversation, receivedMessage.getServerId());
						}
					}
				} catch (Exception e) {
					Log.e("fileTransferRequest",e.toString());
				}
			}
		});
		
		this.multiChatManager = MultiUserChatManager.getInstanceFor(inConnection);
		this.multiChatManager.addInvitationListener(new InvitationListener() {

            @Override
            public void invitationReceived(XMPPConnection conn, MultiUserChat room, EntityJid inviter, String reason,
                    String password, Message message, MUCUser.Invite invitation) {
            	// The flag check and the buffering happen under the same lock that startReceiving
            	// uses when it copies the buffer.
            	synchronized (receivedInvitations) {
            	if (!activated) {
                    receivedInvitations.add(new Invitation(room, inviter.toString(), message));
                    return;
            	}
            	}
            	// Invitations from unknown inviters are ignored once receiving has started.
            	final IMSharpContact contact = contacts.findContact(inviter.toString());
        		if (contact != null) {
        			// Reuses a group conversation that already has this full room name, otherwise
        			// creates one; either way the list is updated.
        			final MSharpMultiConversation conversation = addMultiConversation(contact, room.getRoom().toString());
        			// get members
        			List<Affiliate> members = getMembers(room);
        			addGroupMembers(conversation, members, IMSharpGroupMember.GroupRole.participant);

        			// get owners
        			List<Affiliate> owners = getOwners(room);
        			addGroupMembers(conversation, owners, IMSharpGroupMember.GroupRole.moderator);

        			// Binding the room before joining means messages sent from now on go through
        			// this MultiUserChat.
        			conversation.setChat(room);

        			room.addMessageListener(new MessageListener() {
        				public void processMessage(Message inMessage) {
        					processReceivedMultiMessage(conversation, inMessage);
        				}
        			});

        			room.addParticipantListener(new PresenceListener() {

        				@Override
        				public void processPresence(Presence arg0) {
        				}
        			});

        			try {
        				// A start time of now makes joinGroup request the last five minutes of
        				// history.
        				joinGroup(room, getMyJid(), System.currentTimeMillis());
        			} catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | XmppStringprepException ee) {
        				Log.e("MS.invitationReceived", ee.toString());
        			}
        			// Listeners are told about the conversation even if the join failed and was
        			// only logged.
        			updateConversationsList(conversation, true);
        		}
        	}
        });
	}

	/**
	 * Joins using our bare JID as the nickname. For example, with a start time two hours ago,
	 * history since then is requested; with a start time of now, history since now minus five
	 * minutes is requested, because the earlier of the two is used.
	 */
	private void joinGroup(MultiUserChat inRoom, String inUsername, long inSinceTimestamp) throws SmackException.NotConnectedException, XMPPException.XMPPErrorException, SmackException.NoResponseException, XmppStringprepException {
		// room history is requested since the given timestamp, and at least for the last five minutes
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, -5);
		MucEnterConfiguration.Builder builder = inRoom.getEnterConfigurationBuilder(Resourcepart.from(inUsername));
		// Available presence is sent as part of entering the room.
		MucEnterConfiguration mucConfig = builder.requestHistorySince(new Date(Math.min(inSinceTimestamp, calendar.getTimeInMillis()))).withPresence(new Presence(Presence.Type.available)).build();
		try {
		    // InterruptedException and NotAMucServiceException are only logged here, so the caller
		    // cannot tell those failures from success; other join errors propagate.
		    inRoom.join(mucConfig);
			Log.i("MCM", "joinGroup: " + inRoom.getRoom().toString());
		} catch (InterruptedException e) {
			Log.e("MCM.joinGroup", e.getMessage());
		} catch (MultiUserChatException.NotAMucServiceException e) {
			Log.e("MCM.joinGroup", e.getMessage());
		}
	}

	/**
	 * Queues the message for the SEND thread and records it locally straight away through
	 * handleNewMessage, so the conversation shows it before it is actually sent.
	 */
	public synchronized void sendMessage(MSharpConversation inConversation, IMSharpMessage inMessage) {
		try {
			MessageQueueData data = new MessageQueueData(inConversation, inMessage);
			if (!this.sendingQueue.contains(data)) {
				this.sendingQueue.add(data);
				handleNewMessage(inConversation, inMessage);
			}
		} catch (Exception e) {
			Log.e("MS.sendMessage", e.toString());
		}
	}

	/**
	 * Adds the message to the conversation and notifies listeners without any network traffic.
	 */
	public synchronized void sendMessageLocallyOnly(MSharpConversation inConversation, IMSharpMessage inMessage) {
		try {
			handleNewMessage(inConversation, inMessage);
		} catch (Exception e) {
			Log.e("MS.sendMsgLocallyOnly", e.toString());
		}
	}
	
	/**
	 * Returns true when the message was parked because the conversation has no chat yet. For a
	 * one-to-one conversation it also asks ChatManager for a chat with the first contact; the
	 * chatCreated callback then flushes the parked messages. For group conversations the message
	 * is only parked.
	 */
	private synchronized boolean addIfPendingChat(final MSharpConversation inConversation, IMSharpMessage inMessage) {
		if (!inConversation.hasChat())
		{
			if (!pendingConversations.containsKey(inConversation)) {
				pendingConversations.put(inConversation, new ArrayList<IMSharpMessage>());
			}
			pendingConversations.get(inConversation).add(inMessage);
			if (inConversation.isSingleConversation()) {
				try {
					// A user name that is not a valid bare JID is logged, and the message stays
					// parked.
					chatManager.createChat(JidCreate.entityBareFrom(inConversation.getContacts().get(0).getUserName()));
				} catch (XmppStringprepException e) {
					Log.e("MCM.addIfPendingChat", e.getMessage());
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Requests a chat again for every one-to-one conversation that still has parked messages. The
	 * keys are copied first so callbacks that change the map cannot disturb the loop.
	 */
	public void createPendingChats() {
		List<MSharpConversation> conversations = new ArrayList<MSharpConversation>();
		conversations.addAll(pendingConversations.keySet());
		for (final MSharpConversation conversation : conversations) {
			if(conversation.isSingleConversation()) {
				try {
					chatManager.createChat(JidCreate.entityBareFrom(conversation.getContacts().get(0).getUserName()));
				} catch (XmppStringprepException e) {
					Log.e("MCM.createPendingChats", e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Sends parked messages in arrival order and removes each one only after it was sent. The loop
	 * runs over a copy because it removes from the real list. If a send throws, the failed message
	 * and all later ones stay parked under the same key, so a later call resumes from the failed
	 * one.
	 */
	private synchronized void emptyPendingChat(MSharpConversation inConversation) {	
		if (inConversation == null || !pendingConversations.containsKey(inConversation)) {
			return;
		}
		
		try {
			List<IMSharpMessage> messages = new ArrayList<IMSharpMessage>();
			messages.addAll(pendingConversations.get(inConversation));
			
			for (IMSharpMessage msg : messages) {
				sendMessageToOpenfire(inConversation, msg);
				pendingConversations.get(inConversation).remove(msg);
			}
			pendingConversations.remove(inConversation);
		}  catch (SmackException smacke) {
			Log.e("MCM.emptyPendingChat", smacke.getMessage());
		} catch(InterruptedException e) {
			Log.e("MCM.emptyPendingChat", e.getMessage());
		}
	}	
	
	/**
	 * Looks the extension up by namespace alone and falls back to the current time when it is
	 * absent. Non-numeric text makes parseLong throw to the caller.
	 */
	private synchronized Date getTimestampFromMessage(Message inMessage) {
		StandardExtensionElement timestampEx = (StandardExtensionElement) inMessage.getExtension(TIMESTAMP_NAMESPACE);
		if (timestampEx != null) {
			return new Date(Long.parseLong(timestampEx.getFirstElement(TIMESTAMP_ELEMENT).getText()));
		}
		return new Date(System.currentTimeMillis());
	}

	/**
	 * Same lookup and fallback as getTimestampFromMessage, but for the server timestamp.
	 */
	private synchronized Date getServerTimestampFromMessage(Message inMessage) {
		StandardExtensionElement serverTimestampExtension = (StandardExtensionElement) inMessage.getExtension(SERVER_TIMESTAMP_NAMESPACE);
		if (serverTimestampExtension != null) {
			return new Date(Long.parseLong(serverTimestampExtension.getFirstElement(SERVER_TIMESTAMP_ELEMENT).getText()));
		}
		return new Date(System.currentTimeMillis());
	}

	/**
	 * Turns an app message into stanzas according to its type: text, status, file or call. A
	 * message of any other type is silently skipped. The stanza id is set to the message's server
	 * id, so receipts and acknowledgements can refer back to it.
	 */
	private void sendMessageToOpenfire(final MSharpConversation inConversation, IMSharpMessage inMessage) throws SmackException, InterruptedException {
		try {
			if (inMessage.getMessageType() == IMSharpMessage.MSharpMessageType.TEXT_MESSAGE) {
				Message message = new Message();
				message.setStanzaId(inMessage.getServerId());
				// Asks the receiving client for a delivery receipt carrying this stanza id.
				DeliveryReceiptRequest.addTo(message);
				final IMSharpTextMessage textMessage = (IMSharpTextMessage) inMessage;

				message.setBody(textMessage.getMessage());
				message.addExtension(StandardExtensionElement.builder(TIMESTAMP_ELEMENT, TIMESTAMP_NAMESPACE).addElement(TIMESTAMP_ELEMENT, String.valueOf(inMessage.getMessageDate().getTime())).build());

				if(inMessage.getMessageStatus() == MSharpMessageStatus.DELIVERED_TO_SERVER && inMessage.getServerDate() != null) {
					message.addExtension(StandardExtensionElement.builder(SERVER_TIMESTAMP_ELEMENT, SERVER_TIMESTAMP_NAMESPACE).addElement(SERVER_TIMESTAMP_ELEMENT, String.valueOf(inMessage.getServerDate().getTime())).build());
				}

				// The chat object must already be set (the queued path ensures this through
				// addIfPendingChat). It is cast by conversation kind: Chat for one-to-one,
				// MultiUserChat for groups.
				if (inConversation.isSingleConversation()) {
					((Chat) inConversation.getChat()).sendMessage(message);
				} else {
					((MultiUserChat) inConversation.getChat()).sendMessage(message);
				}
				
				// message sent to XMPP server.
				if (inMessage.getMessageStatus() == MSharpMessageStatus.SENDING) {
					SimpleMSharpStatusMessage statusMessage = new SimpleMSharpStatusMessage(textMessage.getServerId(), MSharpMessageStatus.SENT);
					receivingQueue.add(new MessageQueueData(inConversation, statusMessage));
				}
			} else if (inMessage.getMessageType() == IMSharpMessage.MSharpMessageType.STATUS_MESSAGE) {

				sendStatusMessage(inConversation, inMessage);
			} else if (inMessage.getMessageType() == IMSharpMessage.MSharpMessageType.FILE_MESSAGE) {
				// Chooses the transport: a file URL means FTP upload, otherwise a base64 payload
				// means an inline stanza, otherwise a stream transfer. Each runs on its own
				// thread, so this returns before the file is sent.
				if (((IMSharpFileMessage) inMessage).getFileUrl() != null) {	
					sendFileMessageViaFtp(inConversation, inMessage); 
				} else if (((IMSharpFileMessage) inMessage).getBase64EncodedFile() != null) {
					sendFileMessageViaXmppBase64(inConversation, inMessage);
				} else {
					sendFileMessageViaXmpp(inConversation, inMessage);
				}
			} else if(inMessage.getMessageType() == IMSharpMessage.MSharpMessageType.CALL_MESSAGE) {
				sendCallMessage(inConversation, inMessage);
			}
		} catch (Exception e) {
			Log.e("sendMessageToOpenfire", e.toString(), e);
			// Rethrown so emptyPendingChat stops flushing at this message; the SEND thread's own
			// catch discards it.
			throw e;
		}
	}

	/**
	 * Maps READ, REQUEST_READ and DO_NOT_SEND_STATUS_REQUEST to their elements; every other status
	 * becomes a file_message_received acknowledgement. Only one-to-one conversations actually
	 * transmit; for a group the stanza is built and not sent.
	 */
	private void sendStatusMessage(MSharpConversation inConversation, IMSharpMessage inMessage) throws SmackException.NotConnectedException {
		Message message = new Message();

		if(inMessage.getMessageStatus() == MSharpMessageStatus.READ) {
			message.addExtension(StandardExtensionElement.builder(READ_ELEMENT, READ_NAMESPACE).addElement(READ_MESSAGE_ID, inMessage.getServerId()).build());
		} else if (inMessage.getMessageStatus() == MSharpMessageStatus.REQUEST_READ) {
			message.addExtension(StandardExtensionElement.builder(REQUEST_READ_ELEMENT, REQUEST_READ_NAMESPACE).addElement(REQUEST_READ_MESSAGE_ID, inMessage.getServerId()).build());
		} else if (inMessage.getMessageStatus() == MSharpMessageStatus.DO_NOT_SEND_STATUS_REQUEST) {
			message.addExtension(StandardExtensionElement.builder(DO_NOT_SEND_STATUS_REQUEST_ELEMENT, DO_NOT_SEND_STATUS_REQUEST_NAMESPACE).addElement(DO_NOT_SEND_STATUS_REQUEST_MESSAGE_ID, inMessage.getServerId()).build());
		} else {
			message.addExtension(StandardExtensionElement.builder(FILE_MESSAGE_RECEIVED_ELEMENT, FILE_MESSAGE_RECEIVED_NAMESPACE).addElement(FILE_MESSAGE_RECEIVED_MESSAGE_ID, inMessage.getServerId()).build());
		}

		if (inConversation.isSingleConversation()) {
			try {
				((Chat) inConversation.getChat()).sendMessage(message);
			} catch (InterruptedException e) {
				Log.e("MCM.sendStatusMessage", e.getMessage());
			}
		}

		// After a read notice that is not a resend, the READ status is also queued locally so our
		// copy of the message updates too.
		if(inMessage.getMessageStatus() == MSharpMessageStatus.READ && !inMessage.getIsReSentMessage()) {
			SimpleMSharpStatusMessage statusMessage = new SimpleMSharpStatusMessage(inMessage.getServerId(), inMessage.getMessageStatus());
			receivingQueue.add(new MessageQueueData(inConversation, statusMessage));
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public IMSharpConversationsList getConversations() {
		return this.conversations;
	}

	public synchronized void removeConversationsChangedListener(IMSharpConversationsChangedListener inListener) {
		this.conversationListeners.remove(inListener);
	}
	
	/**
	 * The contains check means a listener registered twice is still notified only once per change.
	 */
	public synchronized void addConversationsChangedListener(IMSharpConversationsChangedListener inListener) {
		if (!this.conversationListeners.contains(inListener)) {
			this.conversationListeners.add(inListener);
		}
	}

	public synchronized void addRequestMessageStatusListener(IMSharpRequestMessageStatusReceivedListener inListener) {
		if (!this.requestMessageStatusListeners.contains(inListener)) {
			this.requestMessageStatusListeners.add(inListener);
		}
	}

	public synchronized void removeRequestMessageStatusListener(IMSharpRequestMessageStatusReceivedListener inListener) {
		this.requestMessageStatusListeners.remove(inListener);
	}

	/**
	 * Runs on the RECV thread for incoming items and on the caller's thread for sendMessage; being
	 * synchronized keeps the two in order. For example, a group text with server date 1000 stores
	 * 1000 for its conversation id; without a server date the message date is used. Status
	 * messages never touch the timestamp map.
	 */
	public synchronized void handleNewMessage(MSharpConversation inConversation, IMSharpMessage inMessage) {
		inConversation.addMessage(inMessage);
		boolean isNewMessage = !(inMessage.getMessageType() == IMSharpMessage.MSharpMessageType.STATUS_MESSAGE);
		if(!inConversation.isSingleConversation() && isNewMessage) {
			Date cDate = (inMessage.getServerDate() != null) ? inMessage.getServerDate() : inMessage.getMessageDate();
			mConversationLastMessageTimestampsMap.put(inConversation.getId(), cDate.getTime());
		}

		// A message in either status goes only to the request-status listeners; the conversation
		// list and messagesUpdated are skipped.
		if (inMessage.getMessageStatus() == MSharpMessageStatus.REQUEST_READ) {
			requestMessageStatusReceived(inConversation, inMessage);
		} else if (inMessage.getMessageStatus() == MSharpMessageStatus.DO_NOT_SEND_STATUS_REQUEST) {
			requestMessageStatusReceived(inConversation, inMessage);
		} else {
			updateConversationsList(inConversation, isNewMessage);
			inConversation.messagesUpdated(inMessage, inConversation.getId());
		}
	}
	
	/**
	 * Counters and ordering change only when the flag is true, but listeners are always notified,
	 * while this manager's lock is held.
	 */
	public synchronized void updateConversationsList(MSharpConversation inConversation, boolean inUpdateMessagesCounters) {
		
		if (inUpdateMessagesCounters) {
			conversations.update(inConversation);
		}
		
		for (IMSharpConversationsChangedListener l : conversationListeners) {
			l.conversationsChanged(conversations, inConversation);
		}
	}

	public synchronized void requestMessageStatusReceived(IMSharpConversation inConversation, IMSharpMessage inMessage) {
		for(IMSharpRequestMessageStatusReceivedListener l : requestMessageStatusListeners) {
			l.onRequestMessageStatusReceived(inConversation, inMessage);
		}
	}

	/**
	 * Removes the conversation from the list first, so listeners receive the list without it.
	 */
	public synchronized void updateConversationsListOnDelete(IMSharpConversation inConversation) {
		conversations.updateOnDeleteOrLeave(inConversation);
		for (IMSharpConversationsChangedListener l : conversationListeners) {
		        l.conversationDeleted(conversations, inConversation);
		}
	}

	public void addFileReceivedListener(IMSharpFileReceivedListener inListener) {
		if (!fileListeners.contains(inListener))
		{
			this.fileListeners.add(inListener);
		}	
	}
	
	public void removeFileReceivedListener(IMSharpFileReceivedListener inListener) {
		this.fileListeners.remove(inListener);
	}
		
	/**
	 * Asks listeners in registration order; the first non-null path wins. It returns null when
	 * there are no listeners or every one declines.
	 */
	public String onFileReceivingStart(String inFileName) {
		String path;
		for(IMSharpFileReceivedListener l : fileListeners) {
			path = l.getFilePath(inFileName);
			if (path != null) {
				return path;
			}
		}
		return null;
	}
	
	public void fileReceived(SimpleMSharpFileMessage inReceivedMessage) {
		for (IMSharpFileReceivedListener l : fileListeners) {
			l.onFileReceived(inReceivedMessage);
		}
	}

	/**
	 * Later calls do nothing while activated is true, so receiving starts at most once per
	 * instance.
	 */
	public void startReceivingMessages() {
		if (!activated) {
			Log.i("startReceivingMessages", "Receiving messages started");
			activated = true;
			startReceiving();
		}
	}

	/**
	 * The try wraps the whole loop, so the first exception from take or handleNewMessage ends the
	 * RECV thread.
	 */
	private void startReceiving() {
		Thread receivingThread = new Thread(new Runnable() {			
			@Override
			public void run() {
				try {
					while(true) {
						MessageQueueData data = receivingQueue.take();
						handleNewMessage(data.conversation,data.message);
					}
				} catch (Exception e) {
					Log.e("RECV",e.toString(),e);
				}
			}
		}, "RECV");
		receivingThread.start();
		
		// The buffer is copied under its lock so invitations can be replayed without holding it.
		// Replayed invitations join first and then bind the room, and unlike the live path they do
		// not fetch members or owners.
		List<Invitation> invitations;
		synchronized (this.receivedInvitations) {
			invitations = new ArrayList<Invitation>(this.receivedInvitations);
		}
		for (Invitation invitation : invitations) {
			String inviter = invitation.inviter;		
			final MultiUserChat room = invitation.chat;
			Message message = invitation.message;		
		
			final IMSharpContact contact = contacts.findContact(inviter);
			if(contact != null) {
			     // join group
				try {
					// A start time of now requests the last five minutes of room history.
					joinGroup(room, getMyJid(), System.currentTimeMillis());
				} catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException e) {
					Log.e("MS.invitationReceived", e.toString());
				} catch (XmppStringprepException e) {
					Log.e("MS.invitationReceived", e.toString());
				}
				final MSharpMultiConversation conversation = addMultiConversation(contact, room.getRoom().toString());

				conversation.setChat(room);
				room.addMessageListener(new MessageListener() {
					public void processMessage(Message inMessage) {
		            	processReceivedMultiMessage(conversation, inMessage);
					}
				});

				room.addParticipantListener(new PresenceListener() {						
					@Override
					public void processPresence(Presence arg0) {
					}
				});
				
				updateConversationsList(conversation, true);
			}
		}
		this.receivedInvitations.clear();
	}
	
	public void setMessageStatusNotifier(IMSharpMessageStatusNotifier inMessageStatusNotifier) {
		messageStatusNotifier = inMessageStatusNotifier;
	}
	
	/**
	 * Creates a new room with the full name built from multiChatName, or a random UUID name when
	 * it is empty. A room-info lookup that fails leaves roomInfo null and creation continues; a
	 * room found on the server makes this throw. A group conversation already in the local list
	 * with that name is reused without creating a room.
	 */
	public void createMultiConversation(String multiChatName, List<IMSharpContact> inContacts) throws Exception {
		String roomName = getFullGroupName(multiChatName);
		RoomInfo roomInfo = null;
		try {
			roomInfo = multiChatManager.getRoomInfo(JidCreate.entityBareFrom(roomName));
		} catch (XMPPException.XMPPErrorException e) {
			Log.e("MSCM.roomInfo", e.toString());
		} catch (SmackException.NoResponseException e) {
			Log.e("MSCM.roomInfo", e.toString());
		} catch (SmackException.NotConnectedException e) {
			Log.e("MSCM.roomInfo", e.toString());
		}
		if (roomInfo != null) {
			throw new Exception("group name already exists on the server");
		}
		
		MSharpConversation conversation = (MSharpConversation)conversations.getElementWithName(roomName);
		if (conversation == null || !(conversation instanceof MSharpMultiConversation)) {
			conversation = new MSharpMultiConversation(inContacts, this, roomName);
			try {
				createRoom(conversation);
			} catch (Exception e) {
				Log.e("MSCM.createMultiCon", e.toString(), e);
				throw e;
			}
		}
		updateConversationsList(conversation,true);		
	}
	
	/**
	 * Names the room after our own user name; creation errors are logged and the method returns
	 * without updating the list.
	 */
	public void createMultiConversation(List<IMSharpContact> inContacts) {
			String roomName = getFullGroupName(loginDetails.getUserName());		
			MSharpConversation conversation = (MSharpConversation)conversations.getElementWithName(roomName);
			if (conversation == null || !(conversation instanceof MSharpMultiConversation)) {
				conversation = new MSharpMultiConversation(inContacts, this, roomName);
				try {
					createRoom(conversation);
				} catch (Exception e) {
					Log.e("MSCM.createMultiCon", e.toString(), e);
					return;
				}
			}
			updateConversationsList(conversation,true);		
	}
	
	public MSharpMultiConversation addMultiConversation(IMSharpContact inContact, String inRoomName) {		
		MSharpConversation conversation = (MSharpConversation)conversations.getElementWithName(getFullGroupName(inRoomName));
		if (conversation == null || !(conversation instanceof MSharpMultiConversation)) {
			conversation = new MSharpMultiConversation(inContact, this, getFullGroupName(inRoomName));
		}
		updateConversationsList(conversation, true);
		return (MSharpMultiConversation)conversation;
	}

	/**
	 * Joins the room only when no group conversation with this name exists locally yet, using
	 * inLastMsgTimestamp as the history start. The given listener is notified in addition to the
	 * registered ones, so it may receive the change twice.
	 */
	public void joinMultiConversation(String multiChatName, List<IMSharpContact> inContacts, 
			IMSharpConversationsChangedListener inConversationsChangedListener, long inLastMsgTimestamp) throws Exception {		
		String roomName = getFullGroupName(multiChatName);
		MSharpConversation conversation = (MSharpConversation)conversations.getElementWithName(roomName);			
			if (conversation == null || !(conversation instanceof MSharpMultiConversation)) {
				conversation = new MSharpMultiConversation(inContacts, this, roomName);
				try {
					joinRoom(conversation, inLastMsgTimestamp);
				} catch (Exception e) {
					Log.e("MSCM.joinMultiCon", e.toString(), e);
					throw e;
				}
			} 
			updateConversationsList(conversation,true);
			inConversationsChangedListener.conversationsChanged(conversations, conversation);
	}
	
	/**
	 * Copies the list before joining so changes made during the joins cannot disturb the loop;
	 * one-to-one conversations are skipped, and each failure is only logged.
	 */
	public void rejoinMultiConversations() {
		List<IMSharpConversation> conversationsList = new ArrayList<>();
		for(IMSharpConversation conversation : conversations) {
			conversationsList.add(conversation);
		}
		List<IMSharpConversation> conversationsListCopy = new ArrayList<>(conversationsList);
		for (IMSharpConversation conversation : conversationsListCopy) {
			MSharpConversation sharpConversation = (MSharpConversation) conversation;
			if(!sharpConversation.isSingleConversation()) {
				try {
					boolean result = rejoinMultiConversation(sharpConversation);
					Log.i("MSCM.rejoinMultiConv", "join group: " + sharpConversation.getConversationName() + " result: " + result );
				} catch (Exception e) {
					Log.e("MSCM.rejoinMultiConv", e.toString());
				}
			}
		}
		conversationsListCopy.clear();
	}

	/**
	 * Retries once after an XMPPException. Because the finally block returns, any exception from
	 * the retry is discarded and false is returned.
	 */
	private boolean rejoinMultiConversation(MSharpConversation sharpConversation) {
		boolean result = false;
		try {
			result = joinConversation(sharpConversation);
		} catch(XMPPException xe) {
			Log.e("MSCM.rejoinMultiConv", xe.toString());
			result = joinConversation(sharpConversation);
		}catch (Exception e) {
			Log.e("MSCM.rejoinMultiConv", e.toString());
		} finally {
			return result;
		}
	}

	/**
	 * History starts at the last recorded group message time, or at now when none is recorded; for
	 * example, a last message one hour ago requests history since then, while none requests the
	 * last five minutes. It returns true whenever joinGroup returns, including when joinGroup has
	 * only logged an interrupt.
	 */
	private boolean joinConversation(MSharpConversation sharpConversation) throws XMPPException.XMPPErrorException{
		boolean result = false;
		try {
			MultiUserChat muc = multiChatManager.getMultiUserChat(JidCreate.entityBareFrom(sharpConversation.getConversationName()));
			long currentTimestamp = System.currentTimeMillis();
			long lastReceivedMessageTimestamp;
			if(mConversationLastMessageTimestampsMap.containsKey(sharpConversation.getId())) {
				lastReceivedMessageTimestamp = mConversationLastMessageTimestampsMap.get(sharpConversation.getId());
			} else {
				lastReceivedMessageTimestamp = currentTimestamp;
			}
			joinGroup(muc, getMyJid(), lastReceivedMessageTimestamp);
			result = true;
		} catch(XMPPException x) {
			throw x;
		} catch (Exception e) {
			Log.e("MSCM.joinConversation", e.toString());
		}
		return result;
	}

	/**
	 * An unknown name gets a throwaway conversation used only to build the room JID. The room is
	 * left if joined, the conversation is removed from the list, and deletion listeners run only
	 * when isGroupDeleted is true.
	 */
	public void leaveMultiConversation(String multiChatName, boolean isGroupDeleted) throws Exception {
		String roomName = getFullGroupName(multiChatName);
		MSharpConversation conversation = (MSharpConversation)conversations.getElementWithName(roomName);
		if (conversation == null || !(conversation instanceof MSharpMultiConversation)) {
			conversation = new MSharpMultiConversation(new ArrayList<IMSharpContact>(), this, roomName);
		}
		try {
			leaveRoom(conversation);
		}catch (Exception e) {
			Log.e("MSCM.leaveMultiCon", e.toString(), e);
			throw e;
		}
		conversations.updateOnDeleteOrLeave(conversation);
		if(isGroupDeleted) {
			for( IMSharpConversationsChangedListener l : conversationListeners) {
				l.conversationDeleted(conversations, conversation);
			}
		}
	}
	
	/**
	 * Invites the contacts to the room and refreshes its member roles; the list update passes
	 * false, so listeners are notified without a counter change.
	 */
	public void addContactsToMultiConversation(String multiChatName, List<IMSharpContact> inContacts) throws Exception {
		String roomName = getFullGroupName(multiChatName);
		MSharpConversation conversation = (MSharpConversation)conversations.getElementWithName(roomName);
		if (conversation == null || !(conversation instanceof MSharpMultiConversation)) {
			conversation = new MSharpMultiConversation(inContacts, this, roomName);
		}
		try {
			addContactsToExistingRoom(conversation, inContacts);
		} catch (Exception e) {
			Log.e("MSCM.addContactsToMC", e.toString(), e);
			throw e;
		}
		updateConversationsList(conversation,false);
	}	

	/**
	 * Joins and attaches listeners only when the room is not joined and the connection is live and
	 * authenticated. Member and owner lists are fetched and the room is bound to the conversation
	 * either way.
	 */
	private void joinRoom(final MSharpConversation inConversation, final long inLastMessageTimestamp) throws Exception {
		try {
			MultiUserChat room = multiChatManager.getMultiUserChat(JidCreate.entityBareFrom(inConversation.getConversationName()));

			if (!room.isJoined()
                    && room.getXmppConnection().isConnected()
                    && room.getXmppConnection().isAuthenticated()) {
				joinGroup(room, getMyJid(), inLastMessageTimestamp);

				room.addMessageListener(new MessageListener() {
					public void processMessage(Message message) {
						processReceivedMultiMessage(inConversation, message);
					}
				});

				room.addParticipantListener(new PresenceListener() {						
					@Override
					public void processPresence(Presence arg0) {
					}
				});		
			}
			List<Affiliate> participants = getMembers(room);
			addGroupMembers(inConversation, participants, IMSharpGroupMember.GroupRole.participant);
			 
			List<Affiliate> moderators = getOwners(room);
			addGroupMembers(inConversation, moderators, IMSharpGroupMember.GroupRole.moderator);
			
			inConversation.setChat(room);						
		} catch (SmackException.NoResponseException e) {
			Log.e("MSCM.joinRoom", e.toString());
			throw e;
		} catch (Exception e) {
			Log.e("MSCM.joinRoom", e.toString());
			throw e;
		}
	}

	/**
	 * Any failure yields an empty list, so callers can always iterate the result.
	 */
	private List<Affiliate> getOwners(MultiUserChat room) {
		List<Affiliate> owners = new ArrayList<Affiliate>();
		try {
			owners = room.getOwners();
		} catch (XMPPException e) {
			Log.e("MSCM.getModerators", e.toString());
		} catch (SmackException.NoResponseException e) {
			Log.e("MSCM.getModerators", e.toString());
		} catch (SmackException.NotConnectedException e) {
			Log.e("MSCM.getModerators", e.toString());
		} catch (InterruptedException e) {
			Log.e("MSCM.getModerators", e.toString());
		}
		return owners;
	}

	/**
	 * Affiliates not found among contacts become members with id 0, named by the part before '@';
	 * for example, "bob@svc" gives the name "bob". A JID without '@' makes substring throw.
	 */
	private void addGroupMembers(MSharpConversation inConversation, List<Affiliate> inOccupants, IMSharpGroupMember.GroupRole inGroupRole) {
		for (Affiliate occupant : inOccupants) {
			IMSharpContact mSharpContact = contacts.findMultiContact(occupant.getJid().toString());
			IMSharpGroupMember groupMember = null;
			if (mSharpContact != null) {
				groupMember = new MSharpGroupMember(mSharpContact, inGroupRole);
			} else {
				groupMember = new MSharpGroupMember(0, occupant.getJid().toString().substring(0, occupant.getJid().toString().indexOf('@')),
						occupant.getJid().toString(), null, inGroupRole);
			}
			inConversation.addGroupMember(groupMember);
		}
	}

	/**
	 * Like getOwners, any failure returns an empty list.
	 */
	private List<Affiliate> getMembers(MultiUserChat room) {
		List<Affiliate> memberList = new ArrayList<Affiliate>();
		try {
			memberList = room.getMembers();
		} catch (XMPPException e) {
			Log.e("MSCM.getMemebers", e.toString());
		} catch (SmackException.NoResponseException e) {
			Log.e("MSCM.getMemebers", e.toString());
		} catch (SmackException.NotConnectedException e) {
			Log.e("MSCM.getMemebers", e.toString());
		} catch (InterruptedException e) {
			Log.e("MSCM.getMemebers", e.toString());
		}
		return memberList;
	}

	/**
	 * Returns the room's participant-role occupants, or an empty list on any failure.
	 */
	private List<Occupant> getParticipant(MultiUserChat room) {
		List<Occupant> participantList = new ArrayList<Occupant>();
		try {
			participantList = (List<Occupant>) room.getParticipants();
		} catch (XMPPException e) {
			Log.e("MSCM.getParticipants", e.toString());
		} catch (SmackException.NoResponseException e) {
			Log.e("MSCM.getParticipants", e.toString());
		} catch (SmackException.NotConnectedException e) {
			Log.e("MSCM.getParticipants", e.toString());
		} catch (InterruptedException e) {
			Log.e("MSCM.getMemebers", e.toString());
		}
		return participantList;
	}
	
	/**
	 * Leaving is attempted only when the room reports it is joined; errors are logged and
	 * rethrown.
	 */
	private void leaveRoom(final MSharpConversation inConversation) throws Exception {
		try {
			MultiUserChat room;
			room = multiChatManager.getMultiUserChat(JidCreate.entityBareFrom(inConversation.getConversationName()));
			if (room.isJoined()) {
				room.leave();
			}
		} catch (Exception e) {
			Log.e("MSCM.leaveRoom", e.toString());
			throw e;
		}
	}

	/**
	 * Moves a contact from the original list to the target list, removing its first equal entry
	 * from the original; our own contact is left where it is.
	 */
	private void modifyMSharpContactLists(List<IMSharpContact> orignalContacts, 
			List<IMSharpContact> mSharpContactList, IMSharpContact mSharpContact) {
		if (!mSharpContact.getUserName().equals(getMyJid())) {
			mSharpContactList.add(mSharpContact);
			int ix;
			if ( (ix = orignalContacts.indexOf(mSharpContact)) > -1 ) {
				orignalContacts.remove(ix);
			}
		}
	}

	/**
	 * Creates the room with our bare JID as nickname and submits its configuration before inviting
	 * anyone. If the server's form lacks any of the named fields, getField returns null and the
	 * call throws, which is rethrown to the caller.
	 */
	private void createRoom(final MSharpConversation inConversation) throws Exception {
		MultiUserChat room;
		try {
			room = multiChatManager.getMultiUserChat(JidCreate.entityBareFrom(inConversation.getConversationName()));

			room.create(Resourcepart.from(getMyJid()));

			Form form = room.getConfigurationForm().createAnswerForm(); 
			List<String> owner = new ArrayList<String>();
			owner.add(getMyJid());
			form.setAnswer("muc#roomconfig_roomowners", owner);
			form.getField("muc#roomconfig_persistentroom").addValue("1");
			form.getField("muc#roomconfig_allowinvites").addValue("1");
			form.getField("muc#roomconfig_enablelogging").addValue("1");
			form.getField("x-muc#roomconfig_reservednick").addValue("1");
			form.getField("x-muc#roomconfig_canchangenick").addValue("1");
			form.getField("x-muc#roomconfig_registration").addValue("1"); 
			form.getField("muc#roomconfig_passwordprotectedroom").addValue("0");
			List<String> maxUsers = new ArrayList<String>();
			// Caps the room at 50 occupants.
			maxUsers.add("50");
			form.setAnswer("muc#roomconfig_maxusers", maxUsers);
			form.getField("muc#roomconfig_membersonly").addValue("1"); 

			room.sendConfigurationForm(form);
			// We are added as moderator, falling back to an id-0 member built from the login name
			// when we are not in our own contact list.
			IMSharpContact mSharpContact = contacts.findContact(getMyJid());
			IMSharpGroupMember groupMember = null;
			if (mSharpContact != null) {
				groupMember = new MSharpGroupMember(mSharpContact, IMSharpGroupMember.GroupRole.moderator);
			} else {
				groupMember = new MSharpGroupMember(0, loginDetails.getUserName(),
						getMyJid(), null, IMSharpGroupMember.GroupRole.moderator);
			}
			inConversation.addGroupMember(groupMember);
			// Each contact is invited with an empty reason and recorded locally as a participant,
			// without waiting for them to accept.
			if (inConversation.getContacts().size() > 0 ) {
				List<IMSharpContact> contacts = inConversation.getContacts();
				for (IMSharpContact contact : contacts) {
					room.invite(JidCreate.entityBareFrom(contact.getUserName()), "");
					groupMember = new MSharpGroupMember(contact, IMSharpGroupMember.GroupRole.participant);
					inConversation.addGroupMember(groupMember);
				}
			}
			room.addMessageListener(new MessageListener() {
				public void processMessage(Message message) {
					processReceivedMultiMessage(inConversation, message);
				}
			});	
			// The room is bound last, so an exception anywhere above leaves the conversation
			// without a chat.
			inConversation.setChat(room);
		} catch (XMPPException e) {
			Log.e("MSCM.createRoom", e.toString());
			throw e;
		} catch (Exception e) {
			Log.e("MSCM.createRoom", e.toString());
			throw e;
		}
	}
	
	/**
	 * Joins the room first if needed, using the last recorded message time as the history start.
	 * It then invites only contacts that match no current member, refreshes the roles from the
	 * server, and records the new contacts locally.
	 */
	private void addContactsToExistingRoom(final MSharpConversation inConversation, List<IMSharpContact> inNewContacts) throws Exception {
		try {
			MultiUserChat room = multiChatManager.getMultiUserChat(JidCreate.entityBareFrom(inConversation.getConversationName()));
			if(!room.isJoined()) {
				long currentTimestamp = System.currentTimeMillis();
				long lastReceivedMessageTimestamp;
				if(mConversationLastMessageTimestampsMap.containsKey(inConversation.getId())) {
					lastReceivedMessageTimestamp = mConversationLastMessageTimestampsMap.get(inConversation.getId());
				} else {
					lastReceivedMessageTimestamp = currentTimestamp;
				}
				joinGroup(room, getMyJid(), lastReceivedMessageTimestamp);
				room.addMessageListener(new MessageListener() {
					public void processMessage(Message message) {
						processReceivedMultiMessage(inConversation, message);
					}
				});
			}
			List<Affiliate> existingContacts = getMembers(room); 
			List<IMSharpContact> newContactsList = new ArrayList<>();
			for (IMSharpContact contact : inNewContacts) {
				if(!isContactExistsInOccupants(existingContacts, contact)) {
					newContactsList.add(contact);
				}
			}
			if (newContactsList.size() > 0 ) {				 
				for (IMSharpContact contact : newContactsList) {
					room.invite(JidCreate.entityBareFrom(contact.getUserName()), "");
				}
			}
			addGroupMembers(inConversation, getMembers(room), IMSharpGroupMember.GroupRole.participant);
			addGroupMembers(inConversation, getOwners(room), IMSharpGroupMember.GroupRole.moderator);
			for (IMSharpContact contact : newContactsList) {
				inConversation.addContact(contact);
			}
			inConversation.setChat(room);
		} catch (XMPPException e) {
			Log.e("MSCM.addContactsToRoom", e.toString());
			throw e;
		} catch (Exception e) {
			Log.e("MSCM.addContactsToRoom", e.toString());
			throw e;
		}
	}

	private String getRandomUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Matches by substring on either the full or the short user name; for example, a short name
	 * "al" also matches "alice@svc".
	 */
	private boolean isContactExistsInOccupants(List<Affiliate> inOccupants, IMSharpContact inMSharpContact) {
		for (final Affiliate occupant : inOccupants) {
			if (occupant.getJid().toString().contains(inMSharpContact.getUserName())
					|| occupant.getJid().toString().contains(inMSharpContact.getShortUserName())) {
				return true;
			}
		}
		return false;
	}
	
	public void setLoginDetails(IMSharpLoginDetails inLoginDetails) {
		this.loginDetails = inLoginDetails;
	}
	
	public IMSharpLoginDetails getLoginDetails() {
		return this.loginDetails;
	}
	
	/**
	 * Drops stanzas without a body or a stanza id. Our own echoes produce a DELIVERED_TO_SERVER
	 * status only when they carry a server timestamp and no delay element, so copies replayed from
	 * history are ignored. Other senders' stanzas go to the file URL, base64 or text handlers.
	 */
	private synchronized void processReceivedMultiMessage(final MSharpConversation conversation,
														  Message inMessage) {
		String inBody = inMessage.getBody();
		String messageId = inMessage.getStanzaId();
		String fromJid = inMessage.getFrom().toString();

		if (inBody == null || messageId == null) {
			return;
		}

		if(fromJid.contains(getMyJid())) {
			// this is a self message
			// check if this is sent to server or delivered by server
			StandardExtensionElement serverTimestampExtension = (StandardExtensionElement) inMessage.getExtension(SERVER_TIMESTAMP_ELEMENT, SERVER_TIMESTAMP_NAMESPACE);
			// check if this is an old history message
			DelayInformation mDelayTimeStamp = (DelayInformation) inMessage.getExtension(DELAY_ELEMENT, DELAY_NAMESPACE);

			if(serverTimestampExtension != null && mDelayTimeStamp == null) {
				String serverId = inMessage.getStanzaId();
				SimpleMSharpStatusMessage statusMessage = new SimpleMSharpStatusMessage(serverId, MSharpMessageStatus.DELIVERED_TO_SERVER);
				statusMessage.setServerDate(getServerTimestampFromMessage(inMessage));
				receivingQueue.add(new MessageQueueData(conversation, statusMessage));
			}
			return;
		}

		StandardExtensionElement fileUrlExtension = (StandardExtensionElement) inMessage.getExtension(FILE_URL_ELEMENT, FILE_URL_NAMESPACE);

		StandardExtensionElement base64FileExtension = (StandardExtensionElement) inMessage.getExtension(BASE64_FILE_ELEMENT, BASE64_FILE_NAMESPACE);

		if (fileUrlExtension != null) {
			final String fileURL = fileUrlExtension.getFirstElement(FILE_URL_ELEMENT).getText();
			processReceivedFileInfoMessage(conversation, inMessage, fileURL);
		} else if (base64FileExtension != null) {
			final String base64EncodedFile = base64FileExtension.getFirstElement(BASE64_FILE_ELEMENT).getText();
			final StandardExtensionElement fileNameExtension = (StandardExtensionElement) inMessage.getExtension(FILE_NAME_ELEMENT, FILE_NAME_NAMESPACE);
			final String fileName = fileNameExtension.getFirstElement(FILE_NAME_ELEMENT).getText();

			processReceivedBase64FileMessage(conversation, inMessage, base64EncodedFile, fileName);
		} else {
			processReceivedMessage(conversation, inMessage);
		}
	}

	/**
	 * For groups, the sender key is the from JID's text from its last '+' onward; for example,
	 * ".../a+b" gives "+b". A from JID without '+' makes substring(-1) throw. Unknown senders keep
	 * their full from JID as the sender name.
	 */
	private synchronized void processReceivedMessage(final MSharpConversation conversation, Message inMessage) {

		String inBody = inMessage.getBody();
		String inServerId = inMessage.getStanzaId();
				
		if (inBody == null) return;
		
		SimpleMSharpTextMessage receivedMessage = new SimpleMSharpTextMessage();
		receivedMessage.setServerId(inServerId);										
		receivedMessage.setMessage(inBody);
		
		IMSharpContact mSharpContact = null;
		if(conversation.isSingleConversation()) {
			mSharpContact = contacts.findContact(inMessage.getFrom().toString());
		} else {
			String fromJid = inMessage.getFrom().toString();
			int atLoc = fromJid.lastIndexOf("+");
			fromJid = fromJid.substring(atLoc);
			mSharpContact = contacts.findMultiContact(fromJid);
		}
		if (mSharpContact != null) {
			receivedMessage.setSender(mSharpContact);			
		} else {
			receivedMessage.setSenderName(inMessage.getFrom().toString());
		}
		receivedMessage.setMessageSource(IMSharpMessage.MSharpMessageSource.RECEIVED_MESSAGE);
		receivedMessage.setMessageStatus(MSharpMessageStatus.RECEIVED);
		Date messageDate = getTimestampFromMessage(inMessage);
		receivedMessage.setMessageDate(messageDate);
		Date serverDate = getServerTimestampFromMessage(inMessage);
		receivedMessage.setServerDate(serverDate);
		receivingQueue.add(new MessageQueueData(conversation, receivedMessage));
	}	
		
	/**
	 * Downloads on a new thread. The sender's name comes from the contact's short name, otherwise
	 * from the from JID: for a group, the text after '/' is used, then everything before '@'.
	 */
	private synchronized void processReceivedFileInfoMessage(final MSharpConversation inConversation, final Message inMessage, final String inFileUrl) {
		Thread fileMessageThread = new Thread(new Runnable() {

			public void run() {
				try {
					IMSharpContact contact = contacts.findContact(inMessage.getFrom().toString());
					String userName;
					if (contact != null) {
						userName = contact.getShortUserName();
					} else {
						String from = inMessage.getFrom().toString();
						if (!inConversation.isSingleConversation() && from.indexOf('/') > -1) {
							// in a group the sender is the occupant nickname
							from = from.substring(from.indexOf('/') + 1);
						}
						userName = from.substring(0, from.indexOf("@"));
					}
					String fileName = getFileNameFromFtp(inFileUrl);
					// the stored file name is prefixed with the sender's user name and "_"
					String newFileName = fileName.substring(userName.length() + 1);
					String newFilePath = onFileReceivingStart(newFileName);
					final SimpleMSharpFileMessage fileMessage = (SimpleMSharpFileMessage)MSharpUtilsFactory.createSimpleFileMessage(contact, newFileName, newFilePath, inMessage.getStanzaId());
					fileMessage.setSenderName(inMessage.getFrom().toString());
					// The file message is queued before downloading, under the stanza id, so the
					// RECEIVED or CANCELED status queued later applies to it.
					receivingQueue.add(new MessageQueueData(inConversation, fileMessage));

					FTPClient ftpClient = new FTPClient();		
	
					try {
					ftpClient.connect(MSharpFtpConnectionDetails.getServerAddress(), MSharpFtpConnectionDetails.getServerPort());
					boolean ok = ftpClient.login(MSharpFtpConnectionDetails.getUsername(), MSharpFtpConnectionDetails.getPassword());
					// A failed login cancels the message; the finally block below still
					// disconnects.
					if (!ok) {
						cancelMessageIfItIsNotReceived(inConversation, inMessage.getStanzaId());
						return;
					}
					ftpClient.enterLocalPassiveMode();
					ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
	
					if (fileName != null) {
						// If no listener supplied a path, new File(null) throws, and the outer
						// catch cancels the message.
						OutputStream outputStream = new FileOutputStream(new File(newFilePath));
						boolean success;
						try {
							success = ftpClient.retrieveFile(fileName, outputStream);
						} finally {
							outputStream.close();
						}
						
						ftpClient.logout();
						ftpClient.disconnect();
                        if (success) {
							SimpleMSharpStatusMessage statusMessage = new SimpleMSharpStatusMessage(fileMessage.getServerId(), MSharpMessageStatus.RECEIVED);
							receivingQueue.add(new MessageQueueData(inConversation, statusMessage));
                        } else {
							cancelMessageIfItIsNotReceived(inConversation, inMessage.getStanzaId());
                        }
					}
					} finally {
						// Disconnects on every exit path where the connection is still open, such
						// as a failed login or an exception.
						if (ftpClient.isConnected()) {
							ftpClient.disconnect();
						}
					}
				} catch (IOException ex) {
					Log.e("processReceivedFIM.IOE", ex.toString());
					cancelMessageIfItIsNotReceived(inConversation, inMessage.getStanzaId());
                }catch (Exception e) {
					Log.e("processReceivedFIM", e.toString());
					cancelMessageIfItIsNotReceived(inConversation, inMessage.getStanzaId());
				}
			}
		});
		fileMessageThread.start();
	}

	/**
	 * Decodes with Android's URL_SAFE alphabet and writes the file before queuing anything. The
	 * file message is queued directly as RECEIVED, with no separate status message; any failure
	 * queues CANCELED for the stanza id instead.
	 */
	private synchronized void processReceivedBase64FileMessage(final MSharpConversation inConversation, final Message inMessage, final String inBase64EncodedFile, final String inFileName) {
		Thread fileMessageThread = new Thread(new Runnable() {
			public void run() {
				try {
					IMSharpContact mSharpContact = null;
					if(inConversation.isSingleConversation()) {
						mSharpContact = contacts.findContact(inMessage.getFrom().toString());
					} else {
						String fromJid = inMessage.getFrom().toString();
						int atLoc = fromJid.lastIndexOf("+");
						fromJid = fromJid.substring(atLoc);
						mSharpContact = contacts.findMultiContact(fromJid);
					}

					String fileName = FilenameUtils.getName(inFileName);
					String newFilePath = onFileReceivingStart(fileName);
					byte[] byteArray = Base64.decode(inBase64EncodedFile, Base64.URL_SAFE);
					File file = new File(newFilePath);
					FileUtils.writeByteArrayToFile(file, byteArray);

					final SimpleMSharpFileMessage imFileMessage = (SimpleMSharpFileMessage)MSharpUtilsFactory.createSimpleFileMessage(mSharpContact, fileName, newFilePath, inMessage.getStanzaId());
					imFileMessage.setServerDate(getServerTimestampFromMessage(inMessage));
					imFileMessage.setSenderName(inMessage.getFrom().toString());
					imFileMessage.setMessageStatus(MSharpMessageStatus.RECEIVED);
					receivingQueue.add(new MessageQueueData(inConversation, imFileMessage));
				} catch (Exception e) {
					Log.e("processReceivedFIM", e.toString());
					cancelMessageIfItIsNotReceived(inConversation, inMessage.getStanzaId());
				}
			}
		});

		fileMessageThread.start();
	}

	/**
	 * valueOf requires the exact constant name; unknown text throws, the exception is logged, and
	 * nothing is queued.
	 */
	private synchronized void processReceivedMissedCallMessage(final MSharpConversation inConversation,
																final Message inMessage, final String inCallMessageType) {
		Thread fileMessageThread = new Thread(new Runnable() {
			public void run() {
				try {
					SimpleMSharpCallMessage callMessage = new SimpleMSharpCallMessage();
					callMessage.setServerId(inMessage.getStanzaId());
					callMessage.setCallMessageType(IMSharpMessage.MSharpCallMessageType.valueOf(inCallMessageType));

					IMSharpContact mSharpContact = getContactFromMessage(inConversation, inMessage);
					if (mSharpContact != null) {
						callMessage.setSender(mSharpContact);
					} else {
						callMessage.setSenderName(inMessage.getFrom().toString());
					}
					callMessage.setMessageSource(IMSharpMessage.MSharpMessageSource.RECEIVED_MESSAGE);
					callMessage.setMessageStatus(MSharpMessageStatus.RECEIVED);
					Date messageDate = getTimestampFromMessage(inMessage);
					callMessage.setMessageDate(messageDate);
					Date serverDate = getServerTimestampFromMessage(inMessage);
					callMessage.setServerDate(serverDate);
					receivingQueue.add(new MessageQueueData(inConversation, callMessage));
				} catch (Exception e) {
					Log.e("MSCM.processReceivedMissedCallMessage", e.toString());
				}
			}
		});

		fileMessageThread.start();
	}

	/**
	 * Uses the same sender lookup as processReceivedMessage, including the substring from the last
	 * '+' for groups.
	 */
	private IMSharpContact getContactFromMessage(MSharpConversation inConversation, Message inMessage) {
		IMSharpContact mSharpContact;
		if(inConversation.isSingleConversation()) {
			mSharpContact = contacts.findContact(inMessage.getFrom().toString());
		} else {
			String fromJid = inMessage.getFrom().toString();
			int atLoc = fromJid.lastIndexOf("+");
			fromJid = fromJid.substring(atLoc);
			mSharpContact = contacts.findMultiContact(fromJid);
		}
		return mSharpContact;
	}

	/**
	 * Queues a CANCELED status for the id without checking the message's current state.
	 */
	private void cancelMessageIfItIsNotReceived(MSharpConversation inConversation, String inStanzaId) {
		SimpleMSharpStatusMessage statusMessage = new SimpleMSharpStatusMessage(inStanzaId, MSharpMessageStatus.CANCELED);
		receivingQueue.add(new MessageQueueData(inConversation, statusMessage));
	}

	/**
	 * Returns the last path segment of the URL, or null if extracting it fails.
	 */
	private String getFileNameFromFtp(String inFileURL) {
		String fileName = null;
		try {
			fileName = FilenameUtils.getName(inFileURL);	
		}catch (Exception e) {
			Log.e("MSCM.getFileNameFromFtp", e.toString());
		}
		return fileName;
	}

	private String getFullGroupName(String multiChatName) {
		String confBoundary = "@" + conference + "." + serviceName;
		if(multiChatName.isEmpty()) {
			return getRandomUUID() + confBoundary;
		} else if (multiChatName.contains(confBoundary)) {
			return multiChatName;
		}
		return (multiChatName + confBoundary);
	}

	/**
	 * Pairs a conversation with a message for both queues. It does not override equals, so the
	 * queues' contains checks compare wrappers by identity.
	 */
	private class MessageQueueData
	{
		public MessageQueueData(MSharpConversation inConversation, IMSharpMessage inMessage) {
			super();
			this.conversation = inConversation;
			this.message = inMessage;
		}
		MSharpConversation conversation;
		IMSharpMessage message;
	}
	
	/**
	 * Sends to the first contact's full JID with resource, on its own thread. A null or empty JID
	 * skips the transfer and queues CANCELED. The server id travels as the stream description,
	 * which the receiving side uses as its message id.
	 */
	private void sendFileMessageViaXmpp(final MSharpConversation inConversation, final IMSharpMessage inMessage) {
			new Thread(new Runnable() {

		public void run() {			
		IMSharpFileMessage fileMessage = (IMSharpFileMessage) inMessage;
		String someoneJID = inConversation.getContacts().get(0).getFullJID();
		MSharpMessageStatus status = MSharpMessageStatus.CANCELED;
		OutgoingFileTransfer transfer = null;
		if (someoneJID != null && someoneJID.length() != 0) {
			try {
				transfer = fileTransferManager.createOutgoingFileTransfer(JidCreate.entityFullFrom(someoneJID));
			} catch (XmppStringprepException e) {
				Log.e("MCM.sendFileMessageViaXmpp", e.getMessage());
				receivingQueue.add(new MessageQueueData(inConversation, new SimpleMSharpStatusMessage(fileMessage.getServerId(), status)));
				return;
			}
			transfer.sendStream(fileMessage.getFile(), fileMessage.getFileName(), fileMessage.getFileSize(), inMessage.getServerId());

			// Polls every 100 ms until the transfer finishes; interrupts are ignored.
			while(!transfer.isDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {

				}
			}

			if(transfer.getStatus() == FileTransfer.Status.cancelled || transfer.getStatus() == FileTransfer.Status.refused || transfer.getStatus() == FileTransfer.Status.error) {
				status = MSharpMessageStatus.CANCELED;
			} else {
				status = MSharpMessageStatus.SENT;
			}
		} 
		SimpleMSharpStatusMessage statusMessage = new SimpleMSharpStatusMessage(fileMessage.getServerId(), status);
		receivingQueue.add(new MessageQueueData(inConversation, statusMessage));
		}
		}).start();
	}

	/**
	 * Uploads the file, for example as "/bob_photo.jpg" for user "bob". Only after a successful
	 * upload does it send an empty-body stanza with the timestamp and the file URL. The final
	 * status, SENT or CANCELED, is queued in every case.
	 */
	private void sendFileMessageViaFtp(final MSharpConversation inConversation, final IMSharpMessage inMessage) {
		new Thread(new Runnable() {
			public void run() {
			FTPClient ftpClient = new FTPClient();
			final IMSharpFileMessage fileMessage = (IMSharpFileMessage) inMessage;
			MSharpMessageStatus status = MSharpMessageStatus.CANCELED;
			try {
					ftpClient.connect(MSharpFtpConnectionDetails.getServerAddress(), MSharpFtpConnectionDetails.getServerPort());
					boolean ok = ftpClient.login(MSharpFtpConnectionDetails.getUsername(), MSharpFtpConnectionDetails.getPassword());
					if (ok) {
						ftpClient.enterLocalPassiveMode();
						ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
						boolean success = ftpClient.storeFile("/" + loginDetails.getUserName() + "_" + fileMessage.getFileName(), fileMessage.getFile());
						ftpClient.logout();
						ftpClient.disconnect();

						if (success) {
							Message message = new Message(); 
							message.setStanzaId(inMessage.getServerId());
							DeliveryReceiptRequest.addTo(message);
							message.setBody("");
							message.addExtension(StandardExtensionElement.builder(TIMESTAMP_ELEMENT, TIMESTAMP_NAMESPACE).addElement(TIMESTAMP_ELEMENT, String.valueOf(inMessage.getMessageDate().getTime())).build());
							if (fileMessage.getFileUrl() != null) {
								message.addExtension(StandardExtensionElement.builder(FILE_URL_ELEMENT, FILE_URL_NAMESPACE).addElement(FILE_URL_ELEMENT, fileMessage.getFileUrl()).build());
							}
							if (inConversation.isSingleConversation()) {
								((Chat) inConversation.getChat()).sendMessage(message);
							} else {
								((MultiUserChat) inConversation.getChat()).sendMessage(message);
							}		
							status = MSharpMessageStatus.SENT;
						}
					}
			} catch (IOException ex) {
				Log.e("sendFileMessageFtp.IOE", ex.toString());
			} catch (Exception e) {  
				Log.e("MSCM.sendFileMessageFtp", e.toString());
			} finally {
				if (ftpClient.isConnected()) {
					try {
						ftpClient.disconnect();
					} catch (IOException e) {
						Log.e("MSCM.sendFileMessageFtp", e.toString());
					}
				}
			}
			SimpleMSharpStatusMessage statusMessage = new SimpleMSharpStatusMessage(fileMessage.getServerId(), status);
			receivingQueue.add(new MessageQueueData(inConversation, statusMessage));
				}
				}).start();
	}

	/**
	 * The body holds the file name, and the payload goes in the base64 extension. The receiver
	 * decodes with URL_SAFE, so getBase64EncodedFile must use that alphabet. The status becomes
	 * SENT once the stanza is handed to the chat, and stays CANCELED if anything throws.
	 */
	private void sendFileMessageViaXmppBase64(final MSharpConversation inConversation, final IMSharpMessage inMessage) {
		new Thread(new Runnable() {
			public void run() {
		IMSharpFileMessage fileMessage = (IMSharpFileMessage) inMessage;
		MSharpMessageStatus status = MSharpMessageStatus.CANCELED;
			try {

				Message message = new Message();
				message.setStanzaId(inMessage.getServerId());
				DeliveryReceiptRequest.addTo(message);

				message.setBody(fileMessage.getFileName());
				message.addExtension(StandardExtensionElement.builder(TIMESTAMP_ELEMENT, TIMESTAMP_NAMESPACE).addElement(TIMESTAMP_ELEMENT, String.valueOf(inMessage.getMessageDate().getTime())).build());

				message.addExtension(StandardExtensionElement.builder(BASE64_FILE_ELEMENT, BASE64_FILE_NAMESPACE).addElement(BASE64_FILE_ELEMENT, fileMessage.getBase64EncodedFile()).build());
				message.addExtension(StandardExtensionElement.builder(FILE_NAME_ELEMENT, FILE_NAME_NAMESPACE).addElement(FILE_NAME_ELEMENT, fileMessage.getFileName()).build());

				if (inConversation.isSingleConversation()) {
					((Chat) inConversation.getChat()).sendMessage(message);
				} else {
					((MultiUserChat) inConversation.getChat()).sendMessage(message);
				}
				status = MSharpMessageStatus.SENT;
			} catch (Exception e) {
				Log.e("sendFileBase64", e.toString());
			}
			SimpleMSharpStatusMessage statusMessage = new SimpleMSharpStatusMessage(fileMessage.getServerId(), status);
			receivingQueue.add(new MessageQueueData(inConversation, statusMessage));
		}
		}).start();
	}

	/**
	 * The stanza has no body; the call type rides in its extension. Only one-to-one conversations
	 * send it; for a group, CANCELED is queued without sending.
	 */
	private void sendCallMessage(final MSharpConversation inConversation, final IMSharpMessage inMessage) {
		try {
			IMSharpCallMessage callMessage = (IMSharpCallMessage)inMessage;
			Message message = new Message();
			message.setStanzaId(inMessage.getServerId());
			DeliveryReceiptRequest.addTo(message);
			message.addExtension(StandardExtensionElement.builder(TIMESTAMP_ELEMENT, TIMESTAMP_NAMESPACE).addElement(TIMESTAMP_ELEMENT, String.valueOf(inMessage.getMessageDate().getTime())).build());
			message.addExtension(StandardExtensionElement.builder(CALL_TYPE_ELEMENT, CALL_TYPE_NAMESPACE).addElement(CALL_TYPE_ELEMENT, String.valueOf(callMessage.getCallMessageType())).build());

			MSharpMessageStatus status = MSharpMessageStatus.CANCELED;
			if (inConversation.isSingleConversation()) {
				((Chat) inConversation.getChat()).sendMessage(message);
				status = MSharpMessageStatus.SENT;
			}
			SimpleMSharpStatusMessage statusMessage = new SimpleMSharpStatusMessage(inMessage.getServerId(), status);
			receivingQueue.add(new MessageQueueData(inConversation, statusMessage));
		} catch (Exception e) {
			Log.e("MSCM.sendCallMessage", e.toString());
		}
	}

	/**
	 * For example, participant "bob@svc/phone" gives the user name "bob@svc".
	 */
	private MSharpContact createContactFromChatDirectly(Chat inChat) {
		MSharpContact contact = new MSharpContact(this);
		String participant = inChat.getParticipant().toString();
		// strip the resource part, if any
		int indexLastSlash = participant.lastIndexOf("/");
		contact.setUserName(indexLastSlash > -1 ? participant.substring(0, indexLastSlash) : participant);
		return contact;
	}

	/**
	 * For example, user "bob" with service "svc" gives "bob@svc". This throws if setLoginDetails
	 * has not been called.
	 */
	private String getMyJid() {
		return loginDetails.getUserName()+"@"+serviceName;
	}

	/**
	 * Holds a room invitation that arrived before receiving started, so startReceiving can replay
	 * it with the inviter's JID.
	 */
	private class Invitation {
		public Invitation(MultiUserChat inChat, String inInviter, Message inMessage) {
			super();
			this.chat = inChat;
			this.inviter = inInviter;
			this.message = inMessage;
		}
		MultiUserChat chat;
		String inviter;
		Message message;
	}	
}
