/*
 * Shows one text in an alert dialog whose OK button has no listener, so pressing it only closes
 * the dialog. The text is held in a field, and onSaveInstanceState writes it to the bundle under
 * "message".
 */
package rs.tp.msharpchat;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import rs.tp.snapi.R;

/**
 * Shows one message with an OK button. setAllertMessage must be called before the dialog is shown.
 */
public class ShowAlertFragment extends DialogFragment {

	private String message;

	public void setAllertMessage(String inMessage) {
		message = inMessage;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("message", message);
	}

	@Override
	public Dialog onCreateDialog(Bundle inSavedInstanceState) {
		// When the fragment is recreated, the field starts out null, so the saved copy must be
		// restored before the builder reads it.
		if (inSavedInstanceState != null && inSavedInstanceState.containsKey("message")) {
			message = inSavedInstanceState.getString("message");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message)
				.setPositiveButton(R.string.ok_button, null);
		return builder.create();
	}
}
