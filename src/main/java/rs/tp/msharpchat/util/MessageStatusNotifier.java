/*
 * Sends read receipts for a conversation that has just been read. It pauses briefly, then loads
 * from the local database the messages for this conversation that are waiting for a read receipt.
 * Single chats are looked up by the contact's user name and group chats by conversation name, both
 * for the current user's id. Each received message still in READ_TO_BE_SENT gets a READ status
 * message, and its local row is then set to READ by original id.
 */
package rs.tp.msharpchat.util;

import android.util.Log;

import com.tp.msharp.client.contact.IMSharpContact;
import com.tp.msharp.client.contact.IMSharpConversation;
import com.tp.msharp.client.contact.IMSharpMessageStatusNotifier;
import com.tp.msharp.client.message.IMSharpMessage;
import com.tp.msharp.client.message.MSharpMessageStatus;
import com.tp.msharp.client.utils.MSharpUtilsFactory;

import java.util.ArrayList;
import java.util.List;

import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.Message;

public class MessageStatusNotifier implements IMSharpMessageStatusNotifier {

    public MessageStatusNotifier() {
    }

    @Override
    public void notifyRead(IMSharpConversation inConversation) {
        try {
            // Blocks the calling thread for 300 ms. If the wait is interrupted, the catch only
            // logs it and no receipt is sent on this call.
            Thread.sleep(300L);
            List<Message> messagesToNotifyReadList = new ArrayList<>();
            if (inConversation.isSingleConversation()) {
                // A single conversation is looked up through its first contact only.
                IMSharpContact contact = inConversation.getContacts().get(0);
                messagesToNotifyReadList = SessionData.getDatabaseManager().getMessagesToNotifyReadByContactUserName(
                        contact.getUserName(), SessionData.getUser_2().getId());
            } else {
                messagesToNotifyReadList = SessionData.getDatabaseManager().getMultiConversationMessagesToNotifyReadByConversationName(
                        inConversation.getConversationName(), SessionData.getUser_2().getId());
            }

            for (Message message : messagesToNotifyReadList) {
                // Sent messages and messages in any other state are skipped. After the local
                // update, a message no longer has READ_TO_BE_SENT, so a later call will not send
                // its receipt again.
                if (message.getMessageSource() == IMSharpMessage.MSharpMessageSource.RECEIVED_MESSAGE &&
                        message.getMessageStatus() == MSharpMessageStatus.READ_TO_BE_SENT) {
                    // The receipt carries the original id of the message. The local status is
                    // changed only after sendStatusMessage returns.
                    inConversation.sendStatusMessage(MSharpUtilsFactory
                            .createStatusMessage(message.getOriginalId(), MSharpMessageStatus.READ));
                    // update status of local database
                    SessionData.getDatabaseManager().updateMessageStatusByOriginalId(message.getOriginalId(),
                            MSharpMessageStatus.READ.toString());
                }
            }
        } catch (InterruptedException e) {
            Log.e("MSN", e.getMessage());
        }
    }
}
