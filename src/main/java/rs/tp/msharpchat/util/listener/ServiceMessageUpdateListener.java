/*
 * Updates stored messages from message update events and passes each event, together with the
 * stored message, to the service. Status messages write the new status, and also the server date
 * when one is given; other message types only read the stored copy. If no stored message is found,
 * the event is logged and the service is not called.
 */
package rs.tp.msharpchat.util.listener;

import android.util.Log;

import com.tp.msharp.client.message.IMSharpMessage;
import com.tp.msharp.client.message.IMSharpMessagesUpdatedListener;

import rs.tp.msharpchat.IMessageUpdated;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.Message;

public class ServiceMessageUpdateListener implements IMSharpMessagesUpdatedListener {

    /**
     * Receives each update together with its stored message.
     */
    IMessageUpdated service;

    public ServiceMessageUpdateListener(IMessageUpdated inService) {
        this.service = inService;
    }

    @Override
    public void onMessagesUpdated(IMSharpMessage inMessage, int inConversationId) {
        Message msg;
        if (inMessage.getMessageType().equals(IMSharpMessage.MSharpMessageType.STATUS_MESSAGE)) {
            // With no server date, only the status is written; otherwise the status and the date
            // are written together.
            if (inMessage.getServerDate() == null) {
                msg = SessionData.getDatabaseManager().updateMessageStatusByOriginalId(inMessage.getServerId(), inMessage.getMessageStatus().toString());
            } else {
                msg = SessionData.getDatabaseManager().updateMessage(inMessage.getServerId(), inMessage.getMessageStatus().toString(), inMessage.getServerDate());
            }
        } else {
            // Non-status messages change nothing in the database; the stored copy is only read.
            msg = SessionData.getDatabaseManager().getMessageByOriginalId(inMessage.getServerId());
        }
        // A null result means no stored message matched the server id.
        if (msg != null) {
            this.service.messageUpdated(inMessage, inConversationId, msg);
        } else {
            Log.e("SMUL.onMessageUpdated", "Message is NULL!!! Server id: " + inMessage.getServerId());
        }
    }
}
