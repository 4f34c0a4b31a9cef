/*
 * Lets an activity show and dismiss a busy indicator, including dismissal for inactivity.
 */
package rs.tp.msharpchat.util;

public interface IActivityWithBusyIndicator {
    void setBusyIndicator();
    void dismissBusyIndicator();
    void dismissBusyIndicatorForInactivity();
}
