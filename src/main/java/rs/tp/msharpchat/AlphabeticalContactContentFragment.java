/*
 * Shows one scrollable list that mixes content providers, service providers and phone-book
 * contacts under letter headers, with a side strip of letters for jumping through it. Contacts
 * come from SessionData into contactList; addItems splits them into names that start with a letter
 * of the alphabet resource and all others, sorts both, and merges them after the providers into
 * items. getIndexList then derives the header labels and mapIndex from items, and the adapter is
 * built on those lists. refreshView repeats that rebuild on the UI thread and is run by
 * refreshContacts and by any caller of this public method. Provider lists are requested through
 * the messaging client, and the payment entry points chain background tasks that ensure a merchant
 * and a token exist before opening the customer screen.
 */
package rs.tp.msharpchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.MSharpClientFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import rs.tp.msharpchat.adapter.AlphabeticalContactContentAdapter;
import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.PermissionUtils;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.CMSProvider;
import rs.tp.msharpchat.model.CallContact;
import rs.tp.msharpchat.model.Contact;
import rs.tp.msharpchat.model.Conversation;
import rs.tp.msharpchat.model.DataType;
import rs.tp.msharpchat.model.IAlphabeticalListItem;
import rs.tp.msharpchat.model.OwnerEntry;
import rs.tp.msharpchat.model.ServiceProvider;
import rs.tp.msharpchat.payment.ApiUtility;
import rs.tp.msharpchat.payment.CustomerMainActivity;
import rs.tp.msharpchat.payment.MerchantActivity;
import rs.tp.msharpchat.payment.PaymentConstants;
import rs.tp.msharpchat.payment.QRCodePaymentMainActivity;
import rs.tp.msharpchat.payment.model.ApiResult;
import rs.tp.msharpchat.payment.model.Merchant;
import rs.tp.msharpchat.payment.model.Token;
import rs.tp.msharpchat.util.IContactsChangedFragment;
import rs.tp.msharpchat.util.PhoneBookManager;
import rs.tp.msharpchat.util.listener.GetProvidersMessageListener;
import rs.tp.msharpchat.util.message.GetCMSProvidersMessage;
import rs.tp.msharpchat.util.network.NetworkInfoUtil;
import rs.tp.snapi.R;

/**
 * Also acts as the click listener for side-strip letters; touches on the strip are turned into
 * onClick calls by clickSideIndex.
 */
public class AlphabeticalContactContentFragment extends Fragment implements View.OnClickListener, IContactsChangedFragment {
    /**
     * Used in two ways: as the list position selected for the "." strip entry, and as the strip
     * position used for visible items whose label is not in indexList.
     */
    private static final int NON_ALPHABETICAL_INDEX = 2;
    /**
     * Guards the rebuild of items, index map and adapter sections in refreshView.
     */
    private final Object lock = new Object();
    /**
     * Source contacts, refilled from SessionData in onCreateView and refreshContacts; addItems
     * reads it but never changes it.
     */
    private CopyOnWriteArrayList<Contact> contactList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<Contact> alphabeticalContactList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<Contact> nonAlphabeticalContactList = new CopyOnWriteArrayList<>();
    /**
     * Exposed through getProvidersList; nothing in this class adds to it, and addItems only sorts
     * and reads it.
     */
    private CopyOnWriteArrayList<CMSProvider> providersList = new CopyOnWriteArrayList<>();
    /**
     * Ordered as providers, then service providers, then non-alphabetical contacts, then
     * alphabetical contacts; getIndexList relies on this order when it numbers labels.
     */
    private CopyOnWriteArrayList<IAlphabeticalListItem> items = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<ServiceProvider> serviceProviderList = new CopyOnWriteArrayList<>();
    private ListView alphabeticalListView;
    private boolean toDeleteContact = false;
    private AlphabeticalContactContentAdapter alphaAdapter;
    private Contact selectedContact;
    /**
     * Header labels in first-seen order, always starting with "#".
     */
    private List<String> groupHeaderItemsList = new ArrayList<>();
    /**
     * Maps each header label to the ordinal at which it was first seen; onClick passes that value
     * to setSelection.
     */
    private HashMap<String, Integer> mapIndex;
    /**
     * Letters of the side strip, split from the comma-separated alphabet_array resource; a strip
     * child's position matches its position here.
     */
    private List<String> indexList = new ArrayList<>();
    /**
     * Set only after the view is built, so setUserVisibleHint does not refresh before the list
     * exists.
     */
    private boolean viewCreated = false;
    private boolean isFragmentVisible;
    private IMSharpClient client;
    private GetProvidersMessageListener providersListener;
    /**
     * Starts at zero, so the first staleness check always passes because the current time minus
     * zero exceeds any interval of a few minutes.
     */
    private long lastContentUpdateTimestamp;
    /**
     * Default of 5 minutes, 300000 ms; getContentUpdateInterval replaces it from preferences.
     */
    private long contentUpdateInterval = 5 * 60 * 1000;
    /**
     * Ensures the provider message type and listener are registered once per fragment instance,
     * even when the view is created again.
     */
    private boolean messageListenerAdded;
    private SharedPreferences sharedPref;
    /**
     * Kept across the microphone permission request so onRequestPermissionsResult can still place
     * the call.
     */
    private ServiceProvider echoServiceTestProvider;
    /**
     * Strip touch coordinates; the down point is not updated on move, so drag distance is always
     * measured from where the finger first landed.
     */
    private float downX;
    private float downY;
    private float upX;
    private float upY;

    /**
     * Gets the messaging client and the provider listener up front; any failure is only logged.
     */
    public AlphabeticalContactContentFragment() {
        super();
        try {
            client = MSharpClientFactory.getClient("YOUR_CLIENT_ID", ServerInfo.SERVICE, ServerInfo.CONFERENCE,
                    ServerInfo.SEARCH);
            providersListener = new GetProvidersMessageListener(this);
            messageListenerAdded = false;
        } catch (Exception e) {
            Log.e("ACCF", e.toString(), e);
        }
    }

    /**
     * Reads the interval here because getContentUpdateInterval needs the activity for its
     * preferences.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getContentUpdateInterval();
    }

    /**
     * The preference holds minutes as a string, for example "10" gives 10 * 60 * 1000 = 600000 ms;
     * a value that does not parse is logged and the previous interval stays. Also run when the
     * interval-changed broadcast arrives.
     */
    private void getContentUpdateInterval() {
        try {
            sharedPref = getActivity().getSharedPreferences("mSharpChatSharedPrefs", Context.MODE_PRIVATE);
            String contentUpdateIntervalKey = "contentUpdateInterval";
            int contentUpdateIntervalInMinutes = Integer
                    .parseInt(sharedPref.getString(contentUpdateIntervalKey, "5"));

            contentUpdateInterval = contentUpdateIntervalInMinutes * 60 * 1000;
        } catch (Exception e) {
            Log.e("ConversationsFragment", "onCreate - " + e.toString(), e);
        }
    }

    /**
     * Providers are fetched only when connected and visible, and either the last content update is
     * older than the interval or nothing has been loaded yet; the strip highlight is refreshed in
     * any case.
     */
    @Override
    public void onResume() {
        if (client.isConnected()) {
            if (isFragmentVisible && ((System.currentTimeMillis() - lastContentUpdateTimestamp) > contentUpdateInterval
                    || providersList.isEmpty())) {
                requestProviders();
            }
        }
        highlightIndexes();
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
        // The phone-book list is preferred when it has entries; otherwise the database copy is
        // used.
        contactList.clear();

        if ((SessionData.getPhoneBookContactList() != null) && (!SessionData.getPhoneBookContactList().isEmpty())) {
            contactList.addAll(SessionData.getPhoneBookContactList());
        } else {
            contactList.addAll(SessionData.getDbContactList());
        }

        serviceProviderList.clear();
        // Service providers are reloaded from the database each time the view is created.
        List<ServiceProvider> serviceProviders = SessionData.getDatabaseManager().getServiceProviders();
        serviceProviderList.addAll(serviceProviders);

        View lView = null;
        // Must run before getIndexList, since header labels are derived from items.
        addItems();
        lView = inInflater.inflate(R.layout.fragment_alphabetical_contacts, inContainer, false);

        getIndexList();

        final View view = lView;

        // Fills the side strip once, at the first layout pass, then removes the listener so later
        // passes do not add the letters again.
        ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    displayIndex(view);
                    removeLayoutListener(view.getViewTreeObserver(), this);
                }

            });
        }

        try {
            initializeControls(view);
            // Registered here and unregistered in onDestroyView, so the receiver lives exactly as
            // long as the view.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("MainIntentService.REFRESH_AFTER_LOGIN");
            intentFilter.addAction("MainIntentService.CONTACT_IS_CHANGED");
            intentFilter.addAction("MainIntentService.CONTENT_UPDATE_INTERVAL_CHANGED");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);

            // The adapter outlives the view and is attached again to each new ListView.
            if (alphaAdapter == null) {
                alphaAdapter = new AlphabeticalContactContentAdapter(this, groupHeaderItemsList, items, mapIndex);
            }
            alphabeticalListView.setAdapter(alphaAdapter);
            alphabeticalListView.setFastScrollEnabled(true);

            // Registration is done at most once per instance even though onCreateView can run
            // several times.
            if (!messageListenerAdded) {
                initProviders();
                messageListenerAdded = true;
            }
        } catch (Exception e) {
            Log.e("ACCF.onCreateView", e.toString());
            throw e;
        }

        viewCreated = true;
        return view;
    }

    /**
     * Sorts each list by display name through an array snapshot and writes the result back slot by
     * slot, so each list keeps its size and object.
     */
    private void sortContacts() {
        Contact[] tempContactList = new Contact[nonAlphabeticalContactList.size()];
        Contact[] tempSortedContactList = nonAlphabeticalContactList.toArray(tempContactList);
        Arrays.sort(tempSortedContactList, Contact.ContactComparatorDisplayName);
        for (int i = 0; i < tempSortedContactList.length; i++) {
            nonAlphabeticalContactList.set(i, tempSortedContactList[i]);
        }

        tempContactList = new Contact[alphabeticalContactList.size()];
        tempSortedContactList = alphabeticalContactList.toArray(tempContactList);
        Arrays.sort(tempSortedContactList, Contact.ContactComparatorDisplayName);
        for (int i = 0; i < tempSortedContactList.length; i++) {
            alphabeticalContactList.set(i, tempSortedContactList[i]);
        }
    }

    /**
     * Same snapshot-sort-write-back approach as sortContacts, using the provider display-name
     * comparator.
     */
    private void sortProviders() {
        CMSProvider[] tempProviderList = new CMSProvider[providersList.size()];
        CMSProvider[] tempSortedProviderList = providersList.toArray(tempProviderList);
        Arrays.sort(tempSortedProviderList, CMSProvider.ProviderComparatorDisplayName);
        for (int i = 0; i < tempSortedProviderList.length; i++) {
            providersList.set(i, tempSortedProviderList[i]);
        }
    }

    /**
     * When the fragment becomes visible with a connected client and a built view, contacts are
     * reloaded, and providers are requested if stale or empty, using the same rule as onResume.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isFragmentVisible = isVisibleToUser;
        if (client.isConnected() && isFragmentVisible && viewCreated) {
            refreshContacts();
            if ((System.currentTimeMillis() - lastContentUpdateTimestamp) > contentUpdateInterval
                    || providersList.isEmpty()) {
                requestProviders();
            }
        }
    }

    /**
     * Registers GetCMSProvidersMessage under a name and a key, then attaches providersListener to
     * that same key.
     */
    public void initProviders() {
        try {
            client.registerSystemMessage(GetCMSProvidersMessage.class, "listcmsproviders", "tp.rs.listcmsproviders");
            client.addSystemMessageReceivedListener(providersListener, "tp.rs.listcmsproviders");
        } catch (Exception e) {
            Log.e("ACCF.initProviders", e.toString(), e);
        }
    }

    /**
     * Builds the request on a background thread; the send happens in onPostExecute on the main
     * thread.
     */
    public void requestProviders() {
        try {
            new RequestProvidersTask().execute();
        } catch (Exception e) {
            Log.e("ACCF.updatePage", e.toString(), e);
        }
    }

    private void removeLayoutListener(ViewTreeObserver inObserver, ViewTreeObserver.OnGlobalLayoutListener inListener) {
        inObserver.removeOnGlobalLayoutListener(inListener);
    }

    /**
     * The highlight is recomputed only when the scroll state changes, at the start and end of a
     * scroll, so onScroll does no work per frame.
     */
    private void initializeControls(View view) {
        alphabeticalListView = view.findViewById(R.id.contact_list);
        alphabeticalListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                highlightIndexes();
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
    }

    /**
     * Needs an attached host for resources; without one, the previous labels and map stay. "#" is
     * fixed at 0, providers also use "#", service providers use "@", and other items use their
     * uppercased first letter. Example: two providers, one service provider, then "ana" and "Ben"
     * give "#"=0, "@"=1, "A"=2, "B"=3, and the headers #, @, A, B.
     */
    private void getIndexList() {
        if (getHost() != null) {
            indexList = Arrays.asList(getResources().getString(R.string.alphabet_array).split(","));
            mapIndex = new LinkedHashMap<>();
            groupHeaderItemsList.clear();

            mapIndex.put("#", 0);
            groupHeaderItemsList.add("#");

            int counter = 1;
            for (IAlphabeticalListItem item : items) {
                String ch = item.getName().substring(0, 1).toUpperCase(getResources().getConfiguration().locale);
                if (item.getDataType() == DataType.PROVIDER) {
                    ch = "#";
                }

                if (item.getDataType() == DataType.SERVICE_PROVIDER) {
                    ch = "@";
                }

                if (!groupHeaderItemsList.contains(ch)) {
                    groupHeaderItemsList.add(ch);
                }
                // Only a new label advances counter, so values count distinct labels, not items.
                if (mapIndex.get(ch) == null) {
                    mapIndex.put(ch, counter);
                    counter++;
                }
            }
        }
    }

    /**
     * Adds one TextView per strip letter and wires touch handling; the layout's current height is
     * not used, only the display metrics.
     */
    private void displayIndex(final View inView) {
        LinearLayout indexLayout = inView.findViewById(R.id.side_index);
        int numItems = indexList.size();

        int displayHeight = getResources().getDisplayMetrics().heightPixels;

        //calculate height available
        int height = displayHeight;
        // Spreads the screen length, less 80dp, over all letters. In portrait at 1920px high and
        // density 3, with 28 letters, (1920 - 240) / 28 = 60px each. heightPixels is used in every
        // orientation.
        double itemHeight = ((height - (80 * getResources().getDisplayMetrics().density)) / numItems);
        // Rounded down so that the total height of the letters does not exceed the computed space.
        int size = (int) Math.floor(itemHeight);

        TextView tmpTV;
        for (String index : indexList) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so layout parameters on the root of the XML are not
            // applied; the height is set directly below.
            tmpTV = (TextView) inflater.inflate(R.layout.contacts_side_index, null);
            tmpTV.setText(index);
            // "@" keeps its natural height instead of the computed share.
            if (!index.equals("@")) {
                tmpTV.setHeight(size);
            }

            indexLayout.addView(tmpTV);
        }

        // A down event jumps at once and is consumed, so the strip keeps receiving moves. A move
        // jumps only if the drag from the down point is more vertical than horizontal and exceeds
        // 50 px: a down at y=100 and a move to y=170 with x changed by 10 gives 70 > 10 and 70 >
        // 50, so the letter under y=170 is chosen.
        indexLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        clickSideIndex((int) downX, (int) downY);
                        return true;
                    case MotionEvent.ACTION_UP:
                        // nothing for now
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        upX = event.getX();
                        upY = event.getY();
                        float deltaX = downX - upX;
                        float deltaY = downY - upY;

                        if (Math.abs(deltaY) > Math.abs(deltaX)) {
                            if (Math.abs(deltaY) > 50) {
                                clickSideIndex((int) upX, (int) upY);
                                return true;
                            }
                        }

                        // not a vertical movement of more than 50px
                        return false;
                    case MotionEvent.ACTION_CANCEL:
                        return false;
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * The touch coordinates are relative to the strip, and each child's hit rect is in the strip's
     * coordinates, so they compare directly; every child whose rect contains the point is treated
     * as clicked.
     */
    private void clickSideIndex(int inX, int inY) {
        if (getActivity() != null) {
            LinearLayout ll = getActivity().findViewById(R.id.side_index);

            for (int i = 0; i < ll.getChildCount(); i++) {
                final View subChild = ll.getChildAt(i);
                if (subChild != null) {
                    Rect bounds = new Rect();
                    subChild.getHitRect(bounds);
                    if (bounds.contains(inX, inY)) {
                        onClick(subChild);
                    }
                }
            }
        }
    }

    /**
     * "." jumps to NON_ALPHABETICAL_INDEX only when non-alphabetical contacts exist; other labels
     * jump to their mapIndex value, and unknown labels do nothing.
     */
    @Override
    public void onClick(View view) {
        TextView selectedIndex = (TextView) view;
        if (selectedIndex.getText().equals(".") && !nonAlphabeticalContactList.isEmpty()) {
            alphabeticalListView.setSelection(NON_ALPHABETICAL_INDEX);
        } else {
            if (mapIndex.get(selectedIndex.getText()) != null) {
                alphabeticalListView.setSelection(mapIndex.get(selectedIndex.getText()));
            }
        }

        // The highlight is delayed by 200 ms so it reads the visible positions after setSelection
        // has taken effect, and it is skipped if the activity is finishing.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((getActivity() != null) && getActivity().isFinishing()) {
                    return;
                }
                highlightIndexes();
            }
        }, 200);
    }

    /**
     * Treats the adapter's item at the first and last visible positions as header labels, maps
     * them to strip positions, and paints that inclusive range white and the rest grey. Labels not
     * in indexList count as position 2. Example: if the labels map to 3 and 5, strip children 3, 4
     * and 5 turn white.
     */
    private void highlightIndexes() {
        int firstVisibleItemPosition = alphabeticalListView.getFirstVisiblePosition();
        int lastVisibleItemPosition = alphabeticalListView.getLastVisiblePosition();

        // Returns when the list has no laid-out rows, which is reported as a position of -1.
        if ((firstVisibleItemPosition < 0) || (lastVisibleItemPosition < 0)) {
            return;
        }
        String firstItem = "";
        String lastItem = "";

        int count = alphabeticalListView.getAdapter().getCount();

        if (count > firstVisibleItemPosition) {
            firstItem = (String) alphabeticalListView.getAdapter().getItem(firstVisibleItemPosition);
        }

        if (alphabeticalListView.getAdapter().getCount() > lastVisibleItemPosition) {
            lastItem = (String) alphabeticalListView.getAdapter().getItem(lastVisibleItemPosition);
        }

        if ((!firstItem.isEmpty()) && (!lastItem.isEmpty())) {
            int firstPosition = indexList.contains(firstItem) ? indexList.indexOf(firstItem)
                    : NON_ALPHABETICAL_INDEX;
            int lastPosition = indexList.contains(lastItem) ? indexList.indexOf(lastItem)
                    : NON_ALPHABETICAL_INDEX;

            if (getActivity() != null) {
                LinearLayout sideBar = getActivity().findViewById(R.id.side_index);

                for (int i = 0; i < indexList.size(); i++) {
                    TextView tmpTV = (TextView) sideBar.getChildAt(i);
                    if (tmpTV != null) {
                        if (i >= firstPosition && i <= lastPosition) {
                            tmpTV.setTextColor(Color.parseColor("#ffffff"));
                        } else {
                            tmpTV.setTextColor(Color.parseColor("#6F7376"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the live list; refreshContacts clears and refills it through this method.
     */
    @Override
    public List<Contact> getContactList() {
        return contactList;
    }

    @Override
    public void cancelDeleteContact() {
    }

    /**
     * The opening-chat flag is set before the lookup starts and cleared here only if starting the
     * task throws.
     */
    @Override
    public void openChat(Contact inContact) {
        try {
            SessionData.setIsOpeningChat(getActivity().getApplication(), true);
            selectedContact = inContact;
            new GetConversationTask().execute(selectedContact);
        } catch (Exception e) {
            Log.e("ACCF.OpenChat", e.toString());
            SessionData.setIsOpeningChat(getActivity().getApplication(), false);
        }
    }

    /**
     * Skipped when detached, since the conversation lookup can finish after the fragment has left
     * its activity.
     */
    private void openChatActivityIntent() {
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(getActivity().getApplicationContext(), ChatActivity.class);

        intent.putExtra("FROM", String.valueOf(12));
        startActivityForResult(intent, 3);
    }

    /**
     * Passes the provider's name and id, and the category id only when a category exists.
     */
    public void openProvider(CMSProvider item) {
        try {
            Intent intent = new Intent();
            intent.setClass(getActivity().getApplicationContext(), ProviderContentActivity.class);
            intent.putExtra("providerName", item.getName());
            intent.putExtra("providerID", item.getId());
            if (item.getCategory() != null) {
                intent.putExtra("providerCategory", item.getCategory().getCategoryId());
            }
            startActivityForResult(intent, 6);
        } catch (Exception e) {
            Log.e("ACCF.openProvider", e.toString(), e);
        }
    }

    /**
     * Refuses while a call is active; otherwise keeps the provider and either requests the
     * microphone or calls at once.
     */
    public void openEchoTestServiceProvider(ServiceProvider inServiceProvider) {
        try {
            if (CallActivity.isActive) {
                Toast.makeText(getContext(), R.string.call_in_progress, Toast.LENGTH_SHORT).show();
                return;
            }

            echoServiceTestProvider = inServiceProvider;
            if (!PermissionUtils.isPermissionGranted(getContext(), android.Manifest.permission.RECORD_AUDIO)) {
                askMicrophonePermission();
            } else {
                makeEchoTestCall();
            }
        } catch (Exception e) {
            Log.e("ACCF.openProvider", e.toString(), e);
        }
    }


    /**
     * Request code 5001 is matched in onRequestPermissionsResult.
     */
    private void askMicrophonePermission() {
        requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 5001);
    }

    /**
     * Wraps the stored provider in a CallContact and sends the echo-test command to the VoIP
     * service by local broadcast; does nothing if no provider was stored.
     */
    private void makeEchoTestCall() {
        if (echoServiceTestProvider != null) {
            CallContact callContact = new CallContact(echoServiceTestProvider);
            Intent n = VoIPService.buildCommand(getContext(), "voip_make_echo_test_call").putExtra("voip_extra_call_contact", callContact);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(n);
        }
    }

    /**
     * An empty result array, which is what a cancelled request gives, places no call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 5001) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                makeEchoTestCall();
            }
        }
    }

    public void openQRCodePaymentActivity(ServiceProvider inServiceProvider) {
        try {
            Intent intent = new Intent();
            intent.setClass(getActivity().getApplicationContext(), QRCodePaymentMainActivity.class);
            startActivity(intent);
        } catch (Exception e) {
            Log.e("ACCF.openQRCodePA", e.toString(), e);
        }
    }

    /**
     * Merchant lookup and setup run off the main thread in AddInitialMerchantTask.
     */
    public void openMerchantPaymentActivity(ServiceProvider inServiceProvider) {
        try {
            new AddInitialMerchantTask().execute();
        } catch (Exception e) {
            Log.e("ACCF.openMerchantPA", e.toString(), e);
        }
    }

    @Override
    public void showRemoveContactOption(Contact inContact, View viewContact) {
    }

    public void cleanup() {
    }

    /**
     * Pairs with the registration in onCreateView.
     */
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        super.onDestroyView();
    }

    public List<CMSProvider> getProvidersList() {
        return providersList;
    }

    /**
     * Only content updates move the timestamp, so a contact refresh does not postpone the next
     * provider fetch. The rebuild runs on the UI thread under lock and is skipped until the list
     * view exists.
     */
    public void refreshView(boolean inIsContentUpdate) {
        if (getActivity() != null) {
            if (inIsContentUpdate) {
                lastContentUpdateTimestamp = System.currentTimeMillis();
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getListView() != null) {
                        synchronized (lock) {
                            addItems();
                            getIndexList();
                            alphaAdapter.initSections();
                            alphaAdapter.getThumbnails(true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Notifies the adapter and then recomputes the strip highlight for the new rows.
     */
    public void adapterDataSetChanged() {
        alphaAdapter.notifyDataSetChanged();
        highlightIndexes();
    }

    /**
     * Without a host the locale falls back to US and the alphabet is empty, so every named contact
     * goes to the non-alphabetical list. Contacts with null or empty names are dropped.
     */
    private void addItems() {
        alphabeticalContactList.clear();
        nonAlphabeticalContactList.clear();

        Locale curLocale = Locale.US;
        String alphabet = "";

        if (getHost() != null) {
            curLocale = getResources().getConfiguration().locale;
            alphabet = getResources().getString(R.string.alphabet_array);
        }

        for (Contact contact : contactList) {
            if (contact.getName() != null && !contact.getName().isEmpty()) {
                String firstChar = contact.getName().substring(0, 1).toUpperCase(curLocale);

                if (alphabet.contains(firstChar)) {
                    alphabeticalContactList.add(contact);
                } else {
                    nonAlphabeticalContactList.add(contact);
                }
            }
        }

        sortContacts();
        sortProviders();

        // Cleared and refilled after sorting so that items always shows the order described on its
        // field.
        items.clear();
        items.addAll(providersList);
        items.addAll(serviceProviderList);
        items.addAll(nonAlphabeticalContactList);
        items.addAll(alphabeticalContactList);
    }

    /**
     * Login triggers a provider fetch and a contact change triggers a reload, both only while
     * visible; an interval change rereads the preference whatever the visibility.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("MainIntentService.REFRESH_AFTER_LOGIN")) {
                if (isFragmentVisible) {
                    requestProviders();
                }
            } else if (action.equals("MainIntentService.CONTACT_IS_CHANGED")) {
                if (isFragmentVisible) {
                    refreshContacts();
                }
            } else if (action.equals("MainIntentService.CONTENT_UPDATE_INTERVAL_CHANGED")) {
                getContentUpdateInterval();
            }
        }
    };

    /**
     * Only the phone-book list is used here; if it is null, nothing changes. The refresh passes
     * false so the content timestamp stays as it was.
     */
    private synchronized void refreshContacts() {
        if (SessionData.getPhoneBookContactList() != null) {
            getContactList().clear();
            getContactList().addAll(SessionData.getPhoneBookContactList());
            refreshView(false);
        }
    }

    public ListView getListView() {
        return alphabeticalListView;
    }

    /**
     * Builds the client-id message in the background and sends it through the client from the main
     * thread.
     */
    private class RequestProvidersTask extends AsyncTask<Void, Integer, GetCMSProvidersMessage> {
        @Override
        protected GetCMSProvidersMessage doInBackground(Void... inParams) {
            GetCMSProvidersMessage message = new GetCMSProvidersMessage();
            message.setClientId("YOUR_CLIENT_ID");
            return message;
        }

        @Override
        protected void onPostExecute(GetCMSProvidersMessage inMessage) {
            client.sendSystemMessage(inMessage);
        }
    }

    /**
     * Looks up the contact's conversation for the current user off the main thread, stores
     * contact, owner and conversation in SessionData, then opens the chat in onPostExecute
     * whatever the lookup returned.
     */
    private class GetConversationTask extends AsyncTask<Contact, Integer, Conversation> {
        @Override
        protected Conversation doInBackground(Contact... inParams) {
            Contact contact = inParams[0];
            OwnerEntry owner = PhoneBookManager.getInstance().getOwner();
            Conversation conversation = SessionData.getDatabaseManager()
                    .getSingleConversationWithoutMessagesByContactId(contact.getId(), SessionData.getUser_2().getId());

            SessionData.setSelectedContact(contact);
            SessionData.setOwner(owner);
            SessionData.setSelectedConversation(conversation);
            return conversation;
        }

        @Override
        protected void onPostExecute(Conversation inConversation) {
            openChatActivityIntent();
        }
    }

    /**
     * With no stored merchant, a demo merchant is saved first. A failed save opens merchant entry
     * instead. With a merchant, an empty or null token starts TokenTask; otherwise the customer
     * screen opens directly.
     */
    private class AddInitialMerchantTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set only after the demo merchant is saved, so onPostExecute shows the demo-account
         * notice.
         */
        private boolean createTpDemoPaymentAccountMessage = false;
        private int resultCode;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Intent intent = new Intent();

                DatabaseManager dbManager = SessionData.getDatabaseManager();
                Merchant merchant = dbManager.getFirstMerchant();

                if (merchant == null) {
                    resultCode = createTpDemoPaymentAccount();
                    // -1 is returned when the remote save fails or throws, or when the local
                    // insert is never reached.
                    if (resultCode != -1) {
                        createTpDemoPaymentAccountMessage = true;
                        if ((PaymentConstants.MERCHANT_TOKEN == null) || (PaymentConstants.MERCHANT_TOKEN.isEmpty())) {
                            new TokenTask().execute();
                        } else {
                            intent.setClass(getActivity().getApplicationContext(), CustomerMainActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        // Demo merchant could not be saved, let the user enter one
                        intent.setClass(getActivity().getApplicationContext(), MerchantActivity.class);
                        intent.putExtra("insert_new_merchant", true);
                        startActivity(intent);
                    }
                } else {
                    if ((PaymentConstants.MERCHANT_TOKEN == null) || (PaymentConstants.MERCHANT_TOKEN.isEmpty())) {
                        new TokenTask().execute();
                    } else {
                        intent.setClass(getActivity().getApplicationContext(), CustomerMainActivity.class);
                        startActivity(intent);
                    }
                }

            } catch (Exception exc) {
                Log.e("ACCF.openMerchantPA", exc.toString(), exc);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void inVoid) {
            if (createTpDemoPaymentAccountMessage) {
                Toast toast = Toast.makeText(getContext(), R.string.payment_demo_account_message,
                        Toast.LENGTH_SHORT);

                toast.show();
            }
        }

        /**
         * The merchant is stored locally only after the remote save reports success; otherwise -1
         * is returned.
         */
        private int createTpDemoPaymentAccount() {
            int merchantId = -1;
            try {
                Merchant merchant = new Merchant("YOUR_MERCHANT_ID",
                        "Demo Merchant Company",
                        106737211L,
                        "Example Street 1",
                        "YOUR_MERCHANT_SECRET",
                        "https://merchant.example");
                DatabaseManager dbManager = DatabaseManager.getInstance(getContext());
                ApiResult apiResult = apiSaveOrUpdateMerchant(merchant, true);

                if ((apiResult != null) && (apiResult.isSuccess())) {
                    merchantId = dbManager.insertMerchant(merchant);
                }
            } catch (Exception exc2) {
                Log.e("ACCF.insertTpDemoPaymentAccount", exc2.toString(), exc2);
            }

            return merchantId;
        }

        /**
         * Offline gives an unsuccessful result with the no-network text; an exception gives null;
         * the caller treats both as failure.
         */
        private ApiResult apiSaveOrUpdateMerchant(Merchant inMerchant, boolean inIsInsert) {
            ApiUtility apiUtility = new ApiUtility();
            ApiResult apiResult = null;
            try {
                if (NetworkInfoUtil.isNetworkAvailable(getContext())) {
                    apiResult = apiUtility.apiSaveOrUpdateMerchant(getContext(), inMerchant, inIsInsert);
                } else {
                    apiResult = new ApiResult(false, getResources().getString(R.string.no_network));
                }
            } catch (Exception exc) {
                Log.e("ACCF.apiSaveOrUpdateMerchant", exc.getMessage());
                apiResult = null;
            }

            return apiResult;
        }
    }

    /**
     * Fetches a payment token, keeps it in PaymentConstants.MERCHANT_TOKEN so later merchant
     * checks skip the fetch, and opens the customer screen on success.
     */
    private class TokenTask extends AsyncTask<Void, Void, Void> {
        ApiUtility api = new ApiUtility();
        DatabaseManager db = DatabaseManager.getInstance(getContext());
        Token token = null;
        String error = "";

        @Override
        protected Void doInBackground(Void... inVoid) {
            try {
                if (NetworkInfoUtil.isNetworkAvailable(getContext())) {
                    api = new ApiUtility();
                    token = api.apiGetToken(getContext());
                    if ((token != null) && (token.isSuccess()) && (!token.getToken().isEmpty())) {
                        PaymentConstants.MERCHANT_TOKEN = token.getToken();
                    } else {
                        // Also reached when the token text is empty, so a blank token is never
                        // stored.
                        error = getResources().getString(R.string.merchant_payment_token_error);
                    }
                } else {
                    error = getResources().getString(R.string.merchant_payment_no_network_message);
                }
            } catch (Exception exc) {
                // After an exception error stays empty, so onPostExecute shows an error only if a
                // token was already received.
                Log.e("ACCF-TOKEN-TASK", exc.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void inVoid) {
            // Order of outcomes: a local error message, then an error carried in the token, then
            // success; a null token with no error shows nothing.
            if (error.isEmpty()) {
                if (token != null) {
                    if (!token.getError().isEmpty()) {
                        Toast.makeText(getContext(), token.getError(), Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(getActivity().getApplicationContext(), CustomerMainActivity.class);
                        startActivity(intent);
                    }
                }
            } else {
                Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
