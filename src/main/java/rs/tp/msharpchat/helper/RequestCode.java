/*
 * Holds the request codes passed when starting activities for a result; the 24 values are exactly
 * 1 to 24, each used once.
 */
package rs.tp.msharpchat.helper;

/**
 * This class contains constants that will be used as codes for requests for getting result from activities.
 */

public class RequestCode {

    /**
     * A result is matched to its request by code, so a new entry needs an unused value such as 25,
     * because a repeated value would make two requests indistinguishable. None of these overlap
     * the permission codes in PermissionUtils, which are 0 and 5000 upward.
     */
    public static final int ABOUT_ACTIVITY = 18;
    public static final int ADD_CONTENT_ACTIVITY = 15;
    public static final int CHAT_SETTINGS_ACTIVITY = 19;
    public static final int CREATE_MULTI_CHAT_ACTIVITY = 9;
    public static final int FIREBASE_AUTH_CODE = 24;
    public static final int FORWARD_MESSAGE_ACTIVITY = 16;
    public static final int GROUP_SETTINGS_ACTIVITY = 10;
    public static final int PARKING_CITY_SELECT_ACTIVITY = 22;
    public static final int PARKING_VEHICLE_DETAILS_ACTIVITY = 21;
    public static final int PARKING_VEHICLE_SETTINGS_ACTIVITY = 20;
    public static final int PARKING_VEHICLE_SELECT_ACTIVITY = 23;
    public static final int PICK_FILE_ACTIVITY = 4;
    public static final int PROVIDER_COMMENTS_ACTIVITY = 8;
    public static final int PROVIDER_CONTENT_ACTIVITY = 6;
    public static final int PROVIDER_PAGE_ACTIVITY = 7;
    public static final int SELECT_COUNTRY_ACTIVITY = 5;
    public static final int SHARE_CONTENT_ACTIVITY = 17;
    public static final int USER_CHAT_ACTIVITY = 3;
    public static final int USER_LOGIN_ACTIVITY = 1;
    public static final int USER_REGISTRATION_ACTIVITY = 2;

    public static final int CONTACTS_FRAGMENT = 12;
    public static final int CONVERSATIONS_FRAGMENT = 13;
    public static final int MAIN_ACTIVITY = 11;
    public static final int START_MULTI_CHAT_ACTIVITY = 14;
}
