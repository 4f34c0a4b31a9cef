/*
 * Answers read-status requests for messages. When a peer asks whether a message was read, the
 * stored copy is checked and a READ status is sent back only if it is marked read. If there is no
 * stored copy, the peer is told to stop asking. When a peer says to stop asking, the stored
 * message is marked so its status is not checked.
 */
package rs.tp.msharpchat.util.listener;

import android.util.Log;

import com.tp.msharp.client.contact.IMSharpConversation;
import com.tp.msharp.client.message.IMSharpMessage;
import com.tp.msharp.client.message.IMSharpRequestMessageStatusReceivedListener;
import com.tp.msharp.client.message.MSharpMessageStatus;
import com.tp.msharp.client.utils.MSharpUtilsFactory;

import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.Message;

public class RequestMessageStatusReceivedListener implements IMSharpRequestMessageStatusReceivedListener {
    @Override
    public synchronized void onRequestMessageStatusReceived(IMSharpConversation inConversation, IMSharpMessage inMessage) {
        try {
            // Non-status messages are ignored.
            if (inMessage.getMessageType() == IMSharpMessage.MSharpMessageType.STATUS_MESSAGE) {
                if (inMessage.getMessageStatus() == MSharpMessageStatus.REQUEST_READ) {
                    sendResponse(inConversation, inMessage);
                } else if (inMessage.getMessageStatus() == MSharpMessageStatus.DO_NOT_SEND_STATUS_REQUEST) {
                    DatabaseManager dbManager = SessionData.getDatabaseManager();
                    dbManager.updateDoNotCheckStatusFieldInMessage(inMessage.getServerId());
                }
            }
        } catch (Exception e) {
            // Any exception from lookups or sending is logged and dropped, so the callback never
            // throws.
            Log.e("RMSRL.onRequestMessageStatusReceived", e.toString());
        }
    }

    private void sendResponse(IMSharpConversation inConversation, IMSharpMessage inMessage) {
        DatabaseManager dbManager = SessionData.getDatabaseManager();
        // The incoming server id is used as the key for the stored message's original id.
        Message msg = dbManager.getMessageByOriginalId(inMessage.getServerId());
        if (msg != null) {
            // A stored message in any other status gets no reply.
            if (msg.getMessageStatus() == MSharpMessageStatus.READ) {
                inConversation.sendStatusMessage(MSharpUtilsFactory.createStatusMessage(msg.getOriginalId(), MSharpMessageStatus.READ, true));
            }
        } else {
            // No stored copy exists, so the peer is asked not to send further status requests for
            // this id.
            inConversation.sendStatusMessage(MSharpUtilsFactory.createStatusMessage(inMessage.getServerId(), MSharpMessageStatus.DO_NOT_SEND_STATUS_REQUEST));
        }
    }
}
