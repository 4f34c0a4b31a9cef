/*
 * Screen for composing a post for a provider: a required title, optional text, an importance flag
 * and an optional picked image. The provider id, name and category arrive as intent extras in
 * onCreate. Picking an image goes out through a content chooser and comes back in
 * onActivityResult, which stores the file name and a Base64 JPEG of a scaled bitmap. addNewContent
 * packs all of this into a new-post system message, sends it through the client and closes the
 * screen. The client is chosen when the activity object is constructed.
 */
package rs.tp.msharpchat;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.MSharpClientFactory;

import java.io.File;

import rs.tp.msharpchat.helper.FileManipulation;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.util.BitmapHelper;
import rs.tp.msharpchat.util.message.SetCMSNewPostMessage;
import rs.tp.snapi.R;

public class AddContentActivity extends AppCompatActivity {

	private ImageView image;
    /**
     * Lets the chooser offer any image type.
     */
    final String IMAGE_MIME_TYPE = "image/*";
    private EditText contentText;
    private EditText contentTitle;
    private TextView addContentTitle;
    private ImageButton addContentButton;

    /**
     * fileName and fileBase64Encoded stay null until an image is picked; addNewContent then sends
     * empty strings in their place.
     */
    private String fileName;
    private String fileBase64Encoded;
    private String fullPath;
    private String currentProviderName;
    private String currentProviderId;
    private String currentCategory;
    private IMSharpClient client;
    private CheckBox important;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_content);
        try {
            initializeControls();

            addContentTitle.setText(R.string.add_content_title);

            // getExtras() returns null when the intent carries no extras; the resulting exception
            // is caught below, and the provider fields stay null.
            currentProviderName = getIntent().getExtras().getString("providerName");
            currentProviderId = getIntent().getExtras().getString("providerID");
            currentCategory = getIntent().getExtras().getString("providerCategory");
        } catch(Exception e) {
            Log.e("ACA.onCreate", e.toString());
        }
    }

    public void addNewContent(View view) {
        try {
            // A non-empty title is required; a title of only spaces still passes, because the
            // length is checked without trimming.
            if (contentTitle.getText().length() > 0) {
                SetCMSNewPostMessage setCMSNewPostMessage = new SetCMSNewPostMessage();
                setCMSNewPostMessage.setProvider(currentProviderId);
                setCMSNewPostMessage.setCategory(currentCategory);
                setCMSNewPostMessage.setImportant(important.isChecked());
                setCMSNewPostMessage.setTitle(contentTitle.getText().toString());
                setCMSNewPostMessage.setText(contentText.getText().toString());
                setCMSNewPostMessage.setFileName(fileName == null ? "" : fileName);
                setCMSNewPostMessage.setEncodedFile(fileBase64Encoded != null ? fileBase64Encoded : "");


                // The send comes first; goBack runs only if it returns without throwing, otherwise
                // the screen stays open and shows an alert.
                client.sendSystemMessage(setCMSNewPostMessage);
                goBack();
            } else {
                showAlert(R.string.title_can_not_be_empty);
            }
        } catch (Exception e) {
            Log.e("ACA.addNewContent", e.toString());
            showAlert(R.string.new_content_is_not_added);
        }
    }

    public void openChooseImageDialog(View view) {
        try {
            Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
            photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
            photoPickerIntent.setType(IMAGE_MIME_TYPE);
            // Request code 4 ties this launch to the check in onActivityResult.
            startActivityForResult(photoPickerIntent, 4);
        } catch (Exception e) {
            Log.e("ACA.openChooseImDialog", e.toString(), e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Results from other requests or a cancelled chooser are ignored, keeping any image picked
        // earlier.
        if (requestCode == 4 && resultCode == RESULT_OK) {
            try {
                // The helper turns the returned content URI into a file path, which both the
                // encoded bitmap and the preview are read from.
                fullPath = FileManipulation.getPathFromChooseFileDialog(this, imageReturnedIntent.getData());
                File imageFile = new File(fullPath);
                fileName = imageFile.getName();

                // scaled-down bitmap, compressed as JPEG and Base64-encoded
                Bitmap res = BitmapHelper.createBitmapFromAbsolutePath(fullPath, 6);
                fileBase64Encoded = BitmapHelper.encodeToBase64(res, Bitmap.CompressFormat.JPEG, 50);
                // The preview uses a separate thumbnail read from the same path, not the encoded
                // bitmap.
                image.setImageBitmap(BitmapHelper.getThumbnail(fullPath));
            } catch (Exception e) {
                Log.e("ACA.onActivityResult", e.toString(), e);
            }
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    public void goBack(View view) {
        goBack();
    }

    /**
     * Always reports RESULT_OK with an empty intent, whether or not a post was sent, including on
     * a back press.
     */
    private void goBack() {
        setResult(RESULT_OK, new Intent());
        finish();
    }



    private void initializeControls() {
        addContentTitle = (TextView)findViewById(R.id.add_content_title);
        addContentButton = (ImageButton)findViewById(R.id.add_content_button);
        contentTitle = (EditText)findViewById(R.id.content_title);
        contentText = (EditText)findViewById(R.id.content_text);
        image = (ImageView)findViewById(R.id.img_file_preview);
        important = (CheckBox)findViewById(R.id.important_content_checkbox);
    }

    /**
     * One-button alert used for the empty-title and send-failure messages.
     */
    private void showAlert(int inMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(inMessage)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    /**
     * Runs at construction, before onCreate: it reuses the session client when one exists,
     * otherwise it asks the factory for one using the server constants.
     */
    public AddContentActivity() {
        if (SessionData.getClient() != null) {
            client = SessionData.getClient();
        } else {
            client = MSharpClientFactory.getClient("rs.tp.snapi.demo", ServerInfo.SERVICE, ServerInfo.CONFERENCE, ServerInfo.SEARCH);
        }

    }
}
