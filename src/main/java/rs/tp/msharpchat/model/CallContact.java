/*
 * Builds a call target from a service provider, from a phone-book contact or from a raw id, and
 * carries it between Android components as a Parcelable. The constructors swap a null image for
 * Uri.EMPTY, so writeToParcel can call toString on it. The Parcel constructor must then read the
 * fields back in exactly the order writeToParcel wrote them. getCallContactForId resolves an id
 * against the session phone book and builds a bare person entry when no contact matches.
 */
package rs.tp.msharpchat.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import rs.tp.msharpchat.helper.SessionData;

public class CallContact implements Parcelable {

    private String mCallContactId;
    private boolean mIsPerson;
    private String mDisplayName;
    private Uri mImageUri;

    //-- GETTERS & SETTERS ---------------------------------------------------------------------------------------------

    public String getCallContactId() {
        return mCallContactId;
    }

    public void setCallContactId(String inCallContactId) {
        mCallContactId = inCallContactId;
    }

    public boolean isPerson() {
        return mIsPerson;
    }

    public void setIsPerson(boolean inIsPerson) {
        mIsPerson = inIsPerson;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String inDisplayName) {
        mDisplayName = inDisplayName;
    }

    public Uri getImageUri() {
        return mImageUri;
    }

    public void setImageUri(Uri inImageUri) {
        mImageUri = inImageUri;
    }

    //------------------------------------------------------------------------------------------------------------------

    public CallContact(ServiceProvider inServiceProvider) {
        mIsPerson = false;
        mDisplayName = inServiceProvider.getName();
        mCallContactId = inServiceProvider.getValue();
        // Uri.EMPTY stands in for a missing image, so writeToParcel never calls toString on null.
        mImageUri = inServiceProvider.getImageUri() == null ? Uri.EMPTY : inServiceProvider.getImageUri();
    }

    public CallContact(final Contact inContact) {
        mIsPerson = true;
        // A null display name becomes an empty string, while the call id comes from the full user
        // name.
        mDisplayName = inContact.getDisplayName() == null ? "" : inContact.getDisplayName();
        mCallContactId = inContact.getUserName();
        mImageUri = inContact.getImageUri() == null ? Uri.EMPTY : inContact.getImageUri();
    }

    public CallContact(String inContactId, String inDisplayName, boolean inIsPerson) {
        mIsPerson = inIsPerson;
        mDisplayName = inDisplayName;
        mCallContactId = inContactId;
        mImageUri = Uri.EMPTY;
    }

    //------------------------------------------------------------------------------------------------------------------

    protected CallContact(Parcel in) {
        // The read order must mirror writeToParcel: id, person flag, display name, image string.
        mCallContactId = in.readString();
        // The boolean travels as an int, with 1 for a person and any other value read as false.
        mIsPerson = in.readInt() == 1;
        mDisplayName = in.readString();
        // The image is rebuilt from the string form that writeToParcel wrote.
        mImageUri = Uri.parse(in.readString());
    }

    public static final Creator<CallContact> CREATOR = new Creator<CallContact>() {
        @Override
        public CallContact createFromParcel(Parcel in) {
            return new CallContact(in);
        }

        @Override
        public CallContact[] newArray(int size) {
            return new CallContact[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mCallContactId);
        // The flag is written as 1 or 0 to match the int check in the Parcel constructor.
        parcel.writeInt(mIsPerson ? 1 : 0);
        parcel.writeString(mDisplayName);
        parcel.writeString(mImageUri.toString());
    }

    //------------------------------------------------------------------------------------------------------------------

    public static CallContact getCallContactForId(String inCallContactId) {
        CallContact callContact = null;
        List<Contact> list = SessionData.getPhoneBookContactList();
        // Look for the Contact
        for (Contact inContact : list) {
            // The first contact that matches wins: an exact display name, an exact short user
            // name, or a full user name that merely contains the id, so "bob" matches "bob@host".
            if (inCallContactId.equals(inContact.getDisplayName())
                || inCallContactId.equals(inContact.getShortUserName())
                || (inContact.getUserName() != null && inContact.getUserName().contains(inCallContactId))) {
                callContact = new CallContact(inContact);
                break;
            }
        }
        // Couldn't find
        if (callContact == null) {
            // With no match, the id serves as both id and name, and the entry is treated as a
            // person with an empty image.
            callContact = new CallContact(inCallContactId, inCallContactId, true);
        }

        return callContact;
    }
}
