/*
 * Stand-in for FirebaseUI Auth's phone sign-in screen (see AuthUI): one field for the phone
 * number in international form and an OK button. The number is returned as typed, without
 * verification.
 */
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class PhoneSignInActivity extends Activity {

    static final String EXTRA_THEME = "theme";
    static final String EXTRA_PHONE_NUMBER = "phone_number";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);

        final EditText phoneNumber = new EditText(this);
        phoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneNumber.setHint("+...");
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike FirebaseUI, the result comes straight from the field: all but '+' and
                // digits is dropped, so "+381 64 123" gives "+38164123", and an empty result keeps
                // the screen open.
                String number = phoneNumber.getText().toString().replaceAll("[^+0-9]", "");
                if (!number.isEmpty()) {
                    setResult(RESULT_OK, new Intent().putExtra(EXTRA_PHONE_NUMBER, number));
                    finish();
                }
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(phoneNumber);
        layout.addView(ok);
        setContentView(layout);
    }
}
