/*
 * Search callbacks for closing, query text changes and item clicks by position.
 */
package rs.tp.msharpchat.util;

public interface IConversationsQueryListenerCallback {
    void onCloseCallback();
    void onQueryTextChangeCallback(String inQuery);
    void onItemClickCallback(int inPosition);
}
