/*
 * Runs the phone-number login screen, which turns the country prefix and number into a suffixed
 * username, checks it, and logs in through the shared IMSharpClient with a TLS certificate from
 * the app assets. A busy dialog shows while the login runs. LoginConnectionListener receives this
 * activity and reports back through the public display*Message, setUserActive and
 * onSuccessfulReconnect methods. setUserActive syncs the local user database, stores the user in
 * SessionData and announces the login with a local broadcast. The registration and country-list
 * screens are opened for a result and handled in onActivityResult.
 */
package rs.tp.msharpchat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.utils.IMSharpConnectionDetails;
import com.tp.msharp.client.utils.IMSharpLoginDetails;
import com.tp.msharp.client.utils.MSharpUtilsFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.helper.UsernameHash;
import rs.tp.msharpchat.model.CountryPhoneCode;
import rs.tp.msharpchat.model.User;
import rs.tp.msharpchat.registration.CountryCodeProvider;
import rs.tp.msharpchat.registration.RegistrationValidator;
import rs.tp.msharpchat.util.IActivityWithBusyIndicator;
import rs.tp.msharpchat.util.listener.LoginConnectionListener;
import rs.tp.snapi.R;

public class LoginActivity extends Activity implements IActivityWithBusyIndicator {
	private IMSharpClient 				    			client;
    private ProgressDialog						    	connectingDialog;
    private DatabaseManager 				    		databaseManager;
    private IMSharpLoginDetails 						loginDetails;
    private IMSharpConnectionDetails 					connectionDetails;
    private EditText 								    usernameLogin;
    private TextView                                    countryCode;
    private EditText 								    passwordLogin;
    private TextView 									msgLogin;
    private ImageView 								    passwordVisibilityView;
    private List<CountryPhoneCode>              	    countryPhoneCodes = null;
    private static String TAG = "LoginActivity";

    /**
     * Shows the password in plain text only while a finger is held inside the eye icon, and masks
     * it again on release, cancel or a drag outside the icon. Returning true consumes the gesture,
     * so the icon keeps receiving the move and up events. The caret position is saved before the
     * input type changes and put back afterwards.
     */
    private View.OnTouchListener passwordVisibleTouchListener = new View.OnTouchListener() {
	     public boolean onTouch(View v, MotionEvent event) {
	         float x = event.getX();
	         float y = event.getY();
	         int cx = v.getWidth();
	         int cy = v.getHeight();
	         boolean touchOutOfView = (x < 0 || x > cx || y < 0 || y > cy);
	         int selection = passwordLogin.getSelectionStart();
	         if((!touchOutOfView && event.ACTION_UP != event.getAction() && event.ACTION_CANCEL != event.getAction()))
		     {
		    	 passwordLogin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
	         }
	         else
	         {
	             passwordLogin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	         }

	         passwordLogin.setSelection(selection);
	         return true;
         }
    };

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        try
        {
            // Controls must be bound before setCountryCode writes the prefix into countryCode. If
            // any step throws, the rest is skipped and the error is only logged.
            initializeControls();
            client = SessionData.getClient();
            databaseManager = SessionData.getDatabaseManager();
            setCountryCode();
        }
        catch(Exception e)
		{
			Log.e("LoginActivity.onCreate", e.toString());
		}
    }

    public void onBackPressed() 
    {
        Log.d(TAG, "onBackPressed");
        // Closes this activity and the activities below it in the same task, so Back leaves the
        // app instead of returning to an earlier screen.
        finishAffinity();
    }

    public void login(View view)
    {
		try
		{
		    String countryCodeTxt = countryCode.getText().toString().trim();
			String username = usernameLogin.getText().toString().trim();
			String password = passwordLogin.getText().toString().trim();
			msgLogin.setText("");

            // One leading zero is dropped before the country prefix is added. For example, "+381"
            // and "0641234567" become "+381641234567".
            if(username.startsWith("0"))
            {
                username = username.substring(1);
            }
			username = countryCodeTxt.concat(username);
			if (RegistrationValidator.isValidPhoneNumberFormat(username))
			{
				if(RegistrationValidator.isValidPasswordFormat(password))
                {
                    // The suffix is appended only after both format checks, so the validator sees
                    // the bare phone number, for example "+381641234567_snbd".
                    username += addCustomAppSuffix();
                    loginUser(username, password);
                }
                else
                {
                    displayInvalidPasswordInputMessage();
                }
            }
			else
			{
				displayInvalidUserInputMessage();
			}
		}
		catch(Exception e)
		{
			// The dialog is only shown later in loginUser, so this call just covers a failure
			// after an earlier attempt left one open.
			dismissBusyIndicator();
			Log.e("LoginActivity.login", e.toString());
		}
	}
    public void redirectToRegistration(View view)
	{
		openRegistration();
	}

	private String addCustomAppSuffix()
	{
		return "_snbd";
	}

    private void loginUser(final String username, final String password)
    {

		// Only the hash of the suffixed username is sent as the login name. The listener below
		// still gets the plain suffixed username and password.
		loginDetails = MSharpUtilsFactory.createLoginDetails(UsernameHash.getHashFromUsername(username), password);
        InputStream stream = null;
        try
        {
            // If the certificate asset cannot be opened, the error is logged and stream stays
            // null, and that null is passed on in the connection details.
            stream = this.getAssets().open(ServerInfo.certificateFileName);
        }
        catch(IOException ex)
        {
            Log.e("loginUser IOException", ex.toString());
        }

        connectionDetails  = MSharpUtilsFactory.createConnectionDetails(ServerInfo.HOST, ServerInfo.SERVICE, ServerInfo.PORT,
                                stream, ServerInfo.certificatePassword);

		try
    	{
            client.loginUser(loginDetails, connectionDetails, new LoginConnectionListener(this, username, password), true);
    	}
    	catch(Exception e) 
    	{
    		Log.e("loginUser", e.toString());
    		displayInvalidConnectionMessage();
    		return;
    	}
        
        // The dialog is shown only if loginUser did not throw. The display*Message methods dismiss it.
        setBusyIndicator();
    }
    
    /**
     * Makes the local user row match a login that succeeded. A row matching both name and password
     * is activated if it is inactive. A row matching only the name gets the new password and is
     * activated. For an unknown name, a new local row is inserted. The in-memory User is updated
     * alongside the database, and only a non-null user is stored in SessionData and followed by
     * the USER_IS_LOGGED broadcast.
     */
    public void setUserActive(String username, String password)
    {
    	try
		{
			User user = databaseManager.getUserByCredentials(username, password);
    		if(user != null)
			{
    			if(user.getActive() == 0)
				{
					databaseManager.setUserActive(user.getId());
					user.setActive(1);
				}
			}
			else
 			{
				user = databaseManager.getUserByUserName(username);
    			if(user != null)
				{
					databaseManager.updateUserPassword(user.getId(), password);
    				databaseManager.setUserActive(user.getId());
					user.setActive(1);
				}
    			else
				{
                    String country = CountryCodeProvider.getUserCountryCode(this);
                    // The device country's phone code, when it can be found, is passed as a hint
                    // for splitting the country code out of the full username.
                    CountryPhoneCode countryPhoneCode = (country != null) ? getCountryPhoneCodeFromTheListByCountryCode(country) : null;
					String phoneCode = CountryCodeProvider.getPhoneCountryCodeFromPhoneNumber(this, username,
                                                   countryPhoneCode != null ? countryPhoneCode.phoneCode : null);
					if (phoneCode != null)
					{
						phoneCode = "+" + phoneCode;

                        //user registration data are created locally
                        int userId = databaseManager.insertNewUser(null, username, password, phoneCode, null);
                        // When the insert returns an id of zero or less, user stays null, so the
                        // session is not set and nothing is broadcast.
                        if(userId > 0)
                        {
                            user = new User(userId, null, username, password, phoneCode, null, 0, 1);
                        }
					}
					else
					{
						// If no country code can be derived from the number, the screen closes
						// without storing a user.
						finish();
					}
				}
			}
			if(user != null) 
			{
				SessionData.setUser(user);
				sendBroadcastMessage("MainIntentService.USER_IS_LOGGED");
			}
		}
		catch(Exception e)
		{
			Log.e("LA.setUserActive", e.toString(), e);
		}
	}
    
    private void initializeControls()
    {
    	countryCode = (TextView) findViewById(R.id.country_login);
    	usernameLogin = (EditText) findViewById(R.id.username_login);
		passwordLogin = (EditText) findViewById(R.id.password_login);
		passwordVisibilityView = (ImageView) findViewById(R.id.login_password_visibility);
		msgLogin = (TextView) findViewById(R.id.msg_login);
		passwordLogin.addTextChangedListener(new TextWatcher() 
		{
			public void afterTextChanged(Editable s) 
            {
				// The eye icon is only shown while the password field holds text.
				passwordVisibilityView.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		    public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		passwordVisibilityView.setOnTouchListener(passwordVisibleTouchListener);
    }
    

    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		try
		{
			// 2: registration screen, 5: country list
			if (requestCode == 2) 
			{
				if (resultCode != RESULT_OK)
                {
                    return;
                }

				goBack(true, false);
			}
			else if(requestCode == 5)
			{
				// A cancelled country pick leaves the current prefix untouched. A result with no
				// extras is also ignored.
				if (resultCode == RESULT_OK)
				{
					if (data.getExtras() != null)
					{
						setValuesToUserControls(data.getExtras().getString("PHONE_COUNTRY_CODE"));
					}
				}
			}
		} 
		catch(Exception e) 
		{
			Log.e("LA.onActivityResult", e.toString());
			// The exception is rethrown after logging, so a failure here is not swallowed like in
			// the other handlers.
			throw e;
		}
	
	}
    
    public void displayInvalidCredentialsMessage()
    {
    	// The text change is posted to the UI thread so that callbacks running on another thread
    	// can call this method.
    	runOnUiThread(new Runnable() 
    	{
            public void run() 
            {
            	msgLogin.setText(R.string.invalid_credentials);
            }
        });

        dismissBusyIndicator();
    }

    public void displayInvalidConnectionMessage()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                msgLogin.setText(R.string.invalid_connection);
            }
        });
        dismissBusyIndicator();
    }

	private void displayInvalidUserInputMessage()
	{
		msgLogin.setText(R.string.invalid_input_login);
	}

	private void displayInvalidPasswordInputMessage()
	{
		msgLogin.setText(R.string.invalid_input_password);
	}

   
	/**
	 * When backPressed is true, the result is RESULT_CANCELED with no extras. Otherwise it is
	 * RESULT_OK, and "REGISTRATION REQUIRED" is "NO" when finishActivity is true and "YES" when it
	 * is false. After a successful registration, onActivityResult calls this with true and false,
	 * which gives "NO".
	 */
	public void goBack(Boolean finishActivity, Boolean backPressed)
	{
		try
		{
			Intent localIntent = new Intent();
			if (!backPressed) 
			{
				setResult(RESULT_OK, localIntent);
				localIntent.putExtra("REGISTRATION REQUIRED", finishActivity ? "NO" : "YES");
			} 
			else 
			{
				setResult(RESULT_CANCELED, localIntent);
			}
			finish();
		} 
		catch (Exception e) 
		{
			Log.e("LA.goBack", e.toString(), e);
		}
	}

    /**
     * Scans the whole list and returns the last entry whose code equals the argument, or null when
     * there is none.
     */
    private CountryPhoneCode getCountryPhoneCodeFromTheListByCountryCode(String countryCode)
    {
        CountryPhoneCode pCountryPhoneCode = null;
        for(CountryPhoneCode countryPhoneCode : countryPhoneCodes)
        {
            if(countryPhoneCode.code.equals(countryCode))
            {
				pCountryPhoneCode = countryPhoneCode;
            }
        }

        return pCountryPhoneCode;
    }

    @Override
    public void setBusyIndicator()
    {
        // Each call creates and shows a new dialog and replaces the field, so dismissBusyIndicator
        // only closes the most recent one.
        connectingDialog = createProgressDialog();
    }

    @Override
    public void dismissBusyIndicator()
    {
        // The field is null until the first setBusyIndicator call, for example when validation
        // fails before any login attempt.
        if (connectingDialog != null)
        {
            connectingDialog.dismiss();
        }
    }

    private ProgressDialog createProgressDialog()
    {
        ProgressDialog cDialog = new ProgressDialog(this);
        // The dialog is shown before its content is replaced with the custom layout on a
        // transparent window. Because it is not cancelable, only dismissBusyIndicator closes it.
        cDialog.show();
        cDialog.setCancelable(false);
        cDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        cDialog.setContentView(R.layout.progressdialog);
        return cDialog;
    }
    
    private void openRegistration() 
	{
		try 
		{
			Intent localIntent = new Intent();
			localIntent.setClass(getApplicationContext(), RegistrationActivity.class);
			// The trimmed field values are passed along so the registration screen can prefill
			// them. The result comes back under request code 2.
			localIntent.putExtra("loginCountryCode", countryCode.getText().toString().trim());
			localIntent.putExtra("loginUsername", usernameLogin.getText().toString().trim());
			localIntent.putExtra("loginPassword", passwordLogin.getText().toString().trim());
			startActivityForResult(localIntent, 2);
		} 
		catch (Exception e) 
		{
			Log.e("Register", e.toString());
		}
	}

	private void sendBroadcastMessage(String action)
    {
        Intent intent = new Intent();
        intent.setAction(action);
        // A local broadcast is delivered only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
    public void onSuccessfulReconnect()
    {
        sendBroadcastMessage("MainIntentService.USER_IS_RECONNECTED");
    }

	@Override
	public void dismissBusyIndicatorForInactivity() {
		//DO NOTHING
	}

	public void selectCountry(View view)
    {
        try
        {
            Intent localIntent = new Intent();
            localIntent.setClass(getApplicationContext(), CountryListActivity.class);
            startActivityForResult(localIntent, 5);
        }
        catch(Exception ex)
        {
            Log.e("R.selectCountry", ex.toString());
        }
    }

	private void setValuesToUserControls(String phoneCode)
	{
		// Stores the prefix with a leading plus sign, for example "381" becomes "+381". This is
		// the form login reads back as countryCodeTxt.
		countryCode.setText("+"+phoneCode);
	}

	private void setCountryCode()
	{
		try
		{
			// The list is also shared through SessionData. Without a device country, or with one
			// not in the list, the first entry is used, and an empty list throws here and is only logged.
			countryPhoneCodes = CountryCodeProvider.getCountryPhoneCodeList(this);
            SessionData.setCountryPhoneCodeList(countryPhoneCodes);
            CountryPhoneCode countryPhoneCode = null;

			String country = CountryCodeProvider.getUserCountryCode(this);
			if(country!= null)
            {
                countryPhoneCode = getCountryPhoneCodeFromTheListByCountryCode(country);
            }
			if(countryPhoneCode == null)
            {
                countryPhoneCode = getCountryPhoneCodeFromTheListByIndex(0);
            }

			setValuesToUserControls(countryPhoneCode != null ? countryPhoneCode.phoneCode : null);
		}
		catch(Exception ex)
		{
			Log.e("setSuggestedCountryCode", ex.toString());
		}
	}
	private CountryPhoneCode getCountryPhoneCodeFromTheListByIndex(int index)
    {
        return countryPhoneCodes.get(index);
    }
}
