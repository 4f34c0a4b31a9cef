/*
 * Callback telling a listener a message changed, with a status code and the matching local
 * message.
 */
package rs.tp.msharpchat;

import com.tp.msharp.client.message.IMSharpMessage;

import rs.tp.msharpchat.model.Message;

public interface IMessageUpdated {
    void messageUpdated(IMSharpMessage message, int messageStatusMessage, Message conversationMessage);
}
