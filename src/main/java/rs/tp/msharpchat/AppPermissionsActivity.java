/*
 * Shows the user the current state of three runtime permissions (fine location, audio recording,
 * camera) and sends each change either to a system permission request or to the app's system
 * settings page. On every resume it asks PermissionUtils whether the app may start. If it may, it
 * builds a fresh AppPermissionInfo list and gives it to a new PermissionAdapter on the list view;
 * if not, it shows a dialog whose cancel ends the process. Each entry records whether the
 * permission is granted and whether the system would still prompt for it, and the adapter's change
 * callback picks the route from those two flags. Results of the in-app request come back with
 * request code 0 and trigger a rebuild of the list.
 */
package rs.tp.msharpchat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import rs.tp.msharpchat.adapter.PermissionAdapter;
import rs.tp.msharpchat.helper.PermissionUtils;
import rs.tp.msharpchat.model.AppPermissionInfo;
import rs.tp.snapi.R;

/**
 * Class which manages App permission activity
 */
public class AppPermissionsActivity extends AppCompatActivity {

	private static String TAG = "PermissionActivity";

	private static final String ANDROID = "android";

	private LinearLayout rlContent;
	private ListView permissionListView;

	private PermissionAdapter adapter;
	/**
	 * Kept so the anonymous listener in setPermissionAdapter can pass the activity to
	 * ActivityCompat.requestPermissions; it is set in onCreate before any adapter exists.
	 */
	private Activity activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_permission);
		
		activity = this;
		initializeControls();
	}

	/**
	 * Runs on first start and whenever the user returns, for instance from the settings screen
	 * opened by setPermissions, so the list reflects grants changed outside this screen.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if ( PermissionUtils.isAppStartGranted(this) )
		{
			getPermissions();			
		}
		else if ( isAppStartGranted() == false )
		{
			// Inform user that certain access rights are restricted and that he must approve them explicitly in order to use them
			showPermissionAlertDialog();
		}
	}
	
	private boolean isAppStartGranted()
	{
		// Checks whether the permissions required to start the application are granted
		return PermissionUtils.isAppStartGranted(this);
	}
	
	private void showPermissionAlertDialog()
	{
		// No buttons are set, so cancelling (back key or a tap outside, allowed by
		// setCancelable(true)) is the only way to dismiss the dialog, and that ends the app.
		AlertDialog.Builder permissionDeniedAlertDialog = new AlertDialog.Builder(this);
		permissionDeniedAlertDialog.setTitle(R.string.permissions_denied_title);
		permissionDeniedAlertDialog.setMessage(R.string.app_permissions_denied_message);
		permissionDeniedAlertDialog.setCancelable(true);
		
		// There is only cancel action
		permissionDeniedAlertDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                	// Close the application
                	stopApplication();
                }});
		
		permissionDeniedAlertDialog.show();
	}
	
	private void stopApplication()
	{
		// Finishes the activity, sends the task to the back, then kills this process; System.exit
		// is reached only if killProcess returns. Any exception is logged instead of propagated.
		try {
            finish();
            moveTaskToBack(true);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
		} 
		catch(Exception ex)
		{
			Log.e(TAG, ex.getMessage());
		}
	}

	/**
	 * Public with a View parameter, the signature an android:onClick attribute in a layout needs;
	 * it just closes the activity.
	 */
	public void goBack(View v)
	{
		goBack();
	}

	private void goBack()
	{
		finish();
	}
	
	private void initializeControls()
	{
		rlContent = (LinearLayout)findViewById(R.id.app_permissions_content);
		
		// Create list that will show permissions
		permissionListView = (ListView)findViewById(R.id.permission_listview);
	}
	
	private AppPermissionInfo createAppPermissionInfoObject(String inPermission, String inPermissionTitle, int imgResourceId)
	{
		// A permission counts as allowed only when checkSelfPermission returns PERMISSION_GRANTED;
		// any other result leaves isAllowed false.
		boolean isAllowed = false;
		boolean isPermissionRemembered = false;
		
		// Get current state of the permission.
		if ( ContextCompat.checkSelfPermission(this, inPermission) != PackageManager.PERMISSION_GRANTED )
		{
			isAllowed = false;		
		}
		else
		{
			isAllowed = true;
		}
		
		// Get the drawable for the permission icon
		Drawable permissionIconDrawable = getPermissionDrawable(inPermission);
		
		// Check if permission is already been remembered:
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			// Runtime prompts exist from API 23 (M); below it the remembered flag stays false. On
			// M and later, a denied permission for which the system offers no rationale is marked
			// remembered, which covers both "never asked yet" and "denied with don't ask again".
			if ( isAllowed == false && shouldShowRequestPermissionRationale(inPermission) == false )
			{
				isPermissionRemembered = true;
			}
		}
		
		return new AppPermissionInfo(permissionIconDrawable, inPermissionTitle, inPermission, isAllowed, isPermissionRemembered);
	}
	
	private Drawable getPermissionDrawable(String permission)
	{
		PackageManager pm = getPackageManager();
		Drawable popupIcon;
		PermissionGroupInfo permissionGroupInfo;
		
		// Resolves the permission to its group, then loads the group's icon from the "android"
		// package's resources, because the icon id belongs to the platform package rather than
		// this app.
		try {
			// Icon of the permission group, taken from the system resources
			permissionGroupInfo = pm.getPermissionGroupInfo(pm.getPermissionInfo(permission, 0).group, 0);
			popupIcon = pm.getResourcesForApplication(ANDROID).getDrawable(permissionGroupInfo.icon);
		} catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
			// If the permission, its group, the platform package or the icon resource cannot be
			// found, the entry gets a null icon instead of failing.
			Log.e(TAG, e.getMessage());
			popupIcon = null;
		}
		
		return popupIcon;
	}

	/**
	 * Method which checks application permissions and shows list about those permissions to the user.
	 */
	public void getPermissions()
	{
		AppPermissionInfo appPermissionInfo;
        List<AppPermissionInfo> appPermissions = new ArrayList<>();
        
        // Add fine location app permission:
		appPermissionInfo = createAppPermissionInfoObject("android.permission.ACCESS_FINE_LOCATION", getResources().getString(R.string.app_permissions_fine_location), 0);
        appPermissions.add(appPermissionInfo);
        
        appPermissionInfo = createAppPermissionInfoObject("android.permission.RECORD_AUDIO", getResources().getString(R.string.app_permissions_record_audio), 0);
        appPermissions.add(appPermissionInfo);

        appPermissionInfo = createAppPermissionInfoObject("android.permission.CAMERA", getResources().getString(R.string.app_permissions_camera), 0);
        appPermissions.add(appPermissionInfo);
		
        setPermissionAdapter(appPermissions);
	}
	
	/**
	 * Builds a new adapter on every call, so the listener is attached to the new adapter and the
	 * previous one is dropped from the list view.
	 */
	private void setPermissionAdapter(List<AppPermissionInfo> inPermissionInfoList)
	{
		// Create permission adapter
		adapter = new PermissionAdapter(this, inPermissionInfoList);
		adapter.setAppPermissionChangedListener
		(
			new IAppPermissionChangedListener()
			{
				@Override
				public void AppPermissionChanged(AppPermissionInfo inAppPermissionInfo)
				{
					// Routing: allowed and remembered opens settings; allowed and not remembered
					// asks the system directly with request code 0; not allowed opens settings.
					if ( inAppPermissionInfo.isAllowed() )
					{
						if ( inAppPermissionInfo.getRememberChoise() )
						{
							setPermissions();
						}
						else	
						{
							// Explicitly ask for permission:
							ActivityCompat.requestPermissions(activity, new String[] { inAppPermissionInfo.getPermission() }, 0);
						}
					}
					else
					{
						// Go to permission settings
						setPermissions();
					}
				}
			}

		); 
		
		permissionListView.setAdapter(adapter);	
	}
	
	/**
	 * Function that sends user to the settings where he will be able to approve/disapprove app permissions.
	 */
	public void setPermissions()
	{
		// Opens the system's app-details screen for this package through a "package" URI, where
		// the user can grant or revoke permissions; onResume refreshes the list on return.
		Intent intent = new Intent();
		intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		startActivity(intent);
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			// Code 0 is the one passed in the listener's requestPermissions call. getPermissions
			// already installs a new adapter with fresh states, so notifyDataSetChanged here acts
			// on that new adapter. Other codes are ignored.
			case 0:
				getPermissions();
				adapter.notifyDataSetChanged();
				break;
			
			default:
				break;
		}
	}
}
