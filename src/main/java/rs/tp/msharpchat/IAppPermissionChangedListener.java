/*
 * Callback contract for being told an app permission's state changed.
 */
package rs.tp.msharpchat;

import rs.tp.msharpchat.model.AppPermissionInfo;

public interface IAppPermissionChangedListener {
    void AppPermissionChanged(AppPermissionInfo info);
}
