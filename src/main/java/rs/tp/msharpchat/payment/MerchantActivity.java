/*
 * Shows a form for one merchant record and saves it first to the server and then to the local
 * database. A boolean extra on the starting intent picks the mode: in create mode the form starts
 * empty, and otherwise the first stored merchant is loaded into it. Pressing save runs a
 * background task that validates the fields, builds a Merchant from them and sends it to the
 * server. The local row is inserted or updated only after a successful reply, and the outcome is
 * shown as a toast. After a successful save the activity switches to edit mode and reloads the
 * stored record.
 */
package rs.tp.msharpchat.payment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.payment.model.ApiResult;
import rs.tp.msharpchat.payment.model.Merchant;
import rs.tp.msharpchat.util.network.NetworkInfoUtil;
import rs.tp.snapi.R;

public class MerchantActivity extends AppCompatActivity {

	public static final String INSERT_NEW_MERCHANT = "insert_new_merchant";
	private static final String TAG = "MERCHANT_ACTIVITY";

	private DatabaseManager db = null;
	
	private EditText etClientId;
	private EditText etName;
	private EditText etPib;
	private EditText etAddress;
	private EditText etKeyStore;
	private EditText etPaymentPurchaseTermsUrl;

	private Button btnSave;
	private ImageView passwordVisibilityView;

	/**
	 * True while creating a merchant. The save task reads it to choose between insert and update,
	 * and it is cleared after a successful save.
	 */
	boolean insertNewMerchant = false;
	
	/**
	 * The record loaded from the database in edit mode. Its id is copied onto the updated record
	 * so the update targets the same row. It stays null in create mode or when nothing is stored.
	 */
	private Merchant merchant = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant);

		// Must run first, because it sets the database handle and the view fields that the loading
		// step uses.
		initializeInstancesAndControls();
		// The starting intent has to carry extras, since getExtras returns null when there are
		// none and this call would then throw.
		insertNewMerchant = getIntent().getExtras().getBoolean(INSERT_NEW_MERCHANT);

		fillMerchantData();
		
	}
	
	private void fillMerchantData() {
		if (!insertNewMerchant) {
			// Edit mode always shows the first stored merchant. If none exists the form stays
			// empty, and a save in this mode sends nothing.
			merchant = db.getFirstMerchant();
			if (merchant != null) {
				fillControls(merchant);
			}
		}		
	}

	private void fillControls(Merchant merchant) {
		etClientId.setText(merchant.getClientId());
		etName.setText(merchant.getName());
		etPib.setText(String.valueOf(merchant.getPib()));
		etAddress.setText(merchant.getAddress());
		etKeyStore.setText(merchant.getKeyStore());
		etPaymentPurchaseTermsUrl.setText(merchant.getGeneralTermsOfPurchaseUrl());

		// Once a record is shown the client id cannot be edited, so updates keep the same id.
		etClientId.setEnabled(false);

		if(!insertNewMerchant){
			btnSave.setText(R.string.merchant_payment_change);
		}else{
			btnSave.setText(R.string.merchant_payment_save);
		}

	}

	public void saveMerchant(View inView) {
		// Validation, the server call and the database write all run off the main thread, and the
		// result is reported in onPostExecute.
		new SaveMerchantTask().execute();
	}

	private class SaveMerchantTask extends AsyncTask<Void, Void, Void> {

		private ApiResult apiResult;
		/**
		 * Starts empty; a non-empty value after the background work means failure and becomes the
		 * toast text.
		 */
		private String error = "";

		@Override
		protected Void doInBackground(Void... inParam) {
			try {
				boolean isFormValid = isFormValid();
				if (isFormValid) {
					Merchant merchant = getMerchantFormData();
					if(insertNewMerchant) {
						apiResult = apiSaveOrUpdateMerchant(merchant, true);
						// Nothing is written locally unless the server reported success.
						if(apiResult != null && apiResult.isSuccess()){
							db.insertMerchant(merchant);
						} else {
							error = apiResult.getError();
						}
					} else {
						if (MerchantActivity.this.merchant != null) {
							apiResult = apiSaveOrUpdateMerchant(merchant, false);
							if(apiResult != null && apiResult.isSuccess()){
								// The form builds a fresh Merchant without an id, so the loaded
								// record's id is copied over before the update.
								merchant.setId(MerchantActivity.this.merchant.getId());
								db.updateMerchant(merchant);
							} else {
								error = apiResult.getError();
							}
						}
					}
				} else {
					error = getResources().getString(R.string.merchant_not_valid_data);
				}
			} catch (Exception e) {
				// Any exception here leaves error empty, so onPostExecute decides only from
				// apiResult.
				Log.i(TAG, e.getMessage());
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void inResult) {
			hideKeyboard();
			// A validation or server error message takes priority; otherwise success depends on
			// apiResult. For example, in edit mode with no stored merchant no call is made,
			// apiResult stays null, and the generic adding-error toast is shown.
			if(!error.isEmpty()) {
				Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
			} else {
				// If merchant is saved/updated on server
				if (apiResult != null && apiResult.isSuccess()) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.adding_merchant_success), Toast.LENGTH_SHORT).show();
					// Switching to edit mode and reloading reads the just-saved record back, locks
					// the client id field and gives the button the change label.
					insertNewMerchant =false;
					fillMerchantData();
				} else {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.adding_merchant_error), Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		private ApiResult apiSaveOrUpdateMerchant(Merchant inMerchant, boolean insertRecord) {
			ApiResult apiResult = null;
			ApiUtility apiUtility = new ApiUtility();
			try {
				// Without a network the server is not contacted. A failed result carrying the
				// no-network text is returned instead, which the caller turns into the error
				// toast.
				if (NetworkInfoUtil.isNetworkAvailable(getApplicationContext())) {
					apiResult = apiUtility.apiSaveOrUpdateMerchant(getApplicationContext(), inMerchant, insertRecord);
				} else {
					apiResult = new ApiResult(false, getResources().getString(R.string.no_network));
				}
			} catch (Exception e) {
				// On an exception the method returns null.
				Log.e(TAG, e.getMessage());
			}
			return apiResult;
		}
	}

	public void goBack(View inView) {
			finish();
	}
	
	private void initializeInstancesAndControls() {
		db = DatabaseManager.getInstance(this);
		etClientId = findViewById(R.id.merchant_client_id);
		etName = findViewById(R.id.merchant_name);
		etPib = findViewById(R.id.merchant_pib);
		etAddress = findViewById(R.id.merchant_address);
		etKeyStore = findViewById(R.id.merchant_key_store);
		etPaymentPurchaseTermsUrl = findViewById(R.id.merchant_general_terms_of_purchase_url);
		btnSave = findViewById(R.id.merchant_btn_save);
		passwordVisibilityView = findViewById(R.id.merchant_password_visibility);

		etKeyStore.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The visibility icon shows only while the key store field has text.
				passwordVisibilityView.setVisibility((s.length() > 0) ? View.VISIBLE : View.GONE);
			}
		});

		passwordVisibilityView.setOnTouchListener(passwordVisibleTouchListener);
	}

	/**
	 * Reveals the key store password only while a finger is held down on the icon.
	 */
	private View.OnTouchListener passwordVisibleTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Sliding the finger off the icon counts the same as lifting it, so the password is
			// hidden again.
			boolean isOutsideView = (event.getX() < 0) || (event.getX() > v.getWidth())
					|| (event.getY() < 0) || (event.getY() > v.getHeight());
			// Changing the input type moves the cursor, so its position is read before the change
			// and restored after it.
			int selectionPosition = etKeyStore.getSelectionStart();

			// password stays visible only while the finger is held on the view
			if (isOutsideView || MotionEvent.ACTION_UP == event.getAction()
					|| MotionEvent.ACTION_CANCEL == event.getAction()) {
				etKeyStore.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
						| InputType.TYPE_CLASS_TEXT);
			}
			else {
				etKeyStore.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
						| InputType.TYPE_CLASS_TEXT);
			}

			// restore cursor position after changing input type
			etKeyStore.setSelection(selectionPosition);

			// Consuming the event, including the first press, makes later move and up events reach
			// this listener.
			return true;
		}
	};

	/**
	 * All six fields must be filled. The client id may have at most 15 characters, and the PIB
	 * must be a number exactly 9 characters long. The key store password needs at least 8
	 * characters, including an uppercase letter and a digit. The URL must start with an http or
	 * https scheme.
	 */
	private boolean isFormValid() {

		if(etClientId.getText().toString().isEmpty() ||
				(etName.getText().toString().isEmpty()) ||
				(etPib.getText().toString().isEmpty()) ||
				(etAddress.getText().toString().isEmpty()) ||
				(etKeyStore.getText().toString().isEmpty()) ||
				(etPaymentPurchaseTermsUrl.getText().toString().isEmpty())) {
			return false;
		}

		if(etClientId.getText().toString().length() > 15) {
			return false;
		}

		String pib = etPib.getText().toString();
		try {
			Long.parseLong(pib);
		} catch (NumberFormatException e) {
			return false;
		}
		// For example "123456789" passes, while "12345678" parses but fails on length.
		if(pib.length() != 9) {
			return false;
		}

		// For example "Secret12" passes all password checks, while "secret12" fails because it has
		// no uppercase letter.
		if(etKeyStore.getText().length() < 8) {
			return false;
		}

		String keyStorePassword = etKeyStore.getText().toString();

		int countUpperCase = 0;
		// (?=.*[A-Z]) - at least one uppercase character
		for(int i = 0; i < keyStorePassword.length(); i++) {
			if (Character.isUpperCase(keyStorePassword.charAt(i))) {
				countUpperCase++;
			}
		}
		if(countUpperCase < 1)
			return false;


		// Removing every non-digit leaves an empty string when the password holds no digit.
		String digitsOnly = keyStorePassword.replaceAll("[^0-9]", "");
		if(digitsOnly.length() < 1) {
			return false;
		}

		int indexHttps = etPaymentPurchaseTermsUrl.getText().toString().indexOf("https://");
		int indexHttp = etPaymentPurchaseTermsUrl.getText().toString().indexOf("http://");
		if((indexHttps != -1 && indexHttps <= 0) || (indexHttp != -1 && indexHttp <= 0)) {
			return true;
		} else {
			return false;
		}
	}

	public void hideKeyboard() {
		View view = this.getCurrentFocus();
		// Does nothing when no view has focus.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	private Merchant getMerchantFormData(){
		// Long.parseLong relies on isFormValid having accepted the PIB, and it throws on other
		// input.
		return new Merchant(etClientId.getText().toString(),
				etName.getText().toString(), Long.parseLong(etPib.getText().toString()),
				etAddress.getText().toString(),etKeyStore.getText().toString(),
				etPaymentPurchaseTermsUrl.getText().toString());
	}
}
