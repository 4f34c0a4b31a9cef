/*
 * Screen for adding one contact by phone number. addContact checks the typed number, hashes it
 * with the app suffix and hands it to the session client together with a listener built on this
 * activity. The public failed, succeeded and duplicate methods show the outcome in a single
 * message view. Success and failure close the screen after two seconds, while a duplicate leaves
 * it open for another try.
 */
package rs.tp.msharpchat;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.helper.UsernameHash;
import rs.tp.msharpchat.registration.RegistrationValidator;
import rs.tp.msharpchat.util.constants.IChatConstants;
import rs.tp.msharpchat.util.listener.AddContactListener;
import rs.tp.snapi.R;

public class AddContactActivity extends Activity {

    /**
     * One text view used for error, success and duplicate messages alike; assigned in initialize
     * during onCreate.
     */
    private TextView  errorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);

        try {
            initialize();
        } catch(Exception e) {
            Log.e("ACA.onCreate", e.toString(), e);
        }
    }

    public void addContact(View view) {
        try {
            String username = ((EditText)findViewById(R.id.username_add_contact)).getText().toString().trim();

            // Blank input or a number failing the phone format check stops here with an error
            // message, and nothing is sent.
            if (username.equals("") || !RegistrationValidator.isValidPhoneNumberFormat(username)) {
                invalidUsername();
                return;
            }

            // The call takes a list of username hashes; this one holds a single entry. User names
            // carry the app's contact suffix.
            List<String> contactHashes = new ArrayList<>();
            contactHashes.add(UsernameHash.getHashFromUsername(username + IChatConstants.CUSTOM_APP_CONTACT_SUFFIX));
            SessionData.getClient().addContact(contactHashes, new AddContactListener(this));
        } catch(Exception e) {
            Log.e("ACA.addContact", e.toString(), e);
        }

    }

    private void initialize() {
        errorMessage = (TextView)findViewById(R.id.msg_add_contact);
    }

    /**
     * Posts the failure text to the UI thread, then blocks the calling thread for two seconds so
     * the text can be read before the activity finishes.
     */
    public void failedToAddContact() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorMessage.setText(R.string.add_contact_fail);
            }
        });
        try {
            Thread.sleep(2 * 1000); // just to show the failed message
        } catch (InterruptedException e) {
            Log.e("ACA.failedToAddContact", e.toString(), e);
        }
        finish();
    }

    /**
     * Same sequence as failedToAddContact, with the success text.
     */
    public void succeededToAddContact() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorMessage.setText(R.string.add_contact_success);
            }
        });
        try {
            Thread.sleep(2 * 1000); // just to show the succeeded message
        } catch (InterruptedException e) {
            Log.e("ACA.succeedToAddContact", e.toString(), e);
        }
        finish();
    }

    /**
     * Only updates the message; unlike the other outcomes it does not close the screen.
     */
    public void duplicatedContact() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorMessage.setText(R.string.contact_exists);
            }
        });
    }

    private void invalidUsername() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorMessage.setText(R.string.invalid_username_format);
            }
        });

    }

}
