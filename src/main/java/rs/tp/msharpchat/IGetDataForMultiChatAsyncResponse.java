/*
 * Callback receiving a conversation with its MSharp contacts after multi-chat data is fetched
 * asynchronously.
 */
package rs.tp.msharpchat;

import com.tp.msharp.client.contact.IMSharpContact;

import java.util.ArrayList;

import rs.tp.msharpchat.model.Conversation;

public interface IGetDataForMultiChatAsyncResponse {
    void getDataProcessAndOpenMultiConversationChatResponse(Conversation inConversation, ArrayList<IMSharpContact> inMSharpContacts);
}
