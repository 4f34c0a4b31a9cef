/*
 * Callback invoked when the phone book has finished building.
 */
package rs.tp.msharpchat.util;

public interface IPhoneBookBuildListener {
    void onPhoneBookBuildFinished();
}
