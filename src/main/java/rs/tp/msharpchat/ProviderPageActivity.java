/*
 * Shows one content page from a provider and keeps it in sync with the server through the shared
 * client. onCreate reads the provider name, provider ID and page ID from the intent extras and
 * binds the views. It then registers a listener for "tp.rs.getcmspage" messages and calls
 * updatePage, which shows a busy dialog and sends a GetCMSPageMessage. The public setters (title,
 * text, link, time, image, comments, enabled flag) and cmsRequestSucceeded/cmsRequestFailed fill
 * the page and end the busy state; every one except setCommentsEnabled hops onto the UI thread
 * with runOnUiThread. originalLink, imagePath and isPortraitOrientation are filled by those
 * setters and read later by sharing and by image taps.
 */
package rs.tp.msharpchat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.MSharpClientFactory;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import rs.tp.msharpchat.adapter.CommentsAdapter;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.model.CMSComment;
import rs.tp.msharpchat.model.DataType;
import rs.tp.msharpchat.util.BitmapHelper;
import rs.tp.msharpchat.util.CustomDialog;
import rs.tp.msharpchat.util.HtmlDetector;
import rs.tp.msharpchat.util.IActivityWithBusyIndicator;
import rs.tp.msharpchat.util.listener.GetProviderPageMessageListener;
import rs.tp.msharpchat.util.listener.SwipeTouchListener;
import rs.tp.msharpchat.util.message.GetCMSPageMessage;
import rs.tp.snapi.R;

public class ProviderPageActivity extends Activity implements IActivityWithBusyIndicator
{
    /**
     * Built in the constructor, before onCreate, because onCreate registers a listener on it right
     * away; the same client sends every page request.
     */
    private IMSharpClient client;
    private GetProviderPageMessageListener contentListener;
    private String currentProviderName;
    private String currentProviderId;
    private String currentElementId;
    private LinearLayout portraitWrapper, landscapeWrapper;
    private RelativeLayout pageScrollView;
    private TextView pageTitlePortraitView, pageTitleLandscapeView;
    private ImageView pageImagePortraitView, pageImageLandscapeView;
    private TextView pageTextView;
    private TextView pageLinkView, pageTimeView;
    private TextView commentsButton;
    /**
     * Chooses the portrait or landscape title/image wrapper and the title view used for sharing;
     * it starts false, so pages default to the landscape layout.
     */
    private boolean isPortraitOrientation;
    private ListView commentsPreview;
    private List<CMSComment> commentsPreviewList = new ArrayList<>();
    /**
     * Kept by onResume/onPause so a failed request shows its alert only while the activity is in
     * the foreground.
     */
    private boolean activityIsInForeground = false;
    /**
     * Raw link text as received, kept separately because pageLinkView holds an HTML anchor with a
     * localized label, not the URL itself.
     */
    private String originalLink;
    private ProgressDialog contentBusyIndicator;
    private ImageButton refreshButton;
    private ImageButton shareContentButton, openCommentsButton;
    /**
     * Local cache path of the page image, used when the image is tapped; it stays null until
     * setPageImageView receives a non-null URL, so taps before then do nothing.
     */
    private String imagePath;
    /**
     * Only stored here and forwarded to the comments screen as the "comments_enabled" extra.
     */
    private boolean commentsEnabled;
    /**
     * Handle returned when the 10-second timer is created, kept so dismissBusyIndicator can pass
     * it back to removeBusyIndicatorDismissTimerTask.
     */
    private Handler busyIndicatorTimerTaskHandler;

    public ProviderPageActivity()
    {
        try
        {
            // Any failure here is only logged, so the activity is still created.
            client = MSharpClientFactory.getClient("rs.tp.snapi.demo", ServerInfo.SERVICE, ServerInfo.CONFERENCE, ServerInfo.SEARCH);
            // Maps GetCMSPageMessage to the "getcmspage" name and "tp.rs.getcmspage" type; the
            // listener is added and removed under that same type string.
            client.registerSystemMessage(GetCMSPageMessage.class, "getcmspage", "tp.rs.getcmspage");
        }
        catch (Exception e)
        {
            Log.e("ProviderPageActivity", e.toString(), e);
        }
    }

    @Override
    protected void onCreate(Bundle save)
    {
        super.onCreate(save);
        setContentView(R.layout.activity_page);
        Bundle extras = getIntent().getExtras();
        currentProviderName = extras.getString("providerName");
        currentProviderId = extras.getString("providerID");
        currentElementId = extras.getString("pageID");
        portraitWrapper = (LinearLayout) findViewById(R.id.title_image_portrait_wrapper);
        landscapeWrapper = (LinearLayout) findViewById(R.id.title_image_landscape_wrapper);
        pageScrollView = (RelativeLayout) findViewById(R.id.scroll_wrapper);
        // The same right-swipe-to-go-back listener is put on the wrapper, both images, the text
        // and the comment list, so the gesture works wherever the touch lands.
        pageScrollView.setOnTouchListener(new SwipeTouchListener(this)
        {
            @Override
            public void onSwipeRight()
            {
                goBack();
            }
        });
        TextView providerNameView = (TextView) findViewById(R.id.provider_page_name);
        providerNameView.setText(currentProviderName);
        pageImagePortraitView = (ImageView) findViewById(R.id.page_image_portrait);
        pageImagePortraitView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (imagePath != null)
                {
                    showExternalProgramSelectDialog(imagePath);
                }
            }
        });
        pageImagePortraitView.setOnTouchListener(new SwipeTouchListener(this)
        {
            @Override
            public void onSwipeRight()
            {
                goBack();
            }
        });
        pageImageLandscapeView = (ImageView) findViewById(R.id.page_image_landscape);
        pageImageLandscapeView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (imagePath != null)
                {
                    showExternalProgramSelectDialog(imagePath);
                }
            }
        });
        pageImageLandscapeView.setOnTouchListener(new SwipeTouchListener(this)
        {
            @Override
            public void onSwipeRight()
            {
                goBack();
            }
        });
        pageTitlePortraitView = (TextView) findViewById(R.id.page_title_portrait);
        pageTitleLandscapeView = (TextView) findViewById(R.id.page_title_landscape);
        pageTextView = (TextView) findViewById(R.id.page_text);
        pageTextView.setOnTouchListener(new SwipeTouchListener(this)
        {
            @Override
            public void onSwipeRight()
            {
                goBack();
            }
        });
        pageLinkView = (TextView) findViewById(R.id.page_link);
        pageTimeView = (TextView) findViewById(R.id.page_time);
        commentsButton = (TextView) findViewById(R.id.comments_count);
        commentsPreview = (ListView) findViewById(R.id.comments_preview);
        refreshButton = (ImageButton) findViewById(R.id.refresh_page_button);
        shareContentButton = (ImageButton) findViewById(R.id.share_content);
        openCommentsButton = (ImageButton) findViewById(R.id.open_comments);
        CommentsAdapter adapter = new CommentsAdapter(this, commentsPreviewList);
        commentsPreview.setAdapter(adapter);
        commentsPreview.setOnTouchListener(new SwipeTouchListener(this)
        {
            @Override
            public void onSwipeRight()
            {
                goBack();
            }
        });
        // The preview list is always empty at this point, so the preview starts hidden until
        // setPreviewCommentsView gets comments.
        if (commentsPreviewList.isEmpty())
        {
            commentsPreview.setVisibility(View.GONE);
        }
        contentListener = new GetProviderPageMessageListener(this);
        // Registered before updatePage sends the request, so the listener is already in place when
        // the page is requested.
        client.addSystemMessageReceivedListener(contentListener, "tp.rs.getcmspage");
        refreshButton.setVisibility(View.VISIBLE);
        updatePage();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        activityIsInForeground = true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        activityIsInForeground = false;
    }

    private void updatePage()
    {
        // The timer is created before the dialog is shown. Each call replaces both the handler and
        // the dialog reference, so dismissBusyIndicator acts only on the latest pair.
        busyIndicatorTimerTaskHandler = CustomDialog.createBusyIndicatorDismissTimerTask(this, 10000);
        setBusyIndicator();
        final GetCMSPageMessage message = new GetCMSPageMessage();
        message.setProvider(currentProviderId);
        message.setContentElement(currentElementId);
        client.sendSystemMessage(message);
    }

    /**
     * The View argument is ignored; this public overload only forwards to the private goBack.
     */
    public void goBack(View view)
    {
        goBack();
    }

    @Override
    protected void onDestroy()
    {
        if (contentListener != null)
        {
            client.removeSystemMessageReceivedListener(contentListener, "tp.rs.getcmspage");
        }
        super.onDestroy();
    }

    /**
     * Removes the listener before finishing; onDestroy removes it again because contentListener is
     * still non-null.
     */
    private void goBack()
    {
        client.removeSystemMessageReceivedListener(contentListener, "tp.rs.getcmspage");
        finish();
    }

    public void openComments(View view)
    {
        try
        {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), ProviderCommentsActivity.class);
            intent.putExtra("providerName", currentProviderName);
            intent.putExtra("providerID", currentProviderId);
            intent.putExtra("pageID", currentElementId);
            intent.putExtra("comments_enabled", commentsEnabled);
            // Request code 8 is matched in onActivityResult, so coming back from the comments
            // screen reloads this page.
            startActivityForResult(intent, 8);
        }
        catch (Exception e)
        {
            Log.e("PPA.OpenComments", e.toString(), e);
        }
    }

    public void shareContent(View view)
    {
        try
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, createTextForSharing());
            intent.setType("text/plain");
            startActivity(intent);
        }
        catch (Exception e)
        {
            Log.e("PPA.ShareContent", e.toString(), e);
        }
    }

    private String createTextForSharing()
    {
        String result = "\"" + getString(R.string.app_name) + "\": ";
        // The title view matches the visible wrapper, but setPageTitleView writes the same text to
        // both, so either branch gives the same title.
        if (isPortraitOrientation)
        {
            result += (pageTitlePortraitView.getText().toString());
        }
        else
        {
            result += (pageTitleLandscapeView.getText().toString());
        }
        result += " ";
        if (originalLink.length() > 0)
        {
            try
            {
                result += (URLDecoder.decode(originalLink, "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                // UTF-8 is always supported, but if decoding throws, the raw link is appended so
                // the share text still contains it.
                Log.e("createTextForSharing", e.getMessage(), e);
                result += originalLink;
            }
        }
        return result;
    }

    @Override
    public void onBackPressed()
    {
        goBack();
    }

    public void setPageImageView(final String inImageUrl)
    {
        final ProviderPageActivity finalThis = this;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A null URL changes nothing: the image, imagePath and the orientation are all
                // left as they were.
                if (inImageUrl != null)
                {
                    final String directoryName = BitmapHelper.DEFAULT_STORAGE_DIRECTORY + "/CMS";
                    // The cache file name is the MD5 of the URL, so the same URL always maps to
                    // the same file.
                    final String fileName = BitmapHelper.md5(inImageUrl) + ".jpg";
                    // Set before the existence check, so a tap can open the file once the image
                    // queue has stored it.
                    imagePath = directoryName + File.separator + fileName;
                    // Orientation can be read only from an already cached file; otherwise
                    // isPortraitOrientation keeps its last value, which starts as false, giving
                    // landscape.
                    if (BitmapHelper.fileExistsInDefaultStorage(directoryName, fileName))
                    {
                        int orientation = getOrientation(imagePath);
                        isPortraitOrientation = (orientation == 1);
                    }
                    if(isPortraitOrientation)
                    {
                        portraitWrapper.setVisibility(View.VISIBLE);
                        landscapeWrapper.setVisibility(View.GONE);
                        BitmapHelper.addImageToQueue(finalThis, pageImagePortraitView, inImageUrl, R.drawable.no_image,
                                null, null, DataType.CONTENT_ELEMENT, null);
                    }
                    else
                    {
                        landscapeWrapper.setVisibility(View.VISIBLE);
                        portraitWrapper.setVisibility(View.GONE);
                        BitmapHelper.addImageToQueue(finalThis, pageImageLandscapeView, inImageUrl, R.drawable.no_image,
                                null, null, DataType.CONTENT_ELEMENT, null);
                    }
                }
            }
        });
    }

    // Returns 1 for portrait (taller than wide) images, 0 otherwise
    private int getOrientation(String filePath)
    {
        int height = 0;
        int width = 0;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the width and height, not the pixels. For example, 600x800 gives 800 > 600,
        // so 1 (portrait); a square image gives 0.
        options.inJustDecodeBounds = true;
        try
        {
            ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(Uri.parse("file://" + filePath), "r");
            BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, options);
            parcelFileDescriptor.close();
            width = options.outWidth;
            height = options.outHeight;
        }
        catch (Exception e)
        {
            Log.e("ProviderPageActivity", "getOrientation - " + e.toString(), e);
            // On an exception, height is forced to 0, so the result is 0 (landscape). If decoding
            // fails without an exception, both sizes are -1, which also returns 0.
            height = 0;
        }
        return height > width ? 1 : 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 8)
        {
            try
            {
                // Runs for request code 8 whatever the result code, so any return from the
                // comments screen re-sends the page request.
                updatePage();
            }
            catch (Exception e)
            {
                Log.e("PCA.onActivityResult", e.toString());
            }
        }
    }

    public void setPageTitleView(final String title)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                String result = "";
                if (title != null)
                {
                    // HTML titles become plain text via fromHtml(...).toString(), after
                    // replaceSpaces has been applied; a null title clears both views.
                    result = HtmlDetector.isHtml(title) ? Html.fromHtml(HtmlDetector.replaceSpaces(title)).toString() : title;
                }
                pageTitlePortraitView.setText(result);
                pageTitleLandscapeView.setText(result);
            }
        });
    }

    public void setPageTextView(final String text)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                String result = "";
                if (text != null)
                {
                    // Same conversion as the title: HTML is flattened to plain text, and null
                    // gives an empty string.
                    result = HtmlDetector.isHtml(text) ? Html.fromHtml(HtmlDetector.replaceSpaces(text)).toString() : text;
                }
                pageTextView.setText(result);
            }
        });
    }

    public void setPageLinkView(final String text)
    {
        final String hyperlink = getString(R.string.hyperlink);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Stored on the UI thread, the same thread createTextForSharing runs on when the
                // share button is clicked.
                originalLink = text;
                // The link text is shown as an anchor with the localized "hyperlink" label;
                // LinkMovementMethod is what makes the anchor open when tapped.
                pageLinkView.setText(Html.fromHtml("<a href=\"" + text + "\">" + hyperlink + "</a>"));
                pageLinkView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
    }

    public void setPageTimeView(final String text)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                pageTimeView.setText(text);
            }
        });
    }

    public void setCommentsCountView(final int count)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // For example, a count of 5 is shown as "(5)".
                commentsButton.setText("(" + count + ")");
            }
        });
    }

    public void setPreviewCommentsView(final List<CMSComment> comments)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                commentsPreviewList.clear();
                // The list must not be null. The adapter shares this list instance, so it is
                // refilled in place rather than replaced, on the UI thread just before the notify.
                commentsPreviewList.addAll(comments);
                ((CommentsAdapter) commentsPreview.getAdapter()).notifyDataSetChanged();
                // The preview is hidden for an empty list, so a page without comments leaves no
                // empty list area.
                if(commentsPreviewList.isEmpty())
                {
                    commentsPreview.setVisibility(View.GONE);
                }
                else
                {
                    commentsPreview.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void showExternalProgramSelectDialog(String inFile)
    {
        try
        {
            File imageFile = new File(inFile);
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            final Uri imageUri;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                imageUri = FileProvider.getUriForFile(this, "rs.tp.snapi.demo.provider", imageFile);
            }
            else
            {
                imageUri = Uri.fromFile(imageFile);
            }
            // The extension comes from the URI path, e.g. ".../abc.jpg" gives "jpg" and then
            // "image/jpeg"; an unknown extension falls back to "image/jpeg".
            String ext = MimeTypeMap.getFileExtensionFromUrl(imageUri.getEncodedPath());
            String type = mimeTypeMap.getMimeTypeFromExtension(ext);
            type = type == null ? "image/jpeg" : type;
            grantUriPermission("rs.tp.snapi.demo", imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            final Intent openExternalProgramIntent = new Intent(Intent.ACTION_VIEW);
            openExternalProgramIntent.setDataAndType(imageUri, type);
            // The flag lets whichever app handles ACTION_VIEW read the URI; if none exists,
            // startActivity throws and the catch only logs it.
            openExternalProgramIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(openExternalProgramIntent);
        }
        catch (Exception e)
        {
            Log.e("CA.showExtProgSelectDlg", e.toString());
        }
    }

    public void refreshPage(View view)
    {
        updatePage();
    }

    @Override
    public void setBusyIndicator()
    {
        contentBusyIndicator = createProgressDialog();
    }

    @Override
    public void dismissBusyIndicator()
    {
        // Cancels the pending timer first, so a request that has already finished is not later
        // treated as timed out; both steps are null-checked.
        if (busyIndicatorTimerTaskHandler != null)
        {
            CustomDialog.removeBusyIndicatorDismissTimerTask(busyIndicatorTimerTaskHandler);
        }
        if (contentBusyIndicator != null)
        {
            contentBusyIndicator.dismiss();
        }
    }

    @Override
    public void dismissBusyIndicatorForInactivity()
    {
        // An inactivity timeout goes through the same path as a failed request: action buttons
        // hidden, dialog dismissed, alert shown.
        cmsRequestFailed();
    }

    private ProgressDialog createProgressDialog()
    {
        ProgressDialog progressDialog = new ProgressDialog(this);
        // show() comes before setContentView because ProgressDialog installs its own content when
        // first shown, which would replace a layout set earlier. The transparent window background
        // leaves only the custom layout visible.
        progressDialog.show();
        // Not cancelable, so Back cannot close the dialog; only dismissBusyIndicator does.
        progressDialog.setCancelable(false);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.progressdialog);
        return progressDialog;
    }

    public void cmsRequestFailed()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The failure handling runs one second later on the main looper; the isFinishing
                // check stops it from touching views or showing a dialog for an activity that is
                // closing.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (isFinishing())
                        {
                            return;
                        }
                        // Share and comments are hidden because there is no loaded page to share
                        // or comment on.
                        shareContentButton.setVisibility(View.GONE);
                        openCommentsButton.setVisibility(View.GONE);
                        dismissBusyIndicator();
                        if (activityIsInForeground)
                        {
                            showAlertMessage(R.string.info_user_is_not_connected);
                        }
                    }
                }, 1000L);
            }
        });
    }

    /**
     * Builds a one-button alert whose OK button only dismisses it.
     */
    private void showAlertMessage(int inMessage)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(inMessage).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }

    public void cmsRequestSucceeded()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The dialog and timer are removed before the action buttons appear, undoing the
                // hiding done on failure.
                dismissBusyIndicator();
                shareContentButton.setVisibility(View.VISIBLE);
                openCommentsButton.setVisibility(View.VISIBLE);
            }
        });
    }

    public void setCommentsEnabled(boolean inCommentsEnabled)
    {
        // Not sent through runOnUiThread because it touches no view, only the field that
        // openComments reads later.
        commentsEnabled = inCommentsEnabled;
    }
}
