/*
 * Launch screen that sends the app to CustomerMainActivity once its permission checks allow it. On
 * API 23 and later it records whether this is the first run and then checks the camera permission.
 * On the first run with the permission missing it requests it, and the result either starts the
 * app or shows a cancelable dialog whose cancel closes the activity. Otherwise it starts the app
 * when PermissionUtils.isAppStartGranted agrees, and below API 23 it starts at once. The
 * IntentLauncher thread runs the logo animation, then follows the same branching.
 */
package rs.tp.msharpchat;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import rs.tp.msharpchat.helper.PermissionUtils;
import rs.tp.msharpchat.payment.CustomerMainActivity;
import rs.tp.snapi.R;

public class SplashActivity extends Activity {
	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	public static final int PERMISSIONS_REQUEST = 0;
    /**
     * Animation length in seconds; 2 gives a 2000 ms duration.
     */
    private static int secondsToShow = 2;
    ImageView logoImage;

    /**
     * Filled in onCreate before checkPermissions and checkBatteryOptimization read it.
     */
    private boolean isFirstAppRun = false;

	@Override
	protected void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Below API 23, permissions are granted at install, so no checks are needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Must run first; the call also writes the stored flag, so only the first launch of an
            // install sees true.
            isFirstAppRun = isFirstAppRun();
                checkPermissions();
        } else {
            startApplication();
        }
	}

    private void displayPackageInfo(){
        try {
            PackageManager manager  = getPackageManager();
            PackageInfo info        = manager.getPackageInfo(this.getPackageName(), 0);
            final String versionName = info.versionName;
            TextView textView = (TextView)findViewById(R.id.versionName);
            // Shows the label from resources, a colon and the package's version name.
            textView.setText(this.getResources().getString(R.string.version_name) + ": " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SA.displayPackageInfo", e.toString(), e);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkBatteryOptimization() {
        // Only on the first run and on API 23 or later, and only if the app is not already exempt,
        // the system prompt to ignore battery optimizations opens for this package.
        if (isFirstAppRun && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + packageName));
                startActivity(intent);
            }
        }
    }

    private void checkPermissions() {
        List<String> lPermissions = new ArrayList<String>();
        // Camera is the only permission checked, so the request array holds at most one entry.
        if (!PermissionUtils.isPermissionGranted(this, Manifest.permission.CAMERA)) {
            lPermissions.add(Manifest.permission.CAMERA);
        }
        // On the first run the permission dialog is shown for the missing permissions. An
        // IllegalArgumentException from the request is only logged.
        if (isFirstAppRun && !lPermissions.isEmpty()) {
            try {
                String[] permissionsToRequest = lPermissions.toArray(new String[lPermissions.size()]);
                ActivityCompat.requestPermissions(this, permissionsToRequest, SplashActivity.PERMISSIONS_REQUEST);
            }
            catch (IllegalArgumentException e) {
                Log.e("SA.checkPermission", e.getMessage());
            }
        }
        else if ( PermissionUtils.isAppStartGranted(this) ) {
            startApplication();
        }
    }

    private boolean isFirstAppRun() {
        boolean firstRun;

        SharedPreferences settings = getSharedPreferences("app_first_run", 0);
        // A missing key reads as true, so a fresh install counts as a first run.
        firstRun = settings.getBoolean("app_first_run", true);

        if (firstRun) {
            // commit writes synchronously, so the next launch reads false even if the process ends
            // right after.
            settings.edit().putBoolean("app_first_run", false).commit();

            // mark the first run for the one-time setup done later
            settings.edit().putBoolean("snapi_first_run", true).commit();
        }
        return firstRun;
    }

    /**
     * overridePendingTransition(0, 0) turns off the switch animation, and finish keeps the splash
     * out of the back stack.
     */
    private void startApplication() {
        Intent startMainActivity = new Intent(this, CustomerMainActivity.class);
        startActivity(startMainActivity);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST) {
            // Starting depends on isAppStartGranted rather than on the entries of grantResults.
            if ( PermissionUtils.isAppStartGranted(this) ) {
                startApplication();
            }
            else {
                AlertDialog.Builder permissionsDeniedDialog = new AlertDialog.Builder(this);
                permissionsDeniedDialog.setTitle(R.string.permissions_denied_title);
                permissionsDeniedDialog.setMessage(R.string.app_permissions_denied_message);
                // The dialog has no buttons; cancelling it by back or an outside tap closes the
                // splash.
                permissionsDeniedDialog.setCancelable(true);

                permissionsDeniedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        SplashActivity.this.finish();
                    }
                });
                permissionsDeniedDialog.show();
            }
        }
    }

    /**
     * Scales the logo from 0.1 to 4 times its size around its center while fading it from full to
     * 0.4 opacity over secondsToShow seconds.
     */
    private class IntentLauncher extends Thread {
		@Override
		public void run() {

			AnimationSet animationSet = new AnimationSet(true);
			animationSet.setInterpolator(new LinearInterpolator());
			animationSet.setRepeatCount(0);
			animationSet.setDuration(secondsToShow * 1000);

			ScaleAnimation ZoomIn = new ScaleAnimation(0.1f, 4f, 0.1f, 4f,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			AlphaAnimation fadeOut = new AlphaAnimation(1f, .4f);

			animationSet.addAnimation(ZoomIn);
			animationSet.addAnimation(fadeOut);
			logoImage.startAnimation(animationSet);

			animationSet.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					try {
                        // Same branching as onCreate: permission checks on API 23 and later, a
                        // direct start below.
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                            checkPermissions();
                        }
                        else {
                            startApplication();
                        }
					} catch (Exception e) {
						Log.e("IntentLauncher", e.toString());
					}

                    // The splash views are hidden after the start attempt; an exception there is
                    // only logged.
                    findViewById(R.id.versionName).setVisibility(View.GONE);
                    findViewById(R.id.splashLogoFooter).setVisibility(View.GONE);
					logoImage.setVisibility(View.GONE);
					logoImage.setAnimation(null);
				}

				public void onAnimationRepeat(Animation arg0) {
				}

				public void onAnimationStart(Animation arg0) {
				}
			});
		}
	}
}
