/*
 * Lets the user toggle quick answers and content notifications and choose the content update and
 * automatic resend intervals. All four are stored in the private "mSharpChatSharedPrefs"
 * preferences. initializeControls reads each stored value, with a default when absent, into its
 * control, and every change is written back at once with commit(). Changes to both intervals and
 * to the notification toggle are then announced as local broadcasts whose action strings name the
 * setting; the quick answers toggle is only saved. The back key and the back control both just
 * finish the activity, since every change is already stored.
 */
package rs.tp.msharpchat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.List;

import rs.tp.snapi.R;

public class AppSettingsActivity extends AppCompatActivity {
    private SharedPreferences sharedPref;
    private CheckBox checkBoxQuickAnswers;
    private CheckBox checkBoxCMSNotifications;
    private Spinner cmsUpdateIntervalSpinner;
    private Spinner autoResendIntervalSpinner;

    /**
     * Copies of the stored values, kept in step with each write; the resend interval has no such
     * field and lives only in locals.
     */
    private boolean quickAnswersActive;
    private boolean cmsNotificationsActive;
    private String cmsUpdateInterval;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_settings);
        // Every read and write in this class goes through this one file name in MODE_PRIVATE, so
        // the keys used here must match those used by whoever reads the settings.
        sharedPref = getSharedPreferences("mSharpChatSharedPrefs", MODE_PRIVATE);
        initializeControls();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    public void goBack(View v)
    {
        goBack();
    }

    private void goBack()
    {
        finish();
    }


    private void initializeControls(){

        //Find checkbox for quickAnswers and set its state from SharedPref
        checkBoxQuickAnswers = findViewById(R.id.checkbox_quick_answer);

        // Quick answers default to off when never saved, while content notifications below default
        // to on.
        quickAnswersActive = sharedPref.getBoolean("quickAnswersEnabled", false);
        checkBoxQuickAnswers.setChecked(quickAnswersActive);

        //Find cmsContentUpdateIntervalPicker and set its value from SharedPref
        cmsUpdateInterval = sharedPref.getString("contentUpdateInterval", "5");

        // A stored interval is preselected only if it equals one of these strings exactly. The
        // default "5", the one the content screens read, is in the list.
        List<String> numbers = Arrays.asList("1", "3", "5", "10", "30", "60");
        cmsUpdateIntervalSpinner = findViewById(R.id.content_update_interval_picker);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                numbers.toArray(new String[numbers.size()]));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmsUpdateIntervalSpinner.setAdapter(adapter);
        // The saved string is looked up by exact text in the list, so the spinner opens at the
        // stored value; for example, "10" selects index 3.
        cmsUpdateIntervalSpinner.setSelection(numbers.indexOf(cmsUpdateInterval));

        cmsUpdateIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Items are the same Strings given to the adapter, so the cast holds and the
                // stored value is always one of the six listed strings.
                cmsUpdateInterval = (String) parent.getItemAtPosition(position);

                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("contentUpdateInterval", cmsUpdateInterval);
                // commit() writes synchronously, so the new value is already in the preferences
                // when the broadcast below reaches its receivers.
                editor.commit();

                // Sent through LocalBroadcastManager, so only receivers registered in this process
                // for exactly this action string get it.
                sendBroadcastMessage("MainIntentService.CONTENT_UPDATE_INTERVAL_CHANGED");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Defaults to "30" when never saved. The stored value may be the word "Unlimited" rather
        // than a number, so readers of this key get non-numeric text in that case.
        String autoResendInterval = sharedPref.getString("autoResendInterval", "30");

        List<String> values = Arrays.asList("1", "7", "15", "30", "Unlimited");
        autoResendIntervalSpinner = findViewById(R.id.automatic_resend_interval_picker);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                values.toArray(new String[values.size()]));
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        autoResendIntervalSpinner.setAdapter(adapter2);
        // Same exact-text lookup as above; "Unlimited" maps to index 4.
        autoResendIntervalSpinner.setSelection(values.indexOf(autoResendInterval));

        autoResendIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedInterval = (String) parent.getItemAtPosition(position);

                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("autoResendInterval", selectedInterval);
                editor.commit();

                sendBroadcastMessage("MainIntentService.AUTO_RESEND_INTERVAL_CHANGED");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //Find checkbox for cmsNotifications and set its state from SharedPref
        checkBoxCMSNotifications = findViewById(R.id.checkbox_cms_notifications);

        cmsNotificationsActive = sharedPref.getBoolean("cmsNotificationsEnabled", true);
        checkBoxCMSNotifications.setChecked(cmsNotificationsActive);

    }

    /**
     * Reads the box's new state after the click and saves it; unlike the other settings, no
     * broadcast is sent.
     */
    public void onQACheckboxClicked(View view) {
        quickAnswersActive = checkBoxQuickAnswers.isChecked();

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("quickAnswersEnabled", quickAnswersActive);
        editor.commit();
    }

    /**
     * Saves the new notification state and announces it only after the synchronous commit, so a
     * receiver reading the preference sees the new value.
     */
    public void onCMSCheckboxClicked(View view) {
        cmsNotificationsActive = checkBoxCMSNotifications.isChecked();

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("cmsNotificationsEnabled", cmsNotificationsActive);
        editor.commit();

        sendBroadcastMessage("MainIntentService.CMS_NOTIFICATIONS_CHANGED");
    }

    private void sendBroadcastMessage(String message){
        Intent intent = new Intent();
        intent.setAction(message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
