package rs.tp.msharpchat;

import android.app.Activity;

/**
 * Base activity whose subclasses update the send button state.
 */
public abstract class ChatTextWatcherActivity extends Activity
{
	/**
	 * Each subclass decides what inState means for its send button.
	 */
	public abstract void showSendButton(int inState); 
}
