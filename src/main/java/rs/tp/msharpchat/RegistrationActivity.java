/*
 * Registers a new chat account after the user verifies a phone number. onCreate opens the
 * FirebaseUI phone sign-in flow and sets no layout, so every view field stays null until
 * onActivityResult gets a successful result for request code 24, builds the form and prefills it
 * from the login-screen extras. The verified phone number is placed in a disabled username field.
 * onNext validates the form and passes the credentials on to the payment-card screen, while
 * register validates it and sends the registration to the server with this activity inside a
 * RegistrationConnectionListener. loginRegistrationSuccess stores the user locally and in
 * SessionData, and loginRegistrationFailed shows an error; both read the form's fields.
 */
package rs.tp.msharpchat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.utils.IMSharpConnectionDetails;
import com.tp.msharp.client.utils.IMSharpRegistrationDetails;
import com.tp.msharp.client.utils.MSharpUtilsFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.helper.UsernameHash;
import rs.tp.msharpchat.model.CountryPhoneCode;
import rs.tp.msharpchat.model.User;
import rs.tp.msharpchat.payment.AddPaymentCardActivity;
import rs.tp.msharpchat.registration.CountryCodeProvider;
import rs.tp.msharpchat.registration.RegistrationError;
import rs.tp.msharpchat.registration.RegistrationValidator;
import rs.tp.msharpchat.util.IActivityWithBusyIndicator;
import rs.tp.msharpchat.util.listener.RegistrationConnectionListener;
import rs.tp.snapi.R;

public class RegistrationActivity extends Activity implements IActivityWithBusyIndicator {

	/**
	 * Filled from SessionData in setCountryCode; each lookup helper iterates it and would throw
	 * while it is still null.
	 */
	private List<CountryPhoneCode> countryPhoneCodes = null;

	/**
	 * These view references are assigned only in initializeControls, after the sign-in result
	 * arrives, so any handler that reads them earlier throws NullPointerException.
	 */
	private EditText countryRegistration;
	private EditText usernameRegistration;
	private EditText passwordRegistration;
	private EditText confirmPasswordRegistration;
	private EditText emailRegistration;
	private TextView msgRegistration;
	private Button digitsAuthButton;
	private Button signInButton;
	/**
	 * Holds the bare dial code without "+", written by setValuesToUserControls;
	 * createPhoneCountryCode adds the "+" back.
	 */
	private TextView phoneCountryCodeHidden;

	/**
	 * Extras from the launching intent; any may be null, and each use checks for null and for the
	 * empty string first.
	 */
	private String loginCountryCode;
	private String loginUsername;
	private String loginPassword;

	/**
	 * Set by setBusyIndicator; dismissBusyIndicator checks it for null, so it can be called before
	 * any dialog exists.
	 */
	private ProgressDialog connectingDialog;

	private ImageView passwordVisibilityView;
	private ImageView confirmPasswordVisibilityView;
	private TextView countryRegistrationTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// what was typed on the login screen prefills this form
		loginCountryCode = getIntent().getStringExtra("loginCountryCode");
		loginUsername = getIntent().getStringExtra("loginUsername");
		loginPassword = getIntent().getStringExtra("loginPassword");

		// Phone is the only provider offered; the result comes back under request code 24 and is
		// the only request onActivityResult acts on.
		Intent signInIntent = AuthUI.getInstance()
				.createSignInIntentBuilder()
				.setTheme(R.style.Registration)
				.setAvailableProviders(
						Collections.singletonList(new AuthUI.IdpConfig.PhoneBuilder().build()))
				.build();
		startActivityForResult(signInIntent, 24);
	}

	@Override
	public void onBackPressed() {
		// Finishes with RESULT_CANCELED and an empty result intent, the same as goBackToLogin.
		goBack(RESULT_CANCELED);
	}

	/**
	 * Runs the same validation as register but contacts no server; it hands the suffixed username,
	 * the plain password and the email to AddPaymentCardActivity.
	 */
	public void onNext(View view) {
		try {
			RegistrationError registrationError = RegistrationValidator.checkRegistrationDetails(
					usernameRegistration.getText().toString(), passwordRegistration.getText().toString(),
					confirmPasswordRegistration.getText().toString(), emailRegistration.getText().toString());

			// Each failure code shows its message and returns; any other value, including the one
			// for valid input, falls through to default.
			switch (registrationError) {
				case INVALID_NAME:
					msgRegistration.setText(R.string.invalid_name_format);
					return;
				case INVALID_USERNAME:
					msgRegistration.setText(R.string.invalid_username_format);
					return;
				case INVALID_PASSWORD: {
					msgRegistration.setText(R.string.invalid_passsword_format);
					return;
				}
				case PASS_CONFIRMATION_FAILURE: {
					msgRegistration.setText(R.string.invalid_confirmation);
					return;
				}
				case INVALID_COUNTRY_PHONE_CODE: {
					msgRegistration.setText(R.string.invalid_phone_country_code);
					return;
				}
				case INVALID_EMAIL: {
					msgRegistration.setText(R.string.invalid_email);
					return;
				}
				default: {
					// The username keeps any leading zero here, unlike loginRegistrationSuccess;
					// "0123" becomes "0123_snbd".
					String username = usernameRegistration.getText().toString() + addCustomAppSuffix();
					String password = passwordRegistration.getText().toString();
					String email = emailRegistration.getText().toString();
					msgRegistration.setText("");
					Intent intent = new Intent(this, AddPaymentCardActivity.class);
					intent.putExtra(AddPaymentCardActivity.USERNAME, username);
					intent.putExtra(AddPaymentCardActivity.PASSWORD, password);
					intent.putExtra(AddPaymentCardActivity.EMAIL, email);
					startActivity(intent);
				}
			}
		} catch (Exception e) {
			// Any exception from validation or from a null view is only logged, so the user sees
			// no message.
			Log.e("onBackPressed", e.toString(), e);
		}
	}

	/**
	 * Validates like onNext, then starts an asynchronous registration; the result is not returned
	 * here.
	 */
	public void register(View view) {
		try {
			RegistrationError registrationError = RegistrationValidator.checkRegistrationDetails(
					usernameRegistration.getText().toString(), passwordRegistration.getText().toString(),
					confirmPasswordRegistration.getText().toString(), emailRegistration.getText().toString());

			switch (registrationError) {
				case INVALID_NAME:
					msgRegistration.setText(R.string.invalid_name_format);
					return;
				case INVALID_USERNAME:
					msgRegistration.setText(R.string.invalid_username_format);
					return;
				case INVALID_PASSWORD: {
					msgRegistration.setText(R.string.invalid_passsword_format);
					return;
				}
				case PASS_CONFIRMATION_FAILURE: {
					msgRegistration.setText(R.string.invalid_confirmation);
					return;
				}
				case INVALID_COUNTRY_PHONE_CODE: {
					msgRegistration.setText(R.string.invalid_phone_country_code);
					return;
				}
				case INVALID_EMAIL: {
					msgRegistration.setText(R.string.invalid_email);
					return;
				}
				default: {
					String username = usernameRegistration.getText().toString() + addCustomAppSuffix();
					IMSharpClient client = SessionData.getClient();

					// If the certificate asset cannot be opened, the error is logged and null is
					// passed on to createConnectionDetails.
					InputStream certificateFile = null;
					try {
						certificateFile = getAssets().open(ServerInfo.certificateFileName);
					} catch (IOException e) {
						Log.e("R.register IOException", e.toString());
					}

					IMSharpConnectionDetails connectionDetails = MSharpUtilsFactory.createConnectionDetails(
							ServerInfo.HOST, ServerInfo.SERVICE, ServerInfo.PORT, certificateFile, ServerInfo.certificatePassword);
					// The server receives a hash of the suffixed username rather than the typed
					// text; the email is attached afterwards through setMail.
					IMSharpRegistrationDetails registrationDetails = MSharpUtilsFactory.createRegistartionDetails(
							UsernameHash.getHashFromUsername(username), passwordRegistration.getText().toString());
					registrationDetails.setMail(emailRegistration.getText().toString());

					client.registerUser(registrationDetails, connectionDetails,
							new RegistrationConnectionListener(this));

					// The busy dialog is shown only after registerUser returns; if it throws, this
					// is skipped and the catch calls dismissBusyIndicator, which acts only on a
					// dialog stored earlier.
					setBusyIndicator();
				}
			}
		} catch (Exception e) {
			dismissBusyIndicator();
			Log.e("R.register", e.toString(), e);
		}
	}

	public void loginRegistrationSuccess() {
		try {
			// The number is the username field with one leading zero removed; it is parsed before the
			// suffix is added. For example "0123" becomes "123_snbd".
			String phoneNumber = createPhoneNumber();
			// Parsing uses no default region, so the number must start with "+"; "+1…" gives "+1",
			// and any parse failure gives "", which is then stored as the country code.
			String phoneCountryCode = getContryCode(phoneNumber);
			addNewUserInDatabaseAndSession(phoneCountryCode, phoneNumber + addCustomAppSuffix(), passwordRegistration.getText().toString());
		} catch (Exception e) {
			Log.e("lgnRegistrationSuccess", e.toString(), e);
		}
	}

	/**
	 * Turns the hidden bare dial code into a prefixed one, so "44" becomes "+44".
	 */
	private String createPhoneCountryCode() {
		String code = "+" + phoneCountryCodeHidden.getText().toString();
		return code;
	}

	/**
	 * Only one leading zero is removed: "00123" becomes "0123", and a number starting with "+" is
	 * returned unchanged.
	 */
	private String createPhoneNumber() {
		String currentPhoneNumber = usernameRegistration.getText().toString();
		// remove starting zero from phone number
		if (currentPhoneNumber.startsWith("0")) {
			currentPhoneNumber = currentPhoneNumber.substring(1);
		}
		return currentPhoneNumber;
	}

	public void loginRegistrationFailed() {
		// Posted to the UI thread so it can be called from a background thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				msgRegistration.setText(R.string.registration_failed);
			}
		});
	}

	public void selectCountry(View view) {
		try {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), CountryListActivity.class);
			// Opens the country list under request code 5.
			startActivityForResult(intent, 5);
		} catch (Exception e) {
			Log.e("R.selectCountry", e.toString());
		}
	}

	public void goBackToLogin(View view) {
		goBack(RESULT_CANCELED);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the phone sign-in result is handled; other request codes are passed to super only.
		if (requestCode == 24) {
			try {
				IdpResponse response = IdpResponse.fromResultIntent(data);
				if (resultCode == RESULT_OK) {
					// The form is built only when sign-in returns RESULT_OK with extras.
					// setContentView must come before initializeControls because findViewById
					// needs the layout, and refreshRegistrationDetails runs last so the verified
					// phone replaces any login username written just before it.
					Bundle extras = data.getExtras();
					if (extras != null) {
						String phoneNumber = response.getPhoneNumber();
						setContentView(R.layout.activity_registration);
						initializeControls();
						setCountryCode();
						setUserNameAndPassword();
						refreshRegistrationDetails(phoneNumber);
					}
				} else if (resultCode == RESULT_CANCELED) {
					// A cancelled sign-in closes this whole activity with RESULT_CANCELED.
					onBackPressed();
				}
			} catch (Exception e) {
				Log.e("R.selectCountry", e.toString(), e);
			}
		}
	}

	private void setCountryCode() {
		try {
			// Country selection order: the device country from CountryCodeProvider is the default;
			// a non-empty login dial code replaces it through a reverse lookup; if that lookup
			// finds nothing, the first list entry is used.
			countryPhoneCodes = SessionData.getCountryPhoneCodeList();

			String countryCode = CountryCodeProvider.getUserCountryCode(this);
			String country = null;
			String phoneCountryCode = null;
			if (loginCountryCode != null && !loginCountryCode.isEmpty()) {
				countryCode = loginCountryCode;
				// For example, "+44" is stripped to "44" and mapped to the country code of the
				// first entry whose phoneCode is "44".
				countryCode = getCountryCodeFromTheListByCountryCodeNumber(countryCode);
			}

			if (countryCode != null) {
				CountryPhoneCode countryPhoneCode = getCountryPhoneCodeFromTheListByCountryCode(countryCode);
				// If the code has no entry in the list, both values stay null and are passed on
				// that way.
				if (countryPhoneCode != null) {
					country = countryPhoneCode.name;
					phoneCountryCode = countryPhoneCode.phoneCode;
				}
			} else {
				// On an empty list this throws; the catch below logs it and leaves both fields
				// unset.
				CountryPhoneCode countryPhoneCode = getCountryPhoneCodeFromTheListByIndex(0);
				if (countryPhoneCode != null) {
					country = countryPhoneCode.name;
					phoneCountryCode = countryPhoneCode.phoneCode;
				}
			}

			setValuesToUserControls(country, phoneCountryCode);
		} catch (Exception e) {
			Log.e("setSuggestedCountryCode", e.toString());
		}
	}

	private CountryPhoneCode getCountryPhoneCodeFromTheListByIndex(int index) {
		// Throws IndexOutOfBoundsException when the index is past the end of the list.
		return countryPhoneCodes.get(index);
	}

	private CountryPhoneCode getCountryPhoneCodeFromTheListByCountryCode(String countryCode) {
		CountryPhoneCode countryPhoneCode = null;
		// The whole list is scanned and the last match is kept, so with duplicate codes the later
		// entry wins.
		for (CountryPhoneCode code : countryPhoneCodes) {
			if (code.code.equals(countryCode)) {
				countryPhoneCode = code;
			}
		}
		return countryPhoneCode;
	}

	private String getCountryCodeFromTheListByCountryCodeNumber(String countryCodeNumber) {
		// Strips one leading "+", then returns the code of the first entry with that dial code, so
		// countries that share a dial code resolve to the earliest one; returns null if none
		// match.
		if (countryCodeNumber.startsWith("+")) {
			countryCodeNumber = countryCodeNumber.substring(1, countryCodeNumber.length());
		}
		for (CountryPhoneCode code : countryPhoneCodes) {
			if (code.phoneCode.equals(countryCodeNumber)) {
				return code.code;
			}
		}
		return null;
	}

	private void setValuesToUserControls(String country, String phoneCountryCode) {
		// For example, "1" and "Canada" give "(+1) Canada", and the hidden field gets "1".
		String countryValue = "(+" + phoneCountryCode + ") ";
		countryValue += country;
		countryRegistration.setText(countryValue);
		phoneCountryCodeHidden.setText(phoneCountryCode);
	}

	private void setUserNameAndPassword() {
		// The login password goes into both password fields so that the confirmation check passes,
		// and each cursor is moved to the end of its text.
		if (loginUsername != null && !loginUsername.isEmpty()) {
			usernameRegistration.setText(loginUsername);
			usernameRegistration.setSelection(usernameRegistration.getText().length());
		}
		if (loginPassword != null && !loginPassword.isEmpty()) {
			passwordRegistration.setText(loginPassword);
			passwordRegistration.setSelection(passwordRegistration.getText().length());
			confirmPasswordRegistration.setText(loginPassword);
			confirmPasswordRegistration.setSelection(confirmPasswordRegistration.getText().length());
		}
	}

	/**
	 * Replaces any local row with the same number and password by a new one, keeping the old
	 * email; the deleted user's email is still read from the object loaded before the delete.
	 */
	private void addNewUserInDatabaseAndSession(String phoneCountryCode,
	                                            String phoneNumber, String password) {
		try {
			DatabaseManager dbManager = SessionData.getDatabaseManager();
			User currentUser = dbManager.getUserByCredentials(phoneNumber, password);

			if (currentUser != null) {
				dbManager.deleteUserFromDatabase(currentUser.getId());
			}

			String email = null;
			if (currentUser != null && currentUser.getEmail() != null) {
				email = currentUser.getEmail();
			}

			int userId = dbManager.insertNewUser(null, phoneNumber, password, phoneCountryCode, email);
			// Only a positive id from insertNewUser updates the session user and announces the
			// login; otherwise nothing is set or sent.
			if (userId > 0) {
				User newUser = new User(userId, null, phoneNumber, password, phoneCountryCode, email, 0, 1);
				SessionData.setUser(newUser);
				sendBroadcastMessage("MainIntentService.USER_IS_LOGGED");
			}
		} catch (Exception e) {
			Log.e("addNewUserInDbAndS", e.toString(), e);
		}
	}

	private String getContryCode(String inPhoneNumber) {
		try {
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

			// no default region, so the number has to be in international format
			PhoneNumber phoneNumber = phoneUtil.parse(inPhoneNumber, null);

			int countryCodeNumber = phoneNumber.getCountryCode();
			return "+" + String.valueOf(countryCodeNumber);
		} catch (Throwable e) {
			return "";
		}
	}

	public void goBack(int resultCode) {
		try {
			Intent intent = new Intent();
			// The result intent carries no extras; only the result code tells the caller what
			// happened.
			setResult(resultCode, intent);
			finish();
		} catch (Exception e) {
			Log.e("R.goBack", e.toString(), e);
		}
	}

	/**
	 * Must run after setContentView, because every findViewById call here needs the inflated
	 * registration layout.
	 */
	private void initializeControls() {
		countryRegistrationTitle = (TextView) findViewById(R.id.select_country_text);
		countryRegistration = (EditText) findViewById(R.id.country_registration);
		usernameRegistration = (EditText) findViewById(R.id.username_registration);
		passwordRegistration = (EditText) findViewById(R.id.password_registration);

		passwordVisibilityView = (ImageView) findViewById(R.id.registration_password_visibility);
		confirmPasswordRegistration = (EditText) findViewById(R.id.confirm_password_registration);
		confirmPasswordVisibilityView = (ImageView) findViewById(R.id.registration_confirm_password_visibility);
		msgRegistration = (TextView) findViewById(R.id.msg_registration);
		digitsAuthButton = (Button) findViewById(R.id.digits_auth_button);
		signInButton = (Button) findViewById(R.id.sign_in_button_registration);

		phoneCountryCodeHidden = (TextView) findViewById(R.id.phone_country_code_hidden_text_registration);
		emailRegistration = (EditText) findViewById(R.id.email_registration);

		passwordRegistration.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// The eye icon shows only while the field is visible and not empty, and it hides
				// again when the text is cleared.
				passwordVisibilityView.setVisibility(
						passwordRegistration.getVisibility() == View.VISIBLE && s.length() > 0 ?
								View.VISIBLE : View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		passwordVisibilityView.setOnTouchListener(passwordVisibleTouchListener);

		confirmPasswordRegistration.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				confirmPasswordVisibilityView.setVisibility(
						confirmPasswordRegistration.getVisibility() == View.VISIBLE && s.length() > 0 ?
								View.VISIBLE : View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		confirmPasswordVisibilityView.setOnTouchListener(confirmPasswordVisibleTouchListener);
	}

	// shows the password in plain text only while the eye icon is held down
	private View.OnTouchListener passwordVisibleTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Touch coordinates are relative to the icon, so sliding the finger off it counts like
			// a release and hides the text again.
			boolean outsideView =
					event.getX() < 0
							|| event.getX() > v.getWidth()
							|| event.getY() < 0
							|| event.getY() > v.getHeight();

			// Changing the input type moves the cursor, so its position is saved first and
			// restored afterwards.
			int cursorPosition = passwordRegistration.getSelectionStart();
			// A lifted or cancelled touch hides the text. Any other action
			// inside the icon bounds shows the text.
			if (outsideView || MotionEvent.ACTION_UP == event.getAction()
					|| MotionEvent.ACTION_CANCEL == event.getAction()) {
				passwordRegistration.setInputType(
						InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			} else {
				passwordRegistration.setInputType(
						InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
			passwordRegistration.setSelection(cursorPosition);
			// Consuming every event, including ACTION_DOWN, keeps the later move and up events
			// coming to this listener.
			return true;
		}
	};

	/**
	 * Same hold-to-reveal behaviour as passwordVisibleTouchListener, applied to the confirmation
	 * field.
	 */
	private View.OnTouchListener confirmPasswordVisibleTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean outsideView =
					event.getX() < 0
							|| event.getX() > v.getWidth()
							|| event.getY() < 0
							|| event.getY() > v.getHeight();

			int cursorPosition = confirmPasswordRegistration.getSelectionStart();
			if (outsideView || MotionEvent.ACTION_UP == event.getAction()
					|| MotionEvent.ACTION_CANCEL == event.getAction()) {
				confirmPasswordRegistration.setInputType(
						InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			} else {
				confirmPasswordRegistration.setInputType(
						InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
			confirmPasswordRegistration.setSelection(cursorPosition);
			return true;
		}
	};

	private void setErrorMessageText(final String errorMessageText) {
		// Posted to the UI thread so that callers on other threads can set the message.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				msgRegistration.setText(errorMessageText);
			}
		});
	}

	/**
	 * This variant keeps the country field visible but disabled, and does not show the email
	 * field.
	 */
	private void refreshRegistrationDetails() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				digitsAuthButton.setVisibility(View.GONE);
				countryRegistrationTitle.setVisibility(View.GONE);
				countryRegistration.setEnabled(false);
				usernameRegistration.setEnabled(false);
				passwordRegistration.setVisibility(View.VISIBLE);

				if (passwordRegistration.getText().length() > 0) {
					passwordVisibilityView.setVisibility(View.VISIBLE);
				}

				confirmPasswordRegistration.setVisibility(View.VISIBLE);
				if (confirmPasswordRegistration.getText().length() > 0) {
					confirmPasswordVisibilityView.setVisibility(View.VISIBLE);
				}

				signInButton.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * This variant hides the country field entirely, shows the email field and puts the verified
	 * phone number into the disabled username field.
	 */
	private void refreshRegistrationDetails(String phone) {
		final String usernameInput = phone;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				digitsAuthButton.setVisibility(View.GONE);
				countryRegistrationTitle.setVisibility(View.GONE);
				countryRegistration.setVisibility(View.GONE);
				
				usernameRegistration.setEnabled(false);

				passwordRegistration.setVisibility(View.VISIBLE);
				if (passwordRegistration.getText().length() > 0) {
					passwordVisibilityView.setVisibility(View.VISIBLE);
				}

				confirmPasswordRegistration.setVisibility(View.VISIBLE);
				if (confirmPasswordRegistration.getText().length() > 0) {
					confirmPasswordVisibilityView.setVisibility(View.VISIBLE);
				}

				emailRegistration.setVisibility(View.VISIBLE);
				signInButton.setVisibility(View.VISIBLE);
				// Written last, after the fields are revealed, so it replaces any username copied
				// from the login screen.
				usernameRegistration.setText(usernameInput, EditText.BufferType.EDITABLE);
				usernameRegistration.setEnabled(false);
			}
		});
	}

	@Override
	public void setBusyIndicator() {
		// Each call makes and shows a new dialog and overwrites the reference, so only the latest
		// dialog can be dismissed later.
		connectingDialog = createProgressDialog();
	}

	@Override
	public void dismissBusyIndicator() {
		if (connectingDialog != null) {
			connectingDialog.dismiss();
		}
	}

	@Override
	public void dismissBusyIndicatorForInactivity() {
	}

	private ProgressDialog createProgressDialog() {
		ProgressDialog progress = new ProgressDialog(this);
		progress.show();
		// Not cancelable, so the back key cannot close it; only dismissBusyIndicator does.
		progress.setCancelable(false);
		// transparent background behind the custom layout
		progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		progress.setContentView(R.layout.progressdialog);
		return progress;
	}

	private void sendBroadcastMessage(String broadcastMessage) {
		Intent intent = new Intent();
		intent.setAction(broadcastMessage);
		// Sent through LocalBroadcastManager, so only receivers registered in this app process for
		// that action string get it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public void onSuccessfulReconnect() {
		// Uses the same local-broadcast path as the login notice, with its own action string.
		sendBroadcastMessage("MainIntentService.USER_IS_RECONNECTED");
	}

	private String addCustomAppSuffix() {
		// Appended to the username in onNext, register and loginRegistrationSuccess; changing it
		// also changes the hash that register sends to the server.
		String customAppSuffix = "_snbd";
		return customAppSuffix;
	}
}
