/*
 * One-method callback, installed with IMSharpClient.setMessageStatusNotifier, that receives a
 * conversation.
 */
package com.tp.msharp.client.contact;

public interface IMSharpMessageStatusNotifier {
	void notifyRead(IMSharpConversation conversation);
}
