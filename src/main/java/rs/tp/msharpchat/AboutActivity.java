/*
 * Screen that shows the app's version name and version code, read from the package manager when
 * the activity is created. The back key and the on-screen back control both go through one private
 * goBack, which just finishes the activity.
 */
package rs.tp.msharpchat;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.pm.PackageInfoCompat;

import rs.tp.snapi.R;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        displayPackageInfo();
    }

    private void displayPackageInfo() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            // Read through the compat helper so the long version code is obtained the same way on
            // older and newer platforms.
            long versionCode = PackageInfoCompat.getLongVersionCode(packageInfo);

            TextView codeVersion = (TextView)findViewById(R.id.codeVersion);
            TextView version = (TextView)findViewById(R.id.versionName);

            codeVersion.setText(getResources().getString(R.string.version_code) + ": " + String.valueOf(versionCode) );
            version.setText(getResources().getString(R.string.version_name) + ": " + versionName );
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the labels keep whatever text the layout gave them and the
            // error is only logged.
            Log.e("SA.displayPackageInfo", e.toString(), e);
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Public View overload so the layout can bind it as a click handler.
     */
    public void goBack(View view) {
        goBack();
    }

    private void goBack() {
        finish();
    }

}
