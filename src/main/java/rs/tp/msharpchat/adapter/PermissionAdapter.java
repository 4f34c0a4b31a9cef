/*
 * Shows app permissions as rows with an icon, a title and an on/off switch, and turns taps on a
 * row into change requests. The switch itself is made non-clickable, so taps land on its enclosing
 * layout. That layout's listener builds a new AppPermissionInfo with the allowed flag inverted and
 * hands it to the registered listener instead of changing the list. The switch only moves once the
 * list is updated and the row is bound again. A shared lockedTime drops taps that arrive within
 * half a second of the last accepted one, on any row.
 */
package rs.tp.msharpchat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import rs.tp.msharpchat.IAppPermissionChangedListener;
import rs.tp.msharpchat.model.AppPermissionInfo;
import rs.tp.snapi.R;

/**
 * Adapter used to show app permission
 *
 */
public class PermissionAdapter extends ArrayAdapter<AppPermissionInfo> {
    /**
     * Minimum gap after an accepted tap before the next tap on any row is accepted.
     */
    private final static int DELAY_INTERVAL_BETWEEN_CLICKS_IN_MS = 500;

    private List<AppPermissionInfo> appPermissionInfoList;
    private Context context;

    private ImageView permissionImage;
    private TextView permissionTitle;
    private Switch switchPermission;
    private LinearLayout llSwitchPermission;

    private IAppPermissionChangedListener appPermissionChangedListener;

    /**
     * Time in milliseconds until which taps are ignored; 0 means no tap has been accepted yet.
     */
    long lockedTime = 0;

    public PermissionAdapter(Context inContext, List<AppPermissionInfo> inAppPermissionInfoList) {
        super(inContext, R.layout.permission_info_listview_item, inAppPermissionInfoList);
        context = inContext;
        appPermissionInfoList = inAppPermissionInfoList;
    }

    /**
     * Register listener notified when a permission is toggled.
     *
     * @param inAppPermissionChangedListener (Listener)
     */
    public void setAppPermissionChangedListener(IAppPermissionChangedListener inAppPermissionChangedListener) {
        appPermissionChangedListener = inAppPermissionChangedListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.permission_info_listview_item, parent, false);
        }

        // Must run first: it assigns the view fields used in the next lines to this row's views.
        initializeControls(convertView, position);

        AppPermissionInfo appPermissionInfo = getItem(position);
        permissionTitle.setText(appPermissionInfo.getTitle());
        permissionImage.setImageDrawable(appPermissionInfo.getImage());
        switchPermission.setChecked(appPermissionInfo.isAllowed());

        return convertView;
    }

    public int getCount() {
        return this.appPermissionInfoList.size();
    }

    public AppPermissionInfo getItem(int index) {
        return this.appPermissionInfoList.get(index);
    }

    private void initializeControls(final View inRow, final int inRowPosition) {
        permissionImage = (ImageView) inRow.findViewById(R.id.permission_image);
        permissionTitle = (TextView) inRow.findViewById(R.id.permission_title);
        switchPermission = (Switch) inRow.findViewById(R.id.permission_switch);
        llSwitchPermission = (LinearLayout) inRow.findViewById(R.id.permission_switch_layout);
        switchPermission.setClickable(false);
        // A new listener is set on each bind, replacing the one from the row's earlier position,
        // so the captured position matches the data currently shown.
        llSwitchPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore clicks that come in too quickly after the previous one
                if (lockedTime == 0 || System.currentTimeMillis() > lockedTime) {
                    AppPermissionInfo appPermissionInfo = getItem(inRowPosition);
                    AppPermissionInfo newAppPermissionInfo = new AppPermissionInfo(appPermissionInfo.getTitle(),
                            appPermissionInfo.getPermission(),
                            !appPermissionInfo.isAllowed(), appPermissionInfo.getRememberChoise());
                    // The listener must be registered with setAppPermissionChangedListener
                    // beforehand; the list entry itself is left unchanged.
                    appPermissionChangedListener.AppPermissionChanged(newAppPermissionInfo);
                    // For example, a tap at 1000 ms sets lockedTime to 1500; a tap at 1400 is
                    // dropped and one at 1501 goes through.
                    lockedTime = System.currentTimeMillis() + DELAY_INTERVAL_BETWEEN_CLICKS_IN_MS;
                }
            }
        });
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.permission_info_listview_item;
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
