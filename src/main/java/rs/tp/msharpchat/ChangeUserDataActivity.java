/*
 * Lets the signed-in user set a new password. Two fields are checked locally, the format is
 * checked with RegistrationValidator, and the change is sent through the session client with a
 * UserChangePasswordListener bound to this activity. changePasswordSuccess and changePasswordFail
 * report the outcome: each posts a message to the UI thread, waits two seconds on the calling
 * thread, then finishes the activity. On success the new password is also written to the local
 * database and, if a row was updated, to the in-memory session user.
 */
package rs.tp.msharpchat;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.registration.RegistrationValidator;
import rs.tp.msharpchat.util.listener.UserChangePasswordListener;
import rs.tp.snapi.R;

public class ChangeUserDataActivity extends Activity
{
	private EditText newPassword, confirmPassword;
	private TextView errorMessage;

	private static final int NO_ERROR               = 0;
	private static final int PASSWORD_EMPTY       	= 1;
	private static final int PASSWORDS_DID_NOT_MATCH= 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_user_data);

		try
		{
			initialize();
		}
		catch(Exception ex)
		{
			Log.e("CUDA.onCreate", ex.toString(), ex);
		}
	}

	/**
	 * Checks run in order: empty, then mismatch, then format. An empty new password reports empty
	 * even when the confirmation is filled, and format is checked only once both fields match;
	 * "abc" and "abd" give the mismatch message. Exceptions are logged, not shown.
	 */
	public void changeUserData(View v) 
	{
		try
		{
			switch(validateData()) 
			{
				case NO_ERROR:
					if ( RegistrationValidator.isValidPasswordFormat(newPassword.getText().toString()) == true )
					{
						changeData();
					}
					else
					{
						displayInvalidPasswordInputMessage();
					}
					break;

				case PASSWORD_EMPTY:
					errorMessage.setText( R.string.invalid_passsword);
					break;		

				case PASSWORDS_DID_NOT_MATCH:
					errorMessage.setText(R.string.invalid_confirmation);
					break;
			}
		}
		catch(Exception ex)
		{
			Log.e("CUDA.changeUserData", ex.toString(), ex);
		}
	}

	private void initialize() 
	{
		newPassword = (EditText) findViewById(R.id.new_password_change_data);
		confirmPassword = (EditText) findViewById(R.id.confirm_password_change_data);
		errorMessage = (TextView) findViewById(R.id.msg_change_data);
	}

	/**
	 * Comparison is exact string equality with no trimming, so "pw " and "pw" count as a mismatch.
	 */
	private int validateData()
	{
		String pass = newPassword.getText().toString();

		if ( newPassword.getText().toString().equals("") ) 
		{
			return PASSWORD_EMPTY;
		}
		else if ( !pass.equals(confirmPassword.getText().toString()) )
		{
			return PASSWORDS_DID_NOT_MATCH;
		}
		else
		{
			return NO_ERROR;
		}
	}

	private void changeData()
	{				   
		UserChangePasswordListener changePasswordListener;
		
		changePasswordListener = new UserChangePasswordListener(this);
		
		SessionData.getClient()
                   .changePassword(newPassword.getText().toString(), 
                		           changePasswordListener);				
	}
	
	/**
	 * The message and the database update run on the UI thread while the calling thread sleeps,
	 * then finish() closes the screen.
	 */
	public void changePasswordSuccess()  
	{
		this.runOnUiThread
		(
			new Runnable() 
			{
				@Override
				public void run()
				{
					errorMessage.setText(R.string.change_data_success);
					
					// UPDATE PASSWORD IN LOCAL DB AS WELL:
					updatePasswordInDatabase();
				}
			}
		);
		
		try 
		{
			Thread.sleep(2000);
		}
		catch(InterruptedException ex) 
		{
			Log.e("CUDA.changePassSuccess", ex.toString(), ex);
		}		

		finish();
	}
	
	public void changePasswordFail()
	{
		this.runOnUiThread
		(
			new Runnable() 
			{
				@Override
				public void run()
				{
					errorMessage.setText(R.string.change_data_fail);
				}
			}
		);
		
		try 
		{
			Thread.sleep(2000);
		} 
		catch(InterruptedException ex) 
		{
			Log.e("CUDA.changePasswordFail", ex.toString(), ex);
		}
		
		finish();
	}
	
	private void displayInvalidPasswordInputMessage()
	{
		errorMessage.setText(R.string.invalid_input_password);
	}

	/**
	 * Reads the field when it runs, not when the request was sent. The session user's password
	 * changes only if the database reports at least one updated row, keeping the two in step.
	 */
	private void updatePasswordInDatabase()
	{
		String password = newPassword.getText().toString();
		
		if ( SessionData.getDatabaseManager().updateUserPassword(SessionData.getUser_2().getId(), password) > 0 )
		{
			SessionData.getUser_2().setPassword(password);
		}		
	}
	
}
