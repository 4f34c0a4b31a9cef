/*
 * Stand-in for FirebaseUI Auth's IdpResponse (see AuthUI): the phone number PhoneSignInActivity
 * returns.
 */
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {

    private final String phoneNumber;

    private IdpResponse(String inPhoneNumber) {
        phoneNumber = inPhoneNumber;
    }

    /** Null when the sign-in screen returned no data. */
    public static IdpResponse fromResultIntent(Intent inData) {
        if (inData == null || !inData.hasExtra(PhoneSignInActivity.EXTRA_PHONE_NUMBER)) {
            return null;
        }
        return new IdpResponse(inData.getStringExtra(PhoneSignInActivity.EXTRA_PHONE_NUMBER));
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
