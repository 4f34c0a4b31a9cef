package rs.tp.msharpchat.payment;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.model.User;
import rs.tp.snapi.R;

/**
 * Shows the name, user name and e-mail of the active user. Opened from the profile item of the
 * payment menu.
 */
public class ProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_profile);

        User user = DatabaseManager.getInstance(this).getActiveUser();
        if (user != null) {
            ((TextView) findViewById(R.id.tv_profile_name)).setText(user.getName());
            ((TextView) findViewById(R.id.tv_profile_user_name)).setText(user.getCleanUserName());
            ((TextView) findViewById(R.id.tv_profile_email)).setText(user.getEmail());
        }
    }
}
