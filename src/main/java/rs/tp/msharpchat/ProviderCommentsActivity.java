/*
 * Shows the comments on one provider content page and lets the user post a new comment when
 * comments are enabled. The activity builds its own IMSharpClient and registers the comments
 * message type on it. It then sends a comments request for the provider and page ids taken from
 * the launching intent. Replies arrive through a GetProviderCommentsMessageListener registered for
 * that message namespace. The activity exposes its comments list and list view through getters,
 * and removes the listener when it leaves.
 */
package rs.tp.msharpchat;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.MSharpClientFactory;

import java.util.ArrayList;
import java.util.List;

import rs.tp.msharpchat.adapter.CommentsAdapter;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.model.CMSComment;
import rs.tp.msharpchat.util.listener.ChatTextWatcher;
import rs.tp.msharpchat.util.listener.GetProviderCommentsMessageListener;
import rs.tp.msharpchat.util.message.GetCMSPageCommentsMessage;
import rs.tp.msharpchat.util.message.SetCMSPageCommentMessage;
import rs.tp.snapi.R;

public class ProviderCommentsActivity extends ChatTextWatcherActivity {
    private String 									currentProviderName;
    private String 									currentProviderId;
    private String 									currentElementId;
    private boolean                                 commentsEnabled;
    private IMSharpClient                           client;
    private EditText 								msgText;
    private ImageView                               sendButton;
    private List<CMSComment>                        commentsList = new ArrayList<>();
    private GetProviderCommentsMessageListener      contentListener;
    private ListView                                commentsView;

    public                                          ProviderCommentsActivity()
    {
        super();
        // A client is obtained and the comments message type is registered on it each time an
        // instance is constructed, which happens before onCreate.
        this.client = MSharpClientFactory.getClient("rs.tp.snapi.demo", ServerInfo.SERVICE, ServerInfo.CONFERENCE, ServerInfo.SEARCH);
        this.client.registerSystemMessage(GetCMSPageCommentsMessage.class, "getcmspagecomments", "tp.rs.getcmspagecomments");
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        try
        {
            // If the launching intent has no extras, the exception is logged and the rest of setup
            // is skipped, including listener registration and the first request.
            currentProviderName = getIntent().getExtras().getString("providerName");
            currentProviderId = getIntent().getExtras().getString("providerID");
            currentElementId = getIntent().getExtras().getString("pageID");
            commentsEnabled = getIntent().getExtras().getBoolean("comments_enabled");

            TextView textViewTitle = (TextView) findViewById(R.id.provider_comments_name);
            textViewTitle.setText(currentProviderName);
            commentsView = (ListView) findViewById(R.id.listView);

            // The adapter wraps the same commentsList instance that getCommentsList returns, so
            // changes made to that list are what the view displays.
            CommentsAdapter adapter = new CommentsAdapter(ProviderCommentsActivity.this, commentsList);
            commentsView.setAdapter(adapter);
            RelativeLayout bottom_content_chat = (RelativeLayout) findViewById(R.id.bottom_content_chat);

            // With comments disabled, the whole input bar is hidden, so sendMessage cannot be
            // triggered from the screen.
            if(!commentsEnabled)
            {
                bottom_content_chat.setVisibility(View.GONE);
            }
            msgText = (EditText) findViewById(R.id.msg_chat);
            msgText.addTextChangedListener(new ChatTextWatcher(this));
            sendButton = (ImageView) findViewById(R.id.send_msg_button);

            contentListener = new GetProviderCommentsMessageListener(this);
            // This listener stays registered until goBack or onDestroy removes it. Both Back and the
            // on-screen back button go through goBack.
            client.addSystemMessageReceivedListener(contentListener, "tp.rs.getcmspagecomments");
            updatePage();
        }
        catch(Exception e)
        {
            Log.e("PCA.onCreate", e.toString(), e);
        }
    }

    private void updatePage()
    {
        GetCMSPageCommentsMessage getCmsPageCommentsMessage = new GetCMSPageCommentsMessage();
        getCmsPageCommentsMessage.setProvider(currentProviderId);
        getCmsPageCommentsMessage.setContentElement(currentElementId);
        // Only sends the request. The comments arrive asynchronously through the listener
        // registered in onCreate.
        client.sendSystemMessage(getCmsPageCommentsMessage);
    }

    /**
     * Hands out the live backing list, not a copy, for code that fills it and refreshes
     * getCommentsView.
     */
    public List<CMSComment> getCommentsList() {
        return commentsList;
    }

    public ListView getCommentsView() {
        return commentsView;
    }

    @Override
    protected void onDestroy()
    {
        if (contentListener != null)
        {
            client.removeSystemMessageReceivedListener(contentListener, "tp.rs.getcmspagecomments");
        }
        super.onDestroy();
    }

    public void goBack(View view)
	{
		goBack();
	}

	private void goBack()
    {
        // The listener is removed here before finishing, and onDestroy removes it again while
        // contentListener is non-null.
        client.removeSystemMessageReceivedListener(contentListener, "tp.rs.getcmspagecomments");
    	finish();
    }

	public void onBackPressed() 
	{
		goBack();
	}

    public void sendMessage(View view)
    {
        try
        {
            SetCMSPageCommentMessage setCMSPageCommentMessage = new SetCMSPageCommentMessage();
            setCMSPageCommentMessage.setProvider(currentProviderId);
            setCMSPageCommentMessage.setContentElement(currentElementId);
            setCMSPageCommentMessage.setComment(msgText.getText().toString());
            // The comment is sent, then the input is cleared, then the comments are requested
            // again so the page can show the new state.
            client.sendSystemMessage(setCMSPageCommentMessage);
            msgText.getText().clear();

            GetCMSPageCommentsMessage getCmsPageCommentsMessage = new GetCMSPageCommentsMessage();
            getCmsPageCommentsMessage.setProvider(currentProviderId);
            getCmsPageCommentsMessage.setContentElement(currentElementId);
            client.sendSystemMessage(getCmsPageCommentsMessage);
        }

        catch(Exception e)
        {
            Log.e("PCA.sendMessage", e.toString(), e);
        }
    }

    @Override
    public void showSendButton(int isVisible)
    {
        // The argument is passed straight to setVisibility, so it must be a View visibility
        // constant such as View.VISIBLE or View.GONE.
        sendButton.setVisibility(isVisible);
    }
}
