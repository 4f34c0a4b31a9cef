/*
 * Shows a provider's content feed in a two-column grid: it requests pages through the messaging
 * client and draws the replies that a listener hands back. The constructor builds the client and
 * registers the content message type. onCreate reads the provider extras, wires the grid,
 * pull-to-refresh and swipe-back, and subscribes the listener. onResume calls updatePage once the
 * refresh interval has passed, and updatePage either opens a pending page or sends a request
 * behind a busy dialog. Replies land in cmsRequestSucceeded or cmsRequestFailed, which update
 * contentList, the list that the adapter, the span lookup and openPage all read.
 */
package rs.tp.msharpchat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.MSharpClientFactory;

import java.util.ArrayList;
import java.util.List;

import rs.tp.msharpchat.adapter.RecyclerContentAdapter;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.model.CMSContentElement;
import rs.tp.msharpchat.util.CustomDialog;
import rs.tp.msharpchat.util.IActivityWithBusyIndicator;
import rs.tp.msharpchat.util.listener.GetProviderContentMessageListener;
import rs.tp.msharpchat.util.message.GetCMSContentMessage;
import rs.tp.snapi.R;

public class ProviderContentActivity extends Activity implements IActivityWithBusyIndicator {
	
	/**
	 * Page size used both to move the indices in loadMoreContent and, in addContent, to decide
	 * whether another page may exist.
	 */
	private final int CONTENT_PER_PAGE = 10;
	
	/**
	 * Handed to the adapter by reference, so clears and appends here show up after
	 * notifyDataSetChanged; the span lookup and openPage index into it as well.
	 */
	private List<CMSContentElement> contentList = new ArrayList<CMSContentElement>();
	
	private RecyclerContentAdapter adapter;
	
	private ProgressDialog contentBusyIndicator;
	
	private RecyclerView contentView;
		
	private String currentProviderName;
	private String currentProviderId;
	private String currentCategory;
	/**
	 * Non-null only while a page named in the launch intent is still waiting to be opened;
	 * updatePage sets it to null after opening that page.
	 */
	private String currentPageId;
	
	Button loadContentButton;
	
	private View addContentButtonView;
		
	private SwipeRefreshLayout swipeRefreshLayout;
	
	private ImageButton refreshButton;
	
	/**
	 * Zero until the first content request, so the first onResume check passes and triggers
	 * updatePage.
	 */
	private long lastContentUpdateTimestamp;
	/**
	 * Default of 300000 ms, which getContentUpdateInterval replaces with the stored preference.
	 */
	private long contentUpdateInterval = 5 * 60 * 1000; // 5 minutes
	
	private SharedPreferences sharedPref;
	
	private IMSharpClient client;
	
	private GetProviderContentMessageListener contentListener;
	
	/**
	 * Read by the delayed failure alert so that the dialog appears only while the activity is
	 * resumed.
	 */
	private boolean activityIsInForeground = false;
	
	/**
	 * Range sent with each request; a full refresh resets it to 0..9 and each further page moves
	 * it by CONTENT_PER_PAGE, for example to 10..19.
	 */
	private volatile int startIndex = 0;
	private volatile int endIndex = CONTENT_PER_PAGE;
	
	/**
	 * Timeout handler from CustomDialog, kept so that dismissBusyIndicator can cancel it once a
	 * reply arrives.
	 */
	private Handler busyIndicatorTimerTaskHandler;
	
	public ProviderContentActivity() {
		super();
		try {
			// Created at construction, before onCreate, and registers GetCMSContentMessage under
			// the key "tp.rs.getcmscontent"; the same key is used when adding and removing the
			// listener.
			client = MSharpClientFactory.getClient("rs.tp.snapi.demo", ServerInfo.SERVICE, ServerInfo.CONFERENCE, ServerInfo.SEARCH);
			client.registerSystemMessage(GetCMSContentMessage.class
							, "getcmscontent", "tp.rs.getcmscontent");
		} catch (Exception e) {
			Log.e("ProviderContentActivity", e.toString(), e);
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        // Read first so that the interval is set before the first onResume compares against it.
        getContentUpdateInterval();
        try {
	        refreshButton = (ImageButton)findViewById(R.id.refresh_content_button);
	        addContentButtonView = (View)findViewById(R.id.bottom_form);
	        loadContentButton = (Button)findViewById(R.id.load_more_content_text);
        	// Extras give the provider name, id, category and an optional page id; if the bundle
        	// is missing this throws, and the rest of setup is skipped by the catch below.
        	currentProviderName = getIntent().getExtras().getString("providerName");
        	currentProviderId = getIntent().getExtras().getString("providerID");
        	currentCategory = getIntent().getExtras().getString("providerCategory");
        	currentPageId = getIntent().getExtras().getString("pageID");
        	((TextView) findViewById(R.id.provider_name)).setText(currentProviderName);
        	
        	contentListener = new GetProviderContentMessageListener(this);
        	
        	// initialise gridview and its adapter
        	contentView = (RecyclerView)findViewById(R.id.itemsGridView);
	        adapter = new RecyclerContentAdapter(this, contentList);
	        // two columns; important content spans both
	        GridLayoutManager layoutManager = new GridLayoutManager(this, 2) {
	            @Override
	            public boolean canScrollVertically() {
	                // Disable vertical scrolling
	                return false;
	            }
	        };
	        // Important items span both columns and others take one; positions outside the list
	        // fall back to one, so a lookup made during a change cannot index past the end.
	        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					try {
						if (position >= 0 && position < contentList.size() && contentList.get(position).isImportant()) 
							return 2;
						else
							return 1;
					} catch (Exception e) {
						Log.e("PCA.getSpanSize", e.toString());
						return 1;
					}
				}
	        });
	        contentView.setLayoutManager(layoutManager);
	        contentView.setAdapter(adapter);
	        
	        // initialise swipe layout (for pull to refresh)
	        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.content_swipe_refresh_layout);
	        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
    			@Override
    			public void onRefresh() {
    				// Pull-to-refresh reloads from the first page and discards the pages loaded so
    				// far.
    				updatePage(startIndex, endIndex, true);
    			}
    		});
	        
	        // display refresh small image
        	refreshButton.setVisibility(View.VISIBLE);
	        
            // add the content view as a listener
			client.addSystemMessageReceivedListener(contentListener, "tp.rs.getcmscontent");
	           
			// swipe right on an item to go back
            initSwipe();
        } catch (Exception e) {
        	Log.e("PCA.onCreate", e.toString(), e);
        }
    }
	
	private void initSwipe(){	    	
    	// Only right swipes are enabled and drag-moves are refused; swiping any item right
    	// finishes the activity instead of removing that item.
    	ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target){
                return false;
            }
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            	goBack();
            }
            
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                    int actionState, boolean isCurrentlyActive) {

                // Keep the item in place while it is being swiped
                super.onChildDraw(c, recyclerView, viewHolder, 0, 0, actionState, isCurrentlyActive);
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(contentView);
        
    }
	
	@Override
	protected void onResume() {        
    	// update content if the update interval has passed
		super.onResume();
		activityIsInForeground = true; // set this flag in order to be able to decide wether view should be refreshed 
		// With an interval of 300000 ms, returning after 6 minutes reloads the feed, while
		// returning after 2 minutes keeps what is shown.
		if(System.currentTimeMillis() - lastContentUpdateTimestamp > contentUpdateInterval)
			updatePage(startIndex, endIndex, true);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		activityIsInForeground = false;;
	}
    
    /**
     * Synchronized because it resets the paging indices and the shared content list. A pending
     * page ID takes priority. The first call opens that page after 500 ms and returns without
     * requesting content or setting the timestamp, so onResume loads the content once the page
     * is closed.
     */
    private synchronized void updatePage(int inStartIndex, int inEndIndex, boolean clearHistory) { 
    	// Broadcast on every call, including the call that only opens a pending page.
    	sendBroadcastMessage(); // notify that the provider content was opened
    	if(currentPageId != null) {
    		// The page opens after 500 ms and is skipped if the activity is finishing; clearing
    		// currentPageId afterwards makes the next call request content instead.
    		new Handler().postDelayed(new Runnable() {
    			@Override
		        public void run() {    				
    				if(ProviderContentActivity.this.isFinishing()) 
		            	return;
    				openCurrentPage();
    				currentPageId = null;
		        }
    		}, 500);
    		return;
    	}
    	lastContentUpdateTimestamp = System.currentTimeMillis();
    	// 10-second dismiss timer from CustomDialog; dismissBusyIndicator removes it.
    	busyIndicatorTimerTaskHandler = CustomDialog.createBusyIndicatorDismissTimerTask(this, 10 * 1000);
    	setBusyIndicator();
    	// The refresh gesture stays off while a request is outstanding; addContent and
    	// cmsRequestFailed turn it back on.
    	swipeRefreshLayout.setEnabled(false);
    	swipeRefreshLayout.setRefreshing(false);
    	// On a full refresh the indices go back to 0..9 and the list is emptied, so the reply
    	// replaces the feed; otherwise the reply is appended.
    	if(clearHistory) {
    		startIndex = 0;
        	endIndex = CONTENT_PER_PAGE - 1;
        	contentList.clear();
    	} 
    	GetCMSContentMessage contentRequest = new GetCMSContentMessage();
    	// The request is built from the startIndex and endIndex fields, not from the method
    	// parameters.
    	contentRequest.setFeedIndices(startIndex, endIndex);
        contentRequest.setProvider(currentProviderId);
        contentRequest.setCategory(currentCategory);        
        client.sendSystemMessage(contentRequest);
    }
    
    private void sendBroadcastMessage() {
		Intent broadcastIntent = new Intent();
		// The action and extras tell local receivers which provider and category were opened.
		broadcastIntent.setAction("MainIntentService.PROVIDER_CONTENT_OPENED");
		broadcastIntent.putExtra("providerID", currentProviderId);
		broadcastIntent.putExtra("providerCategory", currentCategory);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
    
    public void onBackPressed() {
    	goBack();
    }
    
    public void goBack(View v) {
    	goBack();
    }

	@Override
	protected void onDestroy() {
		if (contentListener != null) {
			// Unsubscribes so that the client stops delivering content replies to this activity.
			client.removeSystemMessageReceivedListener(contentListener, "tp.rs.getcmscontent");
		}
		super.onDestroy();
	}

	private void goBack() {		
    	// The listener is removed here before finish and again in onDestroy.
    	client.removeSystemMessageReceivedListener(contentListener, "tp.rs.getcmscontent");
    	finish();
	}
    	
	/**
	 * List changes are posted to the UI thread. Fewer than CONTENT_PER_PAGE combined items marks
	 * the last page and hides the load-more button: 3 important plus 4 regular makes 7 and hides
	 * it, while 2 plus 8 makes 10 and shows it.
	 */
	public void addContent(final List<CMSContentElement> inHeadContent, final List<CMSContentElement> inContent) { // add and display content on ui
		runOnUiThread(new Runnable() {
			public void run() {
				contentList.addAll(inHeadContent);
				contentList.addAll(inContent);
				getContentView().getAdapter().notifyDataSetChanged();
			}
		});
		if(inHeadContent.size() + inContent.size() < CONTENT_PER_PAGE) {
			runOnUiThread(new Runnable() {
                public void run() {
                	loadContentButton.setVisibility(View.GONE);
                	swipeRefreshLayout.setEnabled(true);
                }
            });
		} else {
			runOnUiThread(new Runnable() {
                public void run() {
                	if(loadContentButton.getVisibility() == View.GONE)
                		loadContentButton.setVisibility(View.VISIBLE);
                	swipeRefreshLayout.setEnabled(true);
                }
            });
		}
		// Runs on the calling thread right after posting, so the dialog may close before the
		// posted list updates have run.
		dismissBusyIndicator();
	}
	
	public RecyclerView getContentView() {
		return contentView;
	}
	
    public void openPage(int inPosition) {
		try {
			// Positions outside the list do nothing.
			if(inPosition >= 0 && inPosition < contentList.size()) {
				Intent openPageActivityIntent = new Intent();
				openPageActivityIntent.setClass(this.getApplicationContext(), ProviderPageActivity.class);
				openPageActivityIntent.putExtra("providerName", currentProviderName);
				openPageActivityIntent.putExtra("providerID", currentProviderId);
		    	openPageActivityIntent.putExtra("pageID", contentList.get(inPosition).getId());
		    	// Request code 7 is not handled in onActivityResult, so returning from a page
		    	// reloads only if the onResume interval check passes.
		    	startActivityForResult(openPageActivityIntent, 7);
			}
		} catch(Exception e) {
			Log.e("PCA.openPage", e.toString(), e);
		}
	}
	
	public void openCurrentPage() {
		try {
			Intent openPageActivityIntent = new Intent();
			openPageActivityIntent.setClass(this.getApplicationContext(), ProviderPageActivity.class);
			openPageActivityIntent.putExtra("providerName", currentProviderName);
			openPageActivityIntent.putExtra("providerID", currentProviderId);
	    	openPageActivityIntent.putExtra("pageID", currentPageId);
	    	startActivityForResult(openPageActivityIntent, 7);
		} catch(Exception e) {
			Log.e("PCA.openPage", e.toString(), e);
		}
	}
    
    public void openAddNewContent(View v) {
    	try {
			Intent openAddContentIntent = new Intent();
			openAddContentIntent.setClass(this.getApplicationContext(), AddContentActivity.class);
			// Caller code sent as the string "6".
			openAddContentIntent.putExtra("FROM", String.valueOf(6));
			openAddContentIntent.putExtra("providerName", currentProviderName);
			openAddContentIntent.putExtra("providerID", currentProviderId);
			openAddContentIntent.putExtra("providerCategory", currentCategory);
	    	// Request code 15 is the one that onActivityResult answers with a full reload.
	    	startActivityForResult(openAddContentIntent, 15);
    	} catch (Exception e) {
    		Log.e("PCA.openAddNewContent", e.toString());
    	}
    }
    
    /**
     * The add-content screen always returns, and the feed is loaded again so a new post shows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only code 15 reloads; results from page views with code 7 are ignored here.
    	if(requestCode == 15)
    		updatePage(startIndex, endIndex, true);
    }
    
    public void loadMoreContent(View v) {
    	// For example 0..9 becomes 10..19, and the reply is appended without clearing the list.
    	startIndex += CONTENT_PER_PAGE;
    	endIndex += CONTENT_PER_PAGE;
    	updatePage(startIndex, endIndex, false);
    }
    
    public void setBusyIndicator() { // this will create and start a progress dialog in order to prevent the user from refreshing or scrolling the page until the page is fully loaded
    	// Each call shows a new dialog and replaces the reference to any earlier one.
    	contentBusyIndicator = createProgressDialog();
    }
    
    public void dismissBusyIndicator() {  // and when the page is loaded it returns to its original behavior
    	if(busyIndicatorTimerTaskHandler != null)
    		CustomDialog.removeBusyIndicatorDismissTimerTask(busyIndicatorTimerTaskHandler);
    	// SYSTEM WILL THROW Exception: android.view.WindowLeaked if progressDialog stays open
    	if(contentBusyIndicator != null)
    		contentBusyIndicator.dismiss();
    }
    
    @Override
    public void dismissBusyIndicatorForInactivity() {
    	// An inactivity timeout is handled like a failed request: the list is cleared and the
    	// not-connected alert is shown.
    	cmsRequestFailed(); 
    }
    
    private ProgressDialog createProgressDialog() {
	    ProgressDialog progDialog = new ProgressDialog(this);
	    progDialog.show();
	    // Not cancelable, so the back key cannot close it mid-load; the content view is set after
	    // show() so that the custom layout replaces the default progress UI.
	    progDialog.setCancelable(false);
	    progDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	    progDialog.setContentView(R.layout.progressdialog);
	    return progDialog;
    }
    
    public void cmsRequestFailed() {	
    	// Clearing is posted to the UI thread ahead of the runnable below.
    	clearContent(); 
		runOnUiThread(new Runnable() {
			@Override
	        public void run() {
	    		// The add-content bar is hidden because no content could be loaded.
	    		addContentButtonView.setVisibility(View.GONE);
	    		swipeRefreshLayout.setEnabled(true);
    			// wait for the visibility change to complete
	    		// before displaying info message
    		    Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    	        Runnable showAlertMessageRunnable = new Runnable() {
    	            public void run() {    
    	            	// The busy dialog is dismissed only inside the delayed runnable, and only
    	            	// if the activity is not finishing.
    	            	if(ProviderContentActivity.this.isFinishing()) // if activity is finishing
    		            	return;
    	            	dismissBusyIndicator();
    	            	if(activityIsInForeground) // if activity isn't finishing and is in foreground
    	            		showAlertMessage(R.string.info_user_is_not_connected);
    	            }
    	        };
    	        // One second later the alert is shown, but only if the activity is still in the
    	        // foreground at that moment.
    	        mainThreadHandler.postDelayed(showAlertMessageRunnable, 1000);	        
	        }
		});
	}
		
	private void clearContent() {
		runOnUiThread(new Runnable() {
			public void run() {
				contentList.clear();
				getContentView().getAdapter().notifyDataSetChanged();	            
			}
		});
	}
	
	private void getContentUpdateInterval() {
		try {
			sharedPref = getSharedPreferences("mSharpChatSharedPrefs", MODE_PRIVATE);
			// Stored as a string of minutes, so "5" becomes 5*60*1000 = 300000 ms; a non-numeric
			// value throws, is logged, and leaves the previous interval in place.
			contentUpdateInterval = Integer.parseInt(sharedPref.getString("contentUpdateInterval", "5")) * 60 * 1000;
		} catch (Exception e) {
			Log.e("ProviderContentActivity", "onCreate - " + e.toString(), e);
		}
	}
	
	public void refreshContent(View v) {
    	// Same full reload as pull-to-refresh.
    	updatePage(startIndex, endIndex, true);
	}
	
	private void showAlertMessage(int inMessage) {	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(inMessage)
			.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		builder.show();
	}
	
	public void cmsRequestSucceeded(GetCMSContentMessage inMessage) {
		// addContent dismisses the busy dialog; the posted block then sets the bar and margin for
		// read-only feeds.
		addContent(inMessage.getImportantContent(), inMessage.getContent());
		final boolean isReadOnly = inMessage.isReadOnly();
		runOnUiThread(new Runnable() {
            public void run() {
            	// Read-only feeds get a 1 dp margin and a hidden add bar; other feeds get 45 dp to
            	// leave room for the visible bar.
            	setSwipeRefreshLayoutMargin(isReadOnly);
            	if(isReadOnly) {
	    			addContentButtonView.setVisibility(View.GONE);
	    		} else {
	    			addContentButtonView.setVisibility(View.VISIBLE);
	    		}
    		    getContentView().getAdapter().notifyDataSetChanged();
            }
        });
	}
	
	private void setSwipeRefreshLayoutMargin(boolean isReadOnly) {
		try {
			// Convert dp to pixels
	        int bottomMarginPx = (int) TypedValue.applyDimension(
	            TypedValue.COMPLEX_UNIT_DIP,
	            isReadOnly ? 1 : 45,
	            getResources().getDisplayMetrics()
	        );
	
	        // Get the layout params of the SwipeRefreshLayout
	        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) swipeRefreshLayout.getLayoutParams();
	
	        // Set the new bottom margin
	        layoutParams.bottomMargin = bottomMarginPx;
	
	        // Apply the updated layout params
	        swipeRefreshLayout.setLayoutParams(layoutParams);
	        swipeRefreshLayout.requestLayout();
		} catch (Exception e) {
			Log.e("swipeMargin", e.getMessage(), e);
		}
	}

}
