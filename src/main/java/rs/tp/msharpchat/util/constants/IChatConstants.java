/*
 * Holds the chat app's shared constants as the implicit public static final fields of an
 * interface. They cover preference, intent and bundle keys, separators and HTML fragments for
 * building display text, intervals in milliseconds, sentinel ids and list size caps. Every field
 * is a primitive or String set from a constant expression, so each is a compile-time constant.
 * Java copies such constants into the classes that use them, so after a value changes, those
 * classes must be recompiled as well.
 */
package rs.tp.msharpchat.util.constants;

/**
 * Interface contains important chat's application constants.
 */
public interface IChatConstants {
	String EMPTY = "";
	String SPACE = " ";
	String DOT = ".";
	String DOTS = "...";
	String COMMA = ",";
	/**
	 * The double backslash in the literal makes this value the three characters backslash, 2 and
	 * 0.
	 */
	String SPACE_IN_GROUP_NAME = "\\20";
	String CONFERENCE_CALL_SUFFIX = "@conference";
	String CONFERENCE_CALL_PREFIX = "Conference call: ";
	String LOGIN_USERNAME = "loginUsername";
	String LOGIN_PASSWORD = "loginPassword";
	String LOGIN_COUNTRY_CODE = "loginCountryCode";

	String CMS_NOTIFICATIONS_ENABLED = "cmsNotificationsEnabled";
	String QUICK_ANSWERS_ENABLED = "quickAnswersEnabled";
	String AUTO_RESEND_INTERVAL = "autoResendInterval";
	String CONTENT_UPDATE_INTERVAL = "contentUpdateInterval";
	String AUTO_RESEND_INTERVAL_UNLIMITED = "Unlimited";

	String PROVIDER_ID = "providerID";
	String PROVIDER_NAME = "providerName";
	String PROVIDER_CATEGORY = "providerCategory";
	String PAGE_ID = "pageID";
	String PAGE_COMMENTS_ENABLED = "comments_enabled";
	boolean SHOW_PROVIDER_CATEGORIES = false;
	String CMS_NAME_SEPARATOR = "@";
	String COLON = ":";
	String CONVERSATION_ID = "conversationID";
	String CONTACT_ID = "contactID";
	String CONTACT_ID_KEY = "contact_id";

	/**
	 * Sixty thousand milliseconds: 60 * 1000 is computed in int and then widened to long.
	 */
	long PJSIP_INACTIVE_CALL_END_INTERVAL = 60 * 1000; // 1 minute
	String PJSIP_DEFAULT_AUDIO_CODEC_ID = "GSM/8000/1";

	/**
	 * Five minutes in milliseconds: 1000 * 60 * 5 = 300000, computed in int and widened to long.
	 */
	long DEFAULT_CONTENT_UPDATE_INTERVAL = 1000 * 60 * 5;
	int CONTENT_IS_NEW_IN_DAYS = 2;
	int MILLISECONDS_IN_SECOND = 1000;
	int SECONDS_IN_HOUR = 3600;
	/**
	 * One day in milliseconds: 1000 * 60 * 60 * 24 = 86400000. That is below the int maximum, so
	 * the int multiplication does not overflow before it is widened to long.
	 */
	long INTERVAL_DAY = 1000 * 60 * 60 * 24;

	String FRAGMENT = "fragment";

	int APP_BAR_HEIGHT_DP = 80;
	String DELETED_CONVERSATION_FLAG = "conversationDeleted";

	String JPG = "jpg";
	String PNG = "png";
	int INVALID_RESOURCE_ID = -1;
	int INVALID_CONTACT_ID = -1;
	String ELAPSED_TIME_KEY = "elapsed_time";
	int WAIT_FOR_CONTACTS_REFRESH = 100;
	int BUSY_INDICATOR_TIMEOUT = 10000;
	String TYPE_TEXT = "text";
	String TYPE_IMAGE = "image";
	String TYPE_FILE = "file";
	String PLUS = "+";
	String TEXT_NEW_LINE = "\n";
	String OPEN_PARENTHESIS = "(";
	String CLOSED_PARENTHESIS = ")";
	String HTML_ITALIC_OPENING_TAG = "<i>";
	String HTML_ITALIC_CLOSING_TAG = "</i>";
	String HTML_BOLD_OPENING_TAG = "<b>";
	String HTML_BOLD_CLOSING_TAG = "</b>";
	String SNAPI_FIRST_RUN = "snapi_first_run";
	String APP_FIRST_RUN = "app_first_run";
	String SNAPI_FB_LINK = "links.example";
	String CUSTOM_APP_CONTACT_SUFFIX = "_snbd";
	String HTML_NEW_LINE_TAG = "<br/>";
	String HTML_SPACE_ENTITY = "&nbsp;";
	String HTML_TAB_ENTITY = "&emsp;";
	String TAB = "\t";

	String AT_SIGN = "@";
	String HASH_SIGN = "#";
	String SNAPI_APPLICATION_ID = "rs.tp.snapi.demo";
	String SNAPI_FLAVOR = "demo";
	String GOOGLE_PLAY_SHARE_LINK = "https://play.google.com/store/apps/details?id=rs.tp.snapi.demo";
	String GOOGLE_PLAY_MARKET_LINK = "market://details?id=rs.tp.snapi.demo";
	String ZERO = "0";
	String SHARED_PREF_NAME = "mSharpChatSharedPrefs";
	String FIREBASE_TOKEN = "firebaseToken";
	String OPENING_CHAT_ACTION = "openingChatAction";
	int ORIENTATION_PORTRAIT = 1;
	int ORIENTATION_LANDSCAPE = 0;

	int RECENTLY_USED_CONTACTS_MAX_LIST_SIZE = 3;
	int FREQUENTLY_USED_CONTACTS_MAX_LIST_SIZE = 3;
}
