/*
 * Shows the settings of the selected group conversation: its name, the moderator in a separate
 * slot, the other members in a list, and actions to add members or leave. onCreate reads the
 * client and conversation from SessionData and builds the list from the MSharp conversation's
 * group members. Each member is matched to a phone-book contact, or a new contact is built for it.
 * The user's role then decides whether the leave button appears. Leaving calls the client first,
 * then deactivates the conversation in the local database, and goBack reports whether the user
 * left.
 */
package rs.tp.msharpchat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.group.IMSharpGroupMember;

import java.util.ArrayList;
import java.util.List;

import rs.tp.msharpchat.adapter.GroupSettingsContactAdapter;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.Contact;
import rs.tp.msharpchat.model.Conversation;
import rs.tp.msharpchat.model.User;
import rs.tp.msharpchat.util.PhoneBookManager;
import rs.tp.snapi.R;

public class GroupSettingsActivity extends AppCompatActivity {
    private GroupSettingsContactAdapter groupSettingsContactAdapter;
    /**
     * Set in onCreate when a group member whose name equals the current user's user name has the
     * moderator role; moderators are not offered the leave button.
     */
    private boolean userIsModerator = false;
    /**
     * Becomes true only after both the server leave call and the local deactivation succeed;
     * goBack returns it to the caller.
     */
    private boolean userLeftTheGroup = false;
    private ListView participantsListView;
    private ImageView chatAdminImage;
    private TextView chatAdmin, chatAdminText, groupName;
    private TextView chatParticipantsText;
    /**
     * Starts empty so the display and role loops do nothing when the conversation has no MSharp
     * counterpart.
     */
    private List<IMSharpGroupMember> groupMembers = new ArrayList<>();
    private Button leaveGroupButton;
    private ImageButton addMemberButton;

    private IMSharpClient mSharpClient;
    private Conversation conversation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_settings);
        try {
            initializeControls();
            mSharpClient = SessionData.getClient();
            conversation = SessionData.getSelectedConversation();
            // Without a selected conversation there is nothing to show, so the screen closes at
            // once.
            if(conversation == null){
                goBack();
                return;
            }

            // Starts in the offline look: the admin image and both headings are hidden and the
            // admin slot shows the offline notice. getContactListForDisplay switches them back on
            // only if members are known.
            setOnlineDependingControlsVisibility(false);

            groupName.setText(conversation.getDisplayName());
            if(conversation.getMSharpConversation() != null) {
                groupMembers = conversation.getMSharpConversation().getGroupMembers();
            }

            List<Contact> currentContacts = SessionData.getDatabaseManager().getContactsByConversationId(conversation.getId());
            List<Contact> candidateList = getContactListForDisplay(currentContacts, groupMembers);

            setParticipantListToAdapter(candidateList);

            // The loop stops at the first moderator match; an entry with the same name but another
            // role does not end the search.
            User user = SessionData.getUser_2();
            for (IMSharpGroupMember member : groupMembers) {
                if (member.getName() != null && member.getName().equals(user.getUserName())) {
                    if (member.getGroupRole() == IMSharpGroupMember.GroupRole.moderator) {
                        userIsModerator = true;
                        break;
                    }
                }
            }
            setUserSpecificView();
        } catch (Exception ex) {
            Log.e("GSActivity.onCreate", ex.toString());
            // Logged and then rethrown, so a failure here still ends the activity instead of
            // leaving a half-built screen.
            throw ex;
        }
    }

    public void addContactsToGroup(View view)
    {
        try {
            Intent intent = new Intent();

            intent.setClass(getApplicationContext(), StartMultiChatActivity.class);
            // Request code 9 is checked again in onActivityResult.
            intent.putExtra("FROM", String.valueOf(10));
            startActivityForResult(intent, 9);
        }catch (Exception ex){
            Log.e("GSA.addContactsToGroup",ex.toString());
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 9) {
            if(resultCode == RESULT_OK){
                try{
                    // A successful add closes this screen too, returning RESULT_OK to the activity
                    // that opened it.
                    goBack();
                }catch (Exception ex){
                    Log.e("GSA.onActivityResult", ex.toString());
                    throw ex;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    public void goBack(View view){
        goBack();
    }

    private void goBack(){
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        // Reports "YES" or "NO" depending on whether the user left the group during this visit.
        intent.putExtra("DISABLE SEND MESSAGE", userLeftTheGroup ? "YES" : "NO");
        finish();
    }

    public void leaveTheGroup(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.leave_the_group_question);
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    // The server leave comes first; if it throws, the local conversation stays
                    // active and the failure dialog is shown instead.
                    mSharpClient.leaveGroup(conversation.getNameForApplication(), false);
                    boolean success = SessionData.getDatabaseManager().deactivateConversation(conversation.getId());
                    // A false result from the database leaves the button and the flag unchanged
                    // and shows no message.
                    if(success) {
                        showAlertMessage(R.string.left_group_message);
                        setLeaveTheGroupButtonVisibility(false);
                        userLeftTheGroup = true;
                    }
                } catch (Exception ex) {
                    Log.e("GSA.leaveTheGroup", ex.toString(), ex);
                    showAlertMessage(R.string.group_not_leaving);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
               dialog.cancel();
            }
        });
        builder.show();
    }

    private void setParticipantListToAdapter(List<Contact> inContacts) {

        groupSettingsContactAdapter = new GroupSettingsContactAdapter(this, inContacts);
        groupSettingsContactAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        participantsListView.setAdapter(groupSettingsContactAdapter);
        // The listener is empty, so tapping a participant has no effect.
        participantsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    private List<Contact> getContactListForDisplay(List<Contact> inCurrentContacts,
                                                   List<IMSharpGroupMember> inGroupMembers) {
        List<Contact> candidateList = new ArrayList<>();
        String name;
        // Any known member means online data is available, so the controls hidden in onCreate are
        // shown again.
        if (inGroupMembers.size() > 0) {
            setOnlineDependingControlsVisibility(true);
        }
        for (IMSharpGroupMember groupMember : inGroupMembers) {
            Contact contact = findContact(inCurrentContacts, groupMember.getName());
            if(contact == null) {
                // With no phone-book match, the member's name is used; if it has none, the part of
                // its full JID before '@' is used ("bob@host" gives "bob"). That value fills every
                // name field of a new contact.
                name = groupMember.getName() != null ? groupMember.getName() : groupMember.getFullJID().substring(0, groupMember.getFullJID().indexOf('@'));
                contact = new Contact(groupMember.getId(), name, name, name, groupMember.getImage(), null, 0, 0L, "");
            }
            // Moderators fill the admin slot instead of joining the list; with several moderators,
            // the last one processed wins.
            if (groupMember.getGroupRole() == IMSharpGroupMember.GroupRole.moderator) {
                if (contact.getImageUri() == null) {
                    chatAdminImage.setImageResource(R.drawable.user_outgoing);
                } else {
                    chatAdminImage.setImageURI(contact.getImageUri());
                }

                name = contact.getName() == null ? groupMember.getName() : contact.getName();
                chatAdmin.setText(name);
            } else {
                candidateList.add(contact);
            }
        }

        return candidateList;
    }

    private void setOnlineDependingControlsVisibility(boolean inVisible) {
        int setVisible = inVisible == true ? View.VISIBLE : View.GONE;
        chatAdminImage.setVisibility(setVisible);
        chatAdminText.setVisibility(setVisible);
        chatParticipantsText.setVisibility(setVisible);
        // An empty string means no notice, so when the controls are shown the admin text is kept
        // for getContactListForDisplay to set.
        String notAvailableInOfflineMode = "";
        if (inVisible == false)
            notAvailableInOfflineMode = getResources().getString(R.string.not_available_in_offline_mode);
        if (!notAvailableInOfflineMode.equals("")) {
            chatAdmin.setText(notAvailableInOfflineMode);
        }
    }

    /**
     * Searches the shared phone book, matching the member name against each contact's short user
     * name. A null name returns null without searching.
     */
    private Contact findContact(List<Contact> inContacts, String inUserName) {
        if (inUserName != null) {
            List<Contact> phoneBook = PhoneBookManager.getInstance().getPhoneBook();
            for (Contact contact : phoneBook) {
                if (inUserName.equals(contact.getShortUserName())){
                    return contact;
                }
            }
        }
        return null;
    }

    private void initializeControls() {

        participantsListView = (ListView)findViewById(R.id.participantsList);
        chatAdmin = (TextView)findViewById(R.id.chat_admin);
        groupName = (TextView)findViewById(R.id.settings_menu_group_name);
        chatAdminImage =(ImageView)findViewById(R.id.chat_admin_image);
        chatAdminText = (TextView)findViewById(R.id.chat_admin_text);
        leaveGroupButton = (Button)findViewById(R.id.leave_group_button);
        addMemberButton = (ImageButton)findViewById(R.id.add_member_button);
        chatParticipantsText = (TextView)findViewById(R.id.chat_participants_text);
    }

    private void setUserSpecificView() {
        // Only non-moderators of an active group get the button shown; in every other case it
        // stays as the layout sets it.
        if(!userIsModerator && conversation.getActive()) {
            setLeaveTheGroupButtonVisibility(true);
        }
    }

    private void setLeaveTheGroupButtonVisibility(boolean isVisible) {
        int setVisible = isVisible ? View.VISIBLE : View.GONE;
        leaveGroupButton.setVisibility(setVisible);
    }

    /**
     * Shows a message with a single OK button that dismisses it.
     */
    private void showAlertMessage(int inMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(inMessage)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }
}
