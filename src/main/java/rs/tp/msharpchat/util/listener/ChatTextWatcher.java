/*
 * Keeps the send button's visibility in step with the message field: after each edit it tells the
 * activity to show or hide the button.
 */
package rs.tp.msharpchat.util.listener;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import rs.tp.msharpchat.ChatTextWatcherActivity;

/**
 * Shows the send button only while the message field holds some text.
 */
public class ChatTextWatcher implements TextWatcher {

    private ChatTextWatcherActivity activity;

    public ChatTextWatcher(ChatTextWatcherActivity inActivity) {
        this.activity = inActivity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimming first means whitespace alone counts as empty, so "  " hides the button while "
        // a" shows it.
        activity.showSendButton(s.toString().trim().isEmpty() ? View.GONE : View.VISIBLE);
    }
}
