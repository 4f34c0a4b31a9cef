/*
 * Callback contract for hiding the unread-message separator in a chat view.
 */
package rs.tp.msharpchat.util.listener;

public interface IUpdateChatViewListener {
    void hideUnreadMessageSeparator();
}
