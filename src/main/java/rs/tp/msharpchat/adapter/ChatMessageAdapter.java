package rs.tp.msharpchat.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.text.Layout;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tp.msharp.client.message.IMSharpMessage.MSharpCallMessageType;
import com.tp.msharp.client.message.IMSharpMessage.MSharpMessageSource;
import com.tp.msharp.client.message.IMSharpMessage.MSharpMessageType;
import com.tp.msharp.client.message.MSharpMessageStatus;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import rs.tp.msharpchat.helper.ColorUtil;
import rs.tp.msharpchat.helper.DimensionConverter;
import rs.tp.msharpchat.model.Contact;
import rs.tp.msharpchat.model.Message;
import rs.tp.msharpchat.model.OwnerEntry;
import rs.tp.msharpchat.util.BitmapHelper;
import rs.tp.msharpchat.util.PhoneBookManager;
import rs.tp.msharpchat.util.listener.IUpdateChatViewListener;
import rs.tp.snapi.R;

public class ChatMessageAdapter extends ArrayAdapter<Message> {
    //region Global controls
    Context context;
    //endregion

    /**
     * A map where contact short user name is key and Bitmap object is value.
     * It holds every contact thumbnail bitmap.
     */
    private Map<String, Bitmap> contactThumbnails = new HashMap<>();
    private Map<String, Integer> contactColors = new HashMap<>();

    private ColorUtil colorUtil = new ColorUtil();

    /**
     * Field List object that keeps all messages in a conversation.
     */
    private List<Message> messageList;

    /**
     * Field List object that keeps all contacts in a conversation.
     */
    private List<Contact> contactList;

    //region Message controls
    private ImageView receiverImage;
    private ImageView senderImage;
    private TextView messageView;
    private TextView dateTime;
    private TextView messageStatus;
    private ImageView image;
    private TextView filePathHidden;
    private TextView senderName;
    private RelativeLayout rlUnreadMessagesSeparator;
    private RelativeLayout rlChatItemContainer;
    //endregion

    /**
     * Field Owner is where the owner name and image is kept.
     */
    private OwnerEntry owner;

    private boolean singleConversation;

    private boolean isInitState;

    private IUpdateChatViewListener updateChatViewCallback;

    public ChatMessageAdapter(Context inContext, int inResource, List<Message> inMessageList, OwnerEntry inOwner, List<Contact> inContactList, boolean inSingleConversation, boolean inIsInitState) {
        super(inContext, inResource, inMessageList);

        messageList = inMessageList;
        contactList = inContactList;
        owner = inOwner;
        context = inContext;
        singleConversation = inSingleConversation;
        isInitState = inIsInitState;

        getThumbnails();
    }

    public void setIsInitState(boolean isInitState) {
        this.isInitState = isInitState;
    }

    private void getThumbnails() {
        if (owner != null && owner.getImage() != null) {
            Bitmap thumbnail = BitmapHelper.getThumbnail(context, owner.getImage(), BitmapHelper.BitmapSize.SMALL);
            contactThumbnails.put(owner.getName(), thumbnail);
        }

        for (Contact contact : contactList) {
            if (contact.getImageUri() != null) {
                Bitmap thumbnail = BitmapHelper.getThumbnail(context, contact.getImageUri(), BitmapHelper.BitmapSize.SMALL);
                contactThumbnails.put(contact.getShortUserName(), thumbnail);
            }

            if (!singleConversation) {

                contactColors.put(contact.getShortUserName(), colorUtil.getContactColor());
            }
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        Message currentMessage = messageList.get(position);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = getAppropriateLayout(parent, convertView, currentMessage, layoutInflater);

        initializeControls(row);
        defineMessageSource(currentMessage);
        showMessageContent(currentMessage);
        showMessageDate(currentMessage);
        showSeparatorForUnreadMessages(currentMessage);

        return row;
    }

    public List<Message> getMessageList() {
        return messageList;
    }

    private View getAppropriateLayout(ViewGroup inParent, View inRow, Message inCurrentMessage, LayoutInflater inInflater) {

        if (inCurrentMessage.getMessageSource() == MSharpMessageSource.RECEIVED_MESSAGE) {
            inRow = getReceivedMessageLayout(inParent, inRow, inCurrentMessage, inInflater);
        } else {
            inRow = getSentMessageLayout(inParent, inRow, inCurrentMessage, inInflater);
        }

        return inRow;
    }

    private View getReceivedMessageLayout(ViewGroup inParent, View inRow, Message inCurrentMessage, LayoutInflater inInflater) {

        switch (inCurrentMessage.getMessageType()) {
            case TEXT_MESSAGE:

                inRow = inInflater.inflate(R.layout.list_item_chat_incoming_message, inParent, false);
                setTextColor(inRow, MessageLayoutType.RECEIVED);
                break;
            case FILE_MESSAGE:
                if (inCurrentMessage.getFileName() != null && !inCurrentMessage.getFileName().isEmpty()) {

                    int i = inCurrentMessage.getFileName().lastIndexOf('.');

                    String ext = inCurrentMessage.getFileName().substring(i + 1);

                    if (ext.equals("jpg") || ext.equals("png") || ext.equals("bmp")) {
                        inRow = inInflater.inflate(R.layout.list_item_chat_incoming_message, inParent, false);
                    } else {
                        inRow = inInflater.inflate(R.layout.list_item_chat_incoming_file_message, inParent, false);
                    }

                } else {
                    inRow = inInflater.inflate(R.layout.list_item_chat_incoming_message, inParent, false);
                }

                break;
            case CALL_MESSAGE:
                inRow = inInflater.inflate(R.layout.list_item_chat_incoming_call, inParent, false);
                break;
            default:
                Log.e("CMA.getAppLayout", "Unknown message type!");
        }

        return inRow;
    }

    private View getSentMessageLayout(ViewGroup inParent, View inRow, Message inCurrentMessage, LayoutInflater inInflater) {

        switch (inCurrentMessage.getMessageType()) {
            case TEXT_MESSAGE:

                inRow = inInflater.inflate(R.layout.list_item_chat_message, inParent, false);
                setTextColor(inRow, MessageLayoutType.SENT);
                break;
            case FILE_MESSAGE:
                if (inCurrentMessage.getFileName() != null && !inCurrentMessage.getFileName().isEmpty()) {
                    int i = inCurrentMessage.getFileName().lastIndexOf('.');
                    String ext = inCurrentMessage.getFileName().substring(i + 1);
                    if (ext.equals("jpg") || ext.equals("png") || ext.equals("bmp")) {
                        inRow = inInflater.inflate(R.layout.list_item_chat_message, inParent, false);
                    } else {
                        inRow = inInflater.inflate(R.layout.list_item_chat_file_message, inParent, false);
                    }
                } else {
                    inRow = inInflater.inflate(R.layout.list_item_chat_message, inParent, false);
                }


                break;
            case CALL_MESSAGE:
                inRow = inInflater.inflate(R.layout.list_item_chat_outgoing_call, inParent, false);
                break;
            default:
                Log.e("CMA.getAppLayout", "Unknown message type!");
        }

        return inRow;
    }

    private void setTextColor(View inRow, MessageLayoutType type) {
        if (type == MessageLayoutType.RECEIVED) {
            TextView tvMessage = (TextView) inRow.findViewById(R.id.message_chat_message);
            TextView tvMessageStatus = (TextView) inRow.findViewById(R.id.message_status_message);
            TextView tvDateTime = (TextView) inRow.findViewById(R.id.datetime_chat_message);
            tvMessage.setTextColor(Color.parseColor("#2E2E34"));
            tvMessageStatus.setTextColor(Color.parseColor("#2E2E34"));
            tvDateTime.setTextColor(Color.parseColor("#2E2E34"));
        } else if (type == MessageLayoutType.SENT) {
            TextView tvMessage = (TextView) inRow.findViewById(R.id.message_chat_message);
            TextView tvMessageStatus = (TextView) inRow.findViewById(R.id.message_status_message);
            TextView tvDateTime = (TextView) inRow.findViewById(R.id.datetime_chat_message);
            tvMessage.setTextColor(Color.parseColor("#FFFFFF"));
            tvMessageStatus.setTextColor(Color.parseColor("#FFFFFF"));
            tvDateTime.setTextColor(Color.parseColor("#FFFFFF"));
        }
    }

    private void showMessageContent(Message inCurrentMessage) {
        try {

            MSharpMessageType messageType = inCurrentMessage.getMessageType();

            switch (messageType) {
                case TEXT_MESSAGE:
                    messageView.setText(inCurrentMessage.getMessage());

                    messageView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                try {
                                    TextView widget = (TextView) v;
                                    Layout layout = widget.getLayout();
                                    int x = (int) event.getX();
                                    int y = (int) event.getY();
                                    if (layout != null) {
                                        int line = layout.getLineForVertical(y);
                                        int off = layout.getOffsetForHorizontal(line, x);
                                        v.setTag(Integer.valueOf(off));
                                    }
                                } catch (Exception ex) {
                                }
                                return false;
                            }
                            return false;
                        }
                    });

                    showMessageSendingStatus(inCurrentMessage);

                    if (inCurrentMessage.getMessage().contains("joinConference://")) {
                        messageView.setVisibility(View.GONE);
                        image.setImageResource(R.drawable.ic_group_black_24dp);
                        image.setVisibility(View.VISIBLE);
                    } else {
                        image.setVisibility(View.GONE);
                    }
                    break;
                case FILE_MESSAGE:

                    if (inCurrentMessage.getFileName() != null && !inCurrentMessage.getFileName().isEmpty()) {
                        int i = inCurrentMessage.getFileName().lastIndexOf('.');
                        String ext = inCurrentMessage.getFileName().substring(i + 1);
                        if (ext.equals("jpg") || ext.equals("png") || ext.equals("bmp")) {
                            messageView.setVisibility(View.GONE);
                        } else {
                            messageView.setAutoLinkMask(0);
                            messageView.setText(inCurrentMessage.getFileName());
                            messageView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        messageView.setVisibility(View.GONE);
                    }
                    showMessageSendingStatus(inCurrentMessage);

                    if (inCurrentMessage.getFilePath() != null) {

                        String pathToFileOrFolder = inCurrentMessage.getFilePath().getPath();
                        filePathHidden.setText(pathToFileOrFolder);

                        if (BitmapHelper.isImage(pathToFileOrFolder)) {
                            ExifInterface ei = null;
                            try {
                                ei = new ExifInterface(pathToFileOrFolder);
                            } catch (IOException e) {
                                Log.e("ExifInterface", e.toString());
                            }
                            int orientation = ei != null ? ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED) : ExifInterface.ORIENTATION_NORMAL;

                            String fileName = pathToFileOrFolder.substring(pathToFileOrFolder.lastIndexOf("/") + 1);

                            int dotIndex = fileName.lastIndexOf('.');

                            // Cached thumbnail name: "<name>_T.<ext>"
                            String thumbnailName = dotIndex < 0 ? fileName + "_T" : fileName.substring(0, dotIndex) + "_T." + fileName.substring(dotIndex + 1);

                            if (!BitmapHelper.fileExistsInDefaultStorage(BitmapHelper.DEFAULT_STORAGE_DIRECTORY + "/thumbnails", thumbnailName)) {

                                Bitmap rtn = BitmapHelper.rotateBitmap(BitmapHelper.getThumbnail(pathToFileOrFolder), orientation);
                                image.setImageBitmap(rtn);
                                image.setVisibility(View.VISIBLE);

                                if (rtn != null) {
                                    BitmapHelper.storeImageToDefaultStorage(rtn, BitmapHelper.DEFAULT_STORAGE_DIRECTORY + "/thumbnails", thumbnailName);
                                }

                            } else {

                                 image.setImageURI(Uri.parse(BitmapHelper.DEFAULT_STORAGE_DIRECTORY + "/thumbnails" +File.separator+thumbnailName));
                                 image.setVisibility(View.VISIBLE);
                            }
                        } else {
                            image.setImageResource(R.drawable.ic_document_black_36dp);
                        }
                    }
                    break;
                case CALL_MESSAGE:

                    displayCallMessageText(inCurrentMessage);
                    break;
            }

        } catch (Exception e) {
            Log.e("showMessageContent", e.toString());
        }
    }

    private void displayCallMessageText(Message inCurrentMessage) {
        if (inCurrentMessage.getCallMessageType() == MSharpCallMessageType.MISSED_CALL) {
            messageView.setText(context.getResources().getString(R.string.missed_call_message_conversation_text));
        } else if (inCurrentMessage.getCallMessageType() == MSharpCallMessageType.OUTGOING_CALL) {
            messageView.setText(context.getResources().getString(R.string.outgoing_call_message_conversation_text));
        } else if (inCurrentMessage.getCallMessageType() == MSharpCallMessageType.INCOMING_CALL) {
            messageView.setText(context.getResources().getString(R.string.incoming_call_message_conversation_text));
        } else if (inCurrentMessage.getCallMessageType() == MSharpCallMessageType.CANCELED_CALL) {
            messageView.setText(context.getResources().getString(R.string.canceled_call_message_conversation_text));
        } else if (inCurrentMessage.getCallMessageType() == MSharpCallMessageType.REJECTED_CALL) {
            messageView.setText(context.getResources().getString(R.string.rejected_call_message_conversation_text));
        } else {
            messageView.setText("");
        }
    }


    private void defineMessageSource(Message inMessage) {

        MSharpMessageSource messageSource = inMessage.getMessageSource();

        switch (messageSource) {
            case RECEIVED_MESSAGE:
                defineMessageSourceReceivedMessage(inMessage);
                break;
            case MY_MESSAGE:
                defineMessageSourceMyMessage(inMessage);
                break;
        }
    }

    private void defineMessageSourceReceivedMessage(Message inMessage) {
        if (inMessage.getMessageType() != MSharpMessageType.CALL_MESSAGE) {

            Contact receiverContact;

            if (singleConversation) {
                receiverContact = contactList.get(0);
            } else {
                receiverContact = getContactByContactId(contactList, inMessage.getContactId(), inMessage.getDisplaySenderName());
            }

            if (contactThumbnails.get(receiverContact.getShortUserName()) != null) {
                receiverImage.setImageBitmap(contactThumbnails.get(receiverContact.getShortUserName()));
            }

            if (!singleConversation) {
                if (contactColors.get(receiverContact.getShortUserName()) != null) {
                    GradientDrawable drawable = (GradientDrawable) receiverImage.getBackground().mutate();
                    drawable.setColor(contactColors.get(receiverContact.getShortUserName()));
                }

                senderName.setVisibility(View.VISIBLE);

                String displayName = "";

                if (receiverContact == null || receiverContact.getDisplayName() == null || receiverContact.getDisplayName().isEmpty()) {
                    if (inMessage.getSenderName() != null) {
                        displayName = inMessage.getDisplaySenderName() != null ? inMessage.getDisplaySenderName() : inMessage.getSenderName();
                    }
                } else {
                    displayName = receiverContact.getDisplayName();
                }

                senderName.setText(displayName);
            } else {
                GradientDrawable drawable = (GradientDrawable) receiverImage.getBackground().mutate();
                drawable.setColor(colorUtil.getDefaultColor());
                senderName.setVisibility(View.GONE);
            }
        }
    }

    private void defineMessageSourceMyMessage(Message inMessage) {
        if (inMessage.getMessageType() != MSharpMessageType.CALL_MESSAGE) {

            OwnerEntry myself = null;

            if (owner == null) {
                myself = PhoneBookManager.getInstance().getOwner();
            } else {
                myself = owner;
            }

            if (myself != null && contactThumbnails.get(myself.getName()) != null) {
                senderImage.setImageBitmap(contactThumbnails.get(myself.getName()));
            }
        }
    }


    private void showMessageSendingStatus(Message inCurrentMessage) {

        if (inCurrentMessage.getMessageSource() == MSharpMessageSource.MY_MESSAGE) {

            MSharpMessageStatus messageStatus = inCurrentMessage.getMessageStatus();

            switch (messageStatus) {
                case SENT:
                    displaySentMessageStatus(inCurrentMessage.getMessageType());
                    break;
                case DELIVERED_TO_SERVER:
                    this.messageStatus.setText(context.getResources().getString(R.string.sending_status_sent));
                    break;
                case DELIVERED_TO_CONTACT:
                    this.messageStatus.setText(context.getResources().getString(R.string.sending_status_delivered));
                    break;
                case CANCELED:
                    this.messageStatus.setText(context.getResources().getString(R.string.status_canceled));
                    break;
                case SEEN:
                    this.messageStatus.setText(context.getResources().getString(R.string.sending_status_read));
                    break;
                case SENDING:
                    this.messageStatus.setText(context.getResources().getString(R.string.status_sending));
                    break;
                default:
                    break;
            }
        } else if (inCurrentMessage.getMessageSource() == MSharpMessageSource.RECEIVED_MESSAGE &&
                inCurrentMessage.getMessageType() == MSharpMessageType.FILE_MESSAGE) {

            switch (inCurrentMessage.getMessageStatus()) {
                case CANCELED:
                    messageStatus.setText(context.getResources().getString(R.string.status_canceled));
                    messageStatus.setVisibility(View.VISIBLE);
                    break;
                case RECEIVING:
                    messageStatus.setText(context.getResources().getString(R.string.receiving_status_receiving));
                    messageStatus.setVisibility(View.VISIBLE);
                    break;
                default:
                    messageStatus.setText("");
                    messageStatus.setVisibility(View.GONE);
                    break;
            }
        }
    }

    private void displaySentMessageStatus(MSharpMessageType inMessageType) {
        switch (inMessageType) {
            case TEXT_MESSAGE:
                messageStatus.setText(context.getResources().getString(R.string.status_sending));
                break;
            case FILE_MESSAGE:
                messageStatus.setText(context.getResources().getString(R.string.sending_status_sent));
                break;
            case CALL_MESSAGE:
                break;
            default:
                break;
        }
    }

    private void showMessageDate(Message inCurrentMessage) {

        if (inCurrentMessage.getMessageSource() == MSharpMessageSource.MY_MESSAGE) {

            if (inCurrentMessage.getServerDate() != null) {
                dateTime.setText(convertDate(inCurrentMessage.getServerDate()));
            } else {
                dateTime.setText(convertDate(inCurrentMessage.getSendingDate()));
            }
        } else {
            dateTime.setText(convertDate(inCurrentMessage.getServerDate()));
        }
    }

    private void showSeparatorForUnreadMessages(Message inCurrentMessage) {
        try {
            if (isInitState) {

                if (inCurrentMessage.getMessageStatus().equals(MSharpMessageStatus.RECEIVED) || inCurrentMessage.getMessageStatus().equals(MSharpMessageStatus.READ_TO_BE_SENT)) {

                    int currentMessageIndex = messageList.indexOf(inCurrentMessage);

                    int listSize = messageList.size();

                    if (currentMessageIndex > 0 && (messageList.get(currentMessageIndex - 1).getMessageStatus().equals(MSharpMessageStatus.RECEIVED) || messageList.get(currentMessageIndex - 1).getMessageStatus().equals(MSharpMessageStatus.READ_TO_BE_SENT))) {
                        setSeparatorVisibilityState(false);

                    } else {
                        setSeparatorVisibilityState(true);
                        updateChatViewCallback.hideUnreadMessageSeparator();
                    }
                } else {
                    setSeparatorVisibilityState(false);
                }
            }
        } catch (Exception ex) {
            Log.e("Error occur", ex.getMessage() + "");
        }
    }

    private void setSeparatorVisibilityState(boolean isVisible) {
        if (rlUnreadMessagesSeparator != null && rlChatItemContainer != null) {
            if (isVisible) {
                rlUnreadMessagesSeparator.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) rlChatItemContainer.getLayoutParams();
                rlParams.setMargins(0, Math.round(DimensionConverter.convertDpToPixel(50f)), 0, 0);
                rlChatItemContainer.setLayoutParams(rlParams);
            } else {
                rlUnreadMessagesSeparator.setVisibility(View.GONE);
                RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) rlChatItemContainer.getLayoutParams();
                rlParams.setMargins(0, 0, 0, 0);
                rlChatItemContainer.setLayoutParams(rlParams);
            }
        }
    }

    public void setUpdateChatViewListener(IUpdateChatViewListener callback) {
        updateChatViewCallback = callback;
    }

    private void initializeControls(View inRow) {
        senderImage = inRow.findViewById(R.id.sender_name_message);
        receiverImage = inRow.findViewById(R.id.receiver_name_message);
        messageView = inRow.findViewById(R.id.message_chat_message);
        dateTime = inRow.findViewById(R.id.datetime_chat_message);
        messageStatus = inRow.findViewById(R.id.message_status_message);
        image = inRow.findViewById(R.id.img_file_message);
        filePathHidden = inRow.findViewById(R.id.file_path_hidden_message);
        senderName = inRow.findViewById(R.id.sender_name_group_chat);
        rlUnreadMessagesSeparator = inRow.findViewById(R.id.rl_unread_messages_separator);
        rlChatItemContainer = inRow.findViewById(R.id.rl_chat_item_container);
    }

    private String convertDate(Date inDate) {
        java.text.DateFormat dateFormatter;
        String bestDateTimePattern;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bestDateTimePattern = DateFormat.getBestDateTimePattern(
                    context.getResources().getConfiguration().getLocales().get(0),
                    "dd/MM/yyyy HH:mm:ss"
            );

        } else {
            bestDateTimePattern = DateFormat.getBestDateTimePattern(
                    context.getResources().getConfiguration().locale,
                    "dd/MM/yyyy HH:mm:ss"
            );
        }

        dateFormatter = new SimpleDateFormat(bestDateTimePattern);

        String date;

        try {
            date = dateFormatter.format(inDate);
        } catch (Exception e) {
            date = null;
            Log.e("Date convert", e.toString());
        }

        return date;
    }

    private Contact getContactByContactId(List<Contact> inContactList, int inContactId, String inDisplaySenderName) {

        Contact contact = null;

        for (Contact c : inContactList) {
            if (c.getId() == inContactId) {

                // Contact id 1 is a placeholder that takes the sender's name
                if (c.getId() == 1) {
                    c.setUserName(inDisplaySenderName);
                    c.setDisplayName(inDisplaySenderName);
                    c.setShortUserName(inDisplaySenderName);

                    if (!contactColors.containsKey(c.getShortUserName())) {
                        contactColors.put(c.getShortUserName(), colorUtil.getContactColor());
                    }
                }

                contact = c;
                break;
            }
        }

        // The placeholder takes the sender's id, so later rows of this sender find it in the loop
        // above instead of adding another one.
        if (contact == null) {
            contact = new Contact(
                    inContactId,
                    inDisplaySenderName,
                    inDisplaySenderName,
                    inDisplaySenderName,
                    null,
                    null,
                    0,
                    0L,
                    "");

            contactList.add(contact);

            if (!contactColors.containsKey(contact.getShortUserName())) {
                contactColors.put(contact.getShortUserName(), colorUtil.getContactColor());
            }
        }

        return contact;
    }

    public void setContactList(List<Contact> inContactList) {
        contactList = inContactList;
    }

    public void updateGroupContactData(List<Contact> inContactList) {
        contactList = inContactList;

        Random random = new Random();

        for (Contact contact : contactList) {

            if (!contactThumbnails.containsKey(contact.getShortUserName()) && contact.getImageUri() != null) {

                Bitmap thumbnail = BitmapHelper.getThumbnail(context, contact.getImageUri(), BitmapHelper.BitmapSize.SMALL);
                contactThumbnails.put(contact.getShortUserName(), thumbnail);
            }


            if (!contactColors.containsKey(contact.getShortUserName())) {
                contactColors.put(contact.getShortUserName(), colorUtil.getContactColor());
            }
        }
    }

    private enum MessageLayoutType {
        RECEIVED,
        SENT
    }
}
