/*
 * Lists the active user's stored payment cards vertically, decrypting each card number with the
 * session key for display. The list is rebuilt from the database on every resume, and the add
 * button opens the card-entry screen. To remove a card, the user enters its name in a dialog, and
 * a delete request goes out as a system message over the session's client connection. The outcome
 * arrives later as a local broadcast, which updates the "primary_card" and "count" preferences,
 * shows a toast and closes the activity. The receiver is registered in onCreate and released in
 * onDestroy.
 */
package rs.tp.msharpchat.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tp.msharp.client.IMSharpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.crypto.spec.SecretKeySpec;

import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.EncryptionHelper;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.payment.adapters.CardListingRecyclerViewAdapter;
import rs.tp.msharpchat.payment.helper.CardBrandVisuals;
import rs.tp.msharpchat.payment.helper.CenterSmoothScroller;
import rs.tp.msharpchat.payment.model.PaymentCard;
import rs.tp.msharpchat.payment.model.PaymentCardModel;
import rs.tp.msharpchat.util.message.payment.PPCDeleteCardRequestMessage;
import rs.tp.snapi.R;

public class PaymentCardsActivity extends AppCompatActivity implements CardListingRecyclerViewAdapter.ListItemClickListener {
	private static final String TAG = "PCA";

	ImageButton imageButtonAdd;
	ImageButton imageButtonRemove;
	RecyclerView recyclerView;
	RecyclerView.Adapter rv_adapter;

	private DatabaseManager db;
	private List<PaymentCard> paymentCards = new ArrayList<PaymentCard>();
	private List<String> cardNames = null;
	/**
	 * Prevents registering the receiver twice and unregistering one that was never registered.
	 */
	private boolean broadcastReceiverIsRegistered = false;
	private SharedPreferences sharedPreferences;
	/**
	 * Holds the last name entered in the remove dialog.
	 */
	private String addedCardName = "";
	private SharedPreferences.Editor editor;

	/**
	 * Display models for the list. They are cleared on each reload, so repeated resumes do not
	 * duplicate cards.
	 */
	ArrayList<PaymentCardModel> paymentCardArrayList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_cards);
		// The preferences and editor are set up before the receiver is registered, because the
		// receiver writes through this editor.
		sharedPreferences = getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		initializeControls();
		initializeInstances();
		registerReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here picks up cards added in the card-entry screen when the user returns.
		fillCardDetails();

	}

	@Override
	protected void onDestroy() {
		if(broadcastReceiverIsRegistered) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
			broadcastReceiverIsRegistered = false;
		}
		super.onDestroy();
	}

	private void initializeControls() {
		addButtonInitialisation();
	}

	private void initializeAdaptersAndListeners() {

	}

	/**
	 * The synchronized method and the flag together ensure repeated calls register the receiver
	 * only once.
	 */
	private synchronized void registerReceiver() {
		if(!broadcastReceiverIsRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("MainIntentService.PPC_REMOVE_CARD_RESPONSE");
			LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
			broadcastReceiverIsRegistered = true;
		}
	}

	private void initializeInstances() {
		db = DatabaseManager.getInstance(this);
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context inContext, Intent inIntent) {
			String action = inIntent.getAction();
			// Only the remove-card response is handled, matching the single action in the filter.
			if(action.equals("MainIntentService.PPC_REMOVE_CARD_RESPONSE")) {
				try {
					boolean success = inIntent.getBooleanExtra("success",false);
					if (success){
						// The adapter was built before the removal and still counts the removed
						// card, so one less is the number left. With 3 cards shown, 2 remain, and
						// the preference becomes "last_used" with count 1. With 1 card shown, 0
						// remain, and it becomes "incognito" with count 0.
						int cardNummer=rv_adapter.getItemCount()-1;
						if(cardNummer>0){
							editor.putString("primary_card", "last_used");
							editor.putInt("count",1);
						}
						else{
							editor.putString("primary_card", "incognito");
							editor.putInt("count",0);
						}
						editor.apply();
						Toast.makeText(getApplicationContext(), "The payment card is removed successfully", Toast.LENGTH_SHORT).show();
					}
					else {
						Toast.makeText(getApplicationContext(),"Error while removing the payment card", Toast.LENGTH_SHORT).show();
					}
					// The activity closes after both success and failure.
					finish();
				}
				catch (Exception e) {
					// If the list was never built, the adapter is null and the count call throws
					// and lands here. No toast is then shown and the activity stays open.
					Log.e(TAG,e.toString());
				}
			}
		}
	};
	public void goBack(View inView){
		finish();
	}
	private void addButtonInitialisation() {
		imageButtonAdd =findViewById(R.id.b_add);
		imageButtonAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PaymentCardsActivity.this, AddPaymentCardActivity.class);
				PaymentCardsActivity.this.startActivity(intent);
			}
		});
		imageButtonRemove=findViewById(R.id.b_remove);
	}
	// sending SM with parameters
	private void sendRemoveCardDataSystemMessage(String toAppId, String fromRes, String toJid, String cardName) {
		try{
			// With no session client, or a disconnected one, a connection message is shown and the
			// activity closes instead of sending.
			if(SessionData.getClient() != null) {
				IMSharpClient xmppClient = SessionData.getClient();
				if(xmppClient.isConnected()) {
					// Only sends the request; the outcome comes back through the broadcast
					// receiver.
					xmppClient.sendSystemMessage(new PPCDeleteCardRequestMessage(toAppId, fromRes, toJid, cardName));
				} else {
					Toast.makeText(PaymentCardsActivity.this, R.string.payment_card_connectin_problem_message, Toast.LENGTH_SHORT).show();
					finish();
				}
			} else {
				Toast.makeText(PaymentCardsActivity.this, R.string.payment_card_connectin_problem_message, Toast.LENGTH_SHORT).show();
				finish();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void removeCardDialog( View view)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.SnaPiAlertDialog);
		final View addView = View.inflate(this, R.layout.alertdialog_edittext_remove_card, null);
		final EditText etCardName = addView.findViewById(R.id.newCardName);
		builder.setTitle("Remove card")
				.setView(addView)
				.setCancelable(true)
				.setPositiveButton("Remove",null)
				.setNegativeButton("Cancel",null);
		final AlertDialog dialog = builder.create();
		dialog.show();
		// The positive listener is set after show because getButton returns null before the dialog
		// is shown. Replacing it this way also stops the dialog from closing by itself on an empty
		// name.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isFormValid = true;
				// Check if edittext is not empty
				if(etCardName.getText().toString().equals("") || etCardName.getText().toString().isEmpty()) {
					isFormValid = false;
				}
				if(isFormValid){
					// ask the server to remove the card with the entered name
					addedCardName=etCardName.getText().toString();
					RemoveUserAndCardData(addedCardName);

				}
				// An empty name keeps the dialog open so the user can type one.
				if(isFormValid) {
					dialog.dismiss();
				}
			}
		});

		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}
	public void RemoveUserAndCardData(String inCardName){
		// The request carries the fixed app id string, the app id stored in the database as the
		// resource, and the active user's address. That address is built as "<user>@" plus
		// ServerInfo.SERVICE plus "/rs.tp.snapi.demo".
		String fromAppId = "rs.tp.snapi.demo";
		String fromRes = db.getAppId();
		String fromJid = db.getActiveUser().getUserName() + "@"+ ServerInfo.SERVICE + "/" + "rs.tp.snapi.demo";
		String cardName = inCardName;
		sendRemoveCardDataSystemMessage(fromAppId, fromRes, fromJid, cardName);
	}

	private void fillCardDetails() {
		try {
			paymentCardArrayList.clear();
			// Both queries use the active user's id, so the names and the cards come from the same
			// user.
			cardNames = db.getPaymentCardNames(db.getActiveUser().getId());
			paymentCards = db.getPaymentCards(db.getActiveUser().getId());
			if(cardNames == null || cardNames.isEmpty()) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), AddPaymentCardActivity.class);
			}
			else{
				// The list is built only when at least one card name exists.
				recyclerViewInitialisation();
			}

		} catch (Exception e) {
			Log.e(TAG, "fillCardDetails" + e.getMessage());
		}

	}

	private void recyclerViewInitialisation() {
		recyclerView = findViewById(R.id.card_recyclerView);
		recyclerView.setHasFixedSize(true);
		// This layout manager accepts any layout params an item view carries.
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false){
			@Override
			public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
				return true;
			}

		};

		recyclerView.setLayoutManager(layoutManager);

		for(int number = 0; number< paymentCards.size(); number++) {
		// Each card gets a gradient and a brand logo chosen by its card type, plus its decrypted
		// number. If decryption fails, the model receives null for the number.
		paymentCardArrayList.add(new PaymentCardModel(CardBrandVisuals.setGradientDrawable(paymentCards.get(number).getCardType(),this),
				CardBrandVisuals.setBrandLogoDrawable(paymentCards.get(number).getCardType()),
				paymentCards.get(number).getCardName(),
				decrypt(paymentCards.get(number).getCardNo(),SessionData.getPiEncKey()),paymentCards.get(number).getCardType(),paymentCards.get(number).getCreateDate(),true));
		}
		// A new adapter is created on every rebuild, and the broadcast receiver also reads its
		// item count.
		rv_adapter = new CardListingRecyclerViewAdapter(paymentCardArrayList, PaymentCardsActivity.this);
		recyclerView.setAdapter(rv_adapter);


	}

	@Override
	public void onCardListItemClick(int position) {
		// Scroll the clicked card to the center of the list
		RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext());
		smoothScroller.setTargetPosition(position);
		// Needs the list to have been built, since requireNonNull throws when no layout manager is
		// set.
		Objects.requireNonNull(recyclerView.getLayoutManager()).startSmoothScroll(smoothScroller);
	}

	private void showCardMessage(int position) {
		// For a card named Travel the toast reads "Travel" selected., with the quotes.
		Toast.makeText(this, "\""+paymentCardArrayList.get(position).getName()+"\" selected.", Toast.LENGTH_SHORT).show();
	}

	private String decrypt(String inMessage, String inPiKey) {
		try {
			// The key and the message are both Base64 strings. The key bytes become an AES key,
			// and the decoded message is passed to the helper.
			byte[] encodedKey = EncryptionHelper.getByteArrayFromBase64String(inPiKey);
			byte[] decodedArray;
			SecretKeySpec key = new SecretKeySpec(encodedKey, "AES");
			decodedArray = EncryptionHelper.getByteArrayFromBase64String(inMessage);
			String b64= EncryptionHelper.decrypt(decodedArray, key);
			return b64;
		} catch (Exception e) {
			// Any exception is logged and the method returns null.
			Log.e(TAG, e.getMessage());
		}
		return null;
	}
}
