/*
 * Maps the app's objects to SQLite rows through a small set of private helpers. values() builds a
 * row from key/value pairs, and list(), first(), number() and text() run a query and turn each row
 * into an object through a RowMapper, closing the cursor every time. Queries are built from shared
 * SELECT prefixes whose column order must match the mapper that reads them. join() puts the bound
 * arguments in the order their placeholders appear in the final SQL. Each message insert or delete
 * rebuilds that conversation's rows in message_temp. The conversation inserts and the CMS
 * replacements each run in one transaction.
 */
package rs.tp.msharpchat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.tp.msharp.client.contact.IMSharpContact;
import com.tp.msharp.client.contact.IMSharpConversation;
import com.tp.msharp.client.message.IMSharpFileMessage;
import com.tp.msharp.client.message.IMSharpMessage;
import com.tp.msharp.client.message.IMSharpTextMessage;
import com.tp.msharp.client.message.MSharpMessageStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import rs.tp.msharpchat.model.ApplicationSetting;
import rs.tp.msharpchat.model.CMSContentElement;
import rs.tp.msharpchat.model.CMSNotification;
import rs.tp.msharpchat.model.CMSProvider;
import rs.tp.msharpchat.model.Contact;
import rs.tp.msharpchat.model.Conversation;
import rs.tp.msharpchat.model.Message;
import rs.tp.msharpchat.model.ServiceProvider;
import rs.tp.msharpchat.model.ServiceProviderType;
import rs.tp.msharpchat.model.User;
import rs.tp.msharpchat.payment.model.Address;
import rs.tp.msharpchat.payment.model.ClientPaymentSettings;
import rs.tp.msharpchat.payment.model.Email;
import rs.tp.msharpchat.payment.model.HistoryItem;
import rs.tp.msharpchat.payment.model.Merchant;
import rs.tp.msharpchat.payment.model.PaymentCard;

/**
 * The app's local SQLite store: users and settings, contacts, conversations and messages (with a
 * table of the latest messages per conversation), CMS data, service providers, the merchant and the
 * payment tables. One instance per process (getInstance). Every public method is synchronized, so
 * the instance is shared by the UI thread, AsyncTasks and the service threads. Enum values are
 * stored by name. Payment list getters return null when there are no rows; the others return
 * empty lists.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper creates this file under the app's database directory and calls onCreate
     * only when the file does not exist yet.
     */
    private static final String DATABASE_NAME = "chat.db";
    /**
     * SQLiteOpenHelper calls onUpgrade only when this number is higher than the version stored in
     * the file.
     */
    private static final int DATABASE_VERSION = 1;
    /** Messages kept per conversation in message_temp; ChatActivity reads it for pages up to 50. */
    private static final int TEMP_MESSAGES = 50;
    /** The contact that ChatMessageAdapter names after the sender of a group message who isn't a contact. */
    private static final int PLACEHOLDER_CONTACT_ID = 1;
    /**
     * Milliseconds per day, 86,400,000. The L on the first factor makes the product long, and it
     * keeps the interval arithmetic in conversationsWithMessages in long as well.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * The text written to the source column for own messages; the queries for unsent, undelivered
     * and unread-by-contact messages filter on it.
     */
    private static final String MY = IMSharpMessage.MSharpMessageSource.MY_MESSAGE.name();
    /**
     * The text written to the source column for received messages; it is the first value of UNREAD
     * and is used by the read-receipt queries.
     */
    private static final String RECEIVED = IMSharpMessage.MSharpMessageSource.RECEIVED_MESSAGE.name();
    /** Unread = received messages still RECEIVED or RECEIVING, as in the client library. */
    private static final String[] UNREAD = {RECEIVED, MSharpMessageStatus.RECEIVED.name(), MSharpMessageStatus.RECEIVING.name()};
    /**
     * Three placeholders, bound in order by the three UNREAD values. A caller whose own
     * placeholders come earlier in the SQL joins its arguments before UNREAD; CONVERSATION_SELECT
     * puts UNREAD first instead.
     */
    private static final String UNREAD_WHERE = "source = ? AND status IN (?, ?)";
    /**
     * Used as "user_id IN" plus this subquery. setUserActive leaves at most one active row, and
     * when no user is active the IN matches nothing, so those statements change no row.
     */
    private static final String ACTIVE_USER = "(SELECT id FROM user WHERE active)";

    /**
     * Columns are in the order that user() reads them, indexes 0 to 7. The trailing space lets a
     * WHERE clause be appended directly.
     */
    private static final String USER_SELECT = "SELECT id, name, user_name, password, phone_country_code, email, contacts_phonebook_merged, active FROM user ";
    /** The message count is that of the contact's single conversations. */
    private static final String CONTACT_SELECT = "SELECT k.id, k.user_name, k.short_user_name, k.display_name, k.image_uri, "
            + "(SELECT COUNT(*) FROM message m JOIN conversation c ON c.id = m.conversation_id JOIN conversation_contact cc ON cc.conversation_id = c.id "
            + "WHERE cc.contact_id = k.id AND c.single) AS total, k.creation_time, k.phonebook_contact_id FROM contact k ";
    /** Takes the UNREAD values first. */
    private static final String CONVERSATION_SELECT = "SELECT c.id, c.single, c.name, c.created_date, c.active, "
            + "(SELECT COUNT(*) FROM message m WHERE m.conversation_id = c.id AND " + UNREAD_WHERE + "), "
            + "(SELECT COUNT(*) FROM message m WHERE m.conversation_id = c.id) FROM conversation c ";
    /**
     * Indexes 0 to 14 are read by message(). Index 15, conversation_id, is read only by
     * conversationsWithMessages, which groups the rows with it.
     */
    private static final String MESSAGE_SELECT = "SELECT m.id, m.source, m.type, m.status, m.text, m.file_name, m.file_path, m.file_size, "
            + "m.sending_date, m.receiving_date, m.sender_contact_id, m.sender_name, m.original_id, m.server_date, m.call_type, m.conversation_id FROM message m ";
    /**
     * Messages with the same server_date are ordered by id, so among equal timestamps the later
     * insert comes first.
     */
    private static final String NEWEST_FIRST = " ORDER BY m.server_date DESC, m.id DESC";
    /**
     * The exact reverse of NEWEST_FIRST, with ties again broken by id.
     */
    private static final String OLDEST_FIRST = " ORDER BY m.server_date, m.id";
    /**
     * Two placeholders: first the user id, then the contact's user_name. It matches single
     * conversations of that user that have any member with that user_name.
     */
    private static final String SINGLE_WITH_CONTACT_USER_NAME = "c.single AND c.user_id = ? AND c.id IN (SELECT x.conversation_id FROM conversation_contact x "
            + "JOIN contact k ON k.id = x.contact_id WHERE k.user_name = ?)";
    /**
     * The LEFT JOIN still returns a card whose type_id has no row in payment_card_type, and the
     * type name is then null. The column order is the one paymentCard() reads.
     */
    private static final String CARD_SELECT = "SELECT p.name, p.card_no, t.name, p.create_date FROM payment_card p LEFT JOIN payment_card_type t ON t.id = p.type_id ";
    /**
     * onCreate seeds these with ids 1 to 5 in this order, so Visa is 1 and Dina is 5.
     * getPaymentCardTypeId looks them up by name.
     */
    private static final String[] CARD_TYPES = {"Visa", "Master Card", "Maestro", "American Express", "Dina"};
    /** String resource names, resolved by the screens that show them. */
    private static final String[] SERVICE_PROVIDER_NAMES = {"echo_test_service_provider", "qr_code_payment_service_provider", "merchant_payment_service_provider"};
    /** In HistoryItem constructor order, after user_id. */
    private static final String[] HISTORY_COLUMNS = {"item_name", "item_price", "order_no", "create_date", "type", "merchant_id",
            "client_id", "store_type", "transaction_type", "amount", "currency", "shop_url", "general_terms_of_purchase_url",
            "stock_count", "email", "address", "total", "success", "transaction_response", "error", "trans_auth_code",
            "trans_host_ref_num", "trans_proc_return_code", "merchant_name", "merchant_address", "merchant_pib", "transaction_id",
            "transaction_date", "saga_id", "connector_id", "product_id", "description", "thumb_images", "variant_id"};

    /**
     * Created once by getInstance under the class lock, and kept for the life of the process.
     */
    private static DatabaseManager instance;

    /**
     * Turns the cursor's current row into one object. It must not move the cursor, because list()
     * does the stepping and the closing.
     */
    private interface RowMapper<T> {
        T map(Cursor c);
    }

    /**
     * Private, so getInstance is the only way to get an instance. The helper opens the file only
     * on the first getReadableDatabase or getWritableDatabase call.
     */
    private DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The first caller's application context is kept, not the activity, so the shared instance
     * does not hold on to a screen.
     */
    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * SQLiteOpenHelper runs this once, inside its own transaction, when the file is first created.
     * An exception here leaves no database behind.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // A few constraints carry rules that later methods rely on. original_id UNIQUE backs the
        // duplicate check in insertNewMessage, UNIQUE(user_id, email) backs addEmail, and
        // UNIQUE(user_id, name) backs addPaymentCard. user_id UNIQUE lets addClientPaymentSettings
        // replace a user's row. The history_item body joins the column names with " TEXT, " and
        // appends " TEXT", giving "item_name TEXT, item_price TEXT, ..., variant_id TEXT".
        String[] tables = {
                "user (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, user_name TEXT, password TEXT, phone_country_code TEXT, email TEXT, "
                        + "contacts_phonebook_merged INTEGER DEFAULT 0, active INTEGER DEFAULT 0, last_phonebook_build_time INTEGER DEFAULT 0, "
                        + "phonebook_hash INTEGER DEFAULT 0, pin TEXT)",
                "application_setting (id INTEGER PRIMARY KEY, save_message_history INTEGER, number_of_displayed_messages INTEGER, app_id TEXT)",
                "contact (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, user_name TEXT, short_user_name TEXT, display_name TEXT, "
                        + "image_uri TEXT, creation_time INTEGER, phonebook_contact_id TEXT)",
                "conversation (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, single INTEGER, name TEXT, created_date INTEGER, active INTEGER)",
                "conversation_contact (conversation_id INTEGER, contact_id INTEGER, PRIMARY KEY (conversation_id, contact_id))",
                "message (id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id INTEGER, source TEXT, type TEXT, status TEXT, text TEXT, "
                        + "file_name TEXT, file_path TEXT, file_size INTEGER, sending_date INTEGER, receiving_date INTEGER, sender_contact_id INTEGER, "
                        + "sender_name TEXT, original_id TEXT UNIQUE, server_date INTEGER, call_type TEXT, do_not_check_status INTEGER DEFAULT 0)",
                // the latest TEMP_MESSAGES messages of each conversation
                "message_temp (message_id INTEGER PRIMARY KEY, conversation_id INTEGER)",
                "cms_notification (id INTEGER PRIMARY KEY AUTOINCREMENT, provider_id TEXT, provider_name TEXT, provider_category TEXT, "
                        + "page_id TEXT, page_name TEXT, page_category TEXT)",
                "cms_provider (id TEXT, name TEXT, image_link TEXT, encoded_image TEXT)",
                "cms_content (id TEXT, provider_id TEXT, provider_name TEXT, provider_image_link TEXT, title TEXT, category TEXT, "
                        + "image_link TEXT, encoded_image TEXT, short_preview TEXT, content_date INTEGER, important INTEGER, is_read INTEGER)",
                "service_provider (id INTEGER PRIMARY KEY, name TEXT, type TEXT)",
                "merchant (id INTEGER PRIMARY KEY AUTOINCREMENT, client_id TEXT, name TEXT, pib INTEGER, address TEXT, key_store TEXT, "
                        + "general_terms_of_purchase_url TEXT)",
                "email (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, email TEXT, UNIQUE (user_id, email))",
                "address (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, name TEXT, address TEXT, city TEXT, region TEXT, "
                        + "country TEXT, postcode TEXT, company TEXT)",
                "payment_card_type (id INTEGER PRIMARY KEY, name TEXT)",
                "payment_card (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, name TEXT, card_no TEXT, create_date TEXT, "
                        + "active INTEGER, type_id INTEGER, UNIQUE (user_id, name))",
                "client_payment_settings (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER UNIQUE, remember_card_info INTEGER, "
                        + "remember_choise INTEGER)",
                "history_item (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, " + TextUtils.join(" TEXT, ", HISTORY_COLUMNS) + " TEXT)"};
        // No IF NOT EXISTS is needed, because onCreate only runs on a new, empty file.
        for (String table : tables) {
            db.execSQL("CREATE TABLE " + table);
        }
        // no user's contact: real contacts start after it
        db.insert("contact", null, values("id", PLACEHOLDER_CONTACT_ID, "user_id", 0));
        // The only application_setting row, id 1, so the "ORDER BY id LIMIT 1" reads always find
        // it. It starts with history saving on and 50 displayed messages, plus a random UUID as
        // app_id.
        db.insert("application_setting", null, values("id", 1, "save_message_history", 1,
                "number_of_displayed_messages", TEMP_MESSAGES, "app_id", UUID.randomUUID().toString()));
        // Row i + 1 pairs the i-th name with the i-th ServiceProviderType constant, so the enum
        // needs at least three constants. Otherwise values()[i] throws and database creation
        // fails.
        for (int i = 0; i < SERVICE_PROVIDER_NAMES.length; i++) {
            db.insert("service_provider", null, values("id", i + 1, "name", SERVICE_PROVIDER_NAMES[i], "type", ServiceProviderType.values()[i]));
        }
        // Ids 1 to 5 follow the order of CARD_TYPES.
        for (int i = 0; i < CARD_TYPES.length; i++) {
            db.insert("payment_card_type", null, values("id", i + 1, "name", CARD_TYPES[i]));
        }
    }

    /**
     * Never called while DATABASE_VERSION stays at 1, because a file this class created already
     * has that version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---------------------------------------------------------------- helpers

    /** ContentValues from key/value pairs; enums by name, dates as milliseconds, booleans as 1/0. */
    private static ContentValues values(Object... keysAndValues) {
        ContentValues cv = new ContentValues();
        // Pairs are read two at a time, so an odd number of arguments throws
        // ArrayIndexOutOfBoundsException on the last key. A key that is not a String throws
        // ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            // A null value becomes SQL NULL, which lets an update clear a column (deleteUserPin).
            // For example, values("active", true, "pin", null) gives active=1 and pin=NULL. Enums
            // and any other type go through toString.
            if (value == null) cv.putNull(key);
            else if (value instanceof Integer) cv.put(key, (Integer) value);
            else if (value instanceof Long) cv.put(key, (Long) value);
            else if (value instanceof Boolean) cv.put(key, (Boolean) value ? 1 : 0);
            else if (value instanceof Date) cv.put(key, ((Date) value).getTime());
            else cv.put(key, value.toString());
        }
        return cv;
    }

    /**
     * Query arguments are bound as text. SQLite applies numeric affinity when they are compared
     * with INTEGER columns, so "id = ?" bound to "5" matches id 5.
     */
    private static String s(long value) {
        return String.valueOf(value);
    }

    /**
     * Concatenates two argument arrays so their order matches the placeholders. For example,
     * join({"7"}, "A", "B") gives {"7", "A", "B"}.
     */
    private static String[] join(String[] first, String... rest) {
        String[] all = new String[first.length + rest.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(rest, 0, all, first.length, rest.length);
        return all;
    }

    /**
     * Gives the payment list getters their null-when-empty result. A list with at least one
     * element is returned as it is.
     */
    private static <T> ArrayList<T> orNull(ArrayList<T> list) {
        return list.isEmpty() ? null : list;
    }

    private <T> ArrayList<T> list(RowMapper<T> mapper, String sql, String... args) {
        ArrayList<T> result = new ArrayList<>();
        // getReadableDatabase returns the helper's cached connection, so calling it once per query
        // does not reopen the file.
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            while (c.moveToNext()) result.add(mapper.map(c));
        } finally {
            // The cursor is closed even when the mapper throws.
            c.close();
        }
        return result;
    }

    private <T> T first(RowMapper<T> mapper, String sql, String... args) {
        // Every matching row is mapped and the first one is kept, so the query's ORDER BY decides
        // which row wins. Queries that may match many rows add LIMIT 1 to avoid mapping the rest.
        List<T> result = list(mapper, sql, args);
        return result.isEmpty() ? null : result.get(0);
    }

    /** The first column of the first row, or ifNone when there is no row or it is NULL. */
    private long number(long ifNone, String sql, String... args) {
        // COUNT(*) always yields a number. MAX over no rows yields a single NULL row, which falls
        // back to ifNone; an empty conversation gives 0 from
        // getLastMessageTimestampByConversationId.
        Long value = first(c -> c.isNull(0) ? null : c.getLong(0), sql, args);
        return value == null ? ifNone : value;
    }

    private String text(String sql, String... args) {
        // Null both when no row matches and when the column is NULL.
        return first(c -> c.getString(0), sql, args);
    }

    private int update(String table, ContentValues cv, String where, String... args) {
        // Returns the number of rows changed. A null where clause matches every row of the table.
        return getWritableDatabase().update(table, cv, where, args);
    }

    private int delete(String table, String where, String... args) {
        // Returns the number of rows deleted.
        return getWritableDatabase().delete(table, where, args);
    }

    private User user(Cursor c) {
        // contacts_phonebook_merged and active are passed on as ints, 0 or 1 for rows written by
        // this class.
        return new User(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getInt(6), c.getInt(7));
    }

    private Contact contact(Cursor c) {
        // A NULL image_uri stays null, and any other value is parsed back into a Uri. Column 5 is
        // the total message count that CONTACT_SELECT computes.
        return new Contact(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.isNull(4) ? null : Uri.parse(c.getString(4)),
                null, c.getInt(5), c.getLong(6), c.getString(7));
    }

    private Message message(Cursor c) {
        // Reads the 15 MESSAGE_SELECT columns by position. Adding a column means changing the
        // SELECT, this mapper and the Message constructor together.
        return new Message(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6),
                c.getLong(7), c.getLong(8), c.getLong(9), c.getInt(10), c.getString(11), c.getString(12), c.getLong(13), c.getString(14));
    }

    /** A conversation with its contacts and counts; its message list is empty. */
    private Conversation conversation(Cursor c) {
        // Column 5 is the unread count and column 6 the total count from CONVERSATION_SELECT. Each
        // row runs one more query for its contacts, so a list of n conversations costs n + 1
        // queries.
        int id = c.getInt(0);
        return new Conversation(id, getContactsByConversationId(id), null, c.getInt(1), c.getInt(5), c.getString(2), c.getLong(3), c.getInt(4), c.getInt(6));
    }

    private ArrayList<Conversation> conversations(String where, String... args) {
        // UNREAD goes first because its placeholders sit in the SELECT list, ahead of any in the
        // WHERE. For example, conversations("WHERE c.id = ?", "9") binds the three UNREAD values,
        // then "9".
        return list(this::conversation, CONVERSATION_SELECT + where, join(UNREAD, args));
    }

    private ArrayList<Message> messages(String where, String... args) {
        // where must start with WHERE, JOIN or ORDER, because MESSAGE_SELECT ends with "FROM
        // message m ".
        return list(this::message, MESSAGE_SELECT + where, args);
    }

    /** Rebuilds the conversation's rows of the latest-messages table. */
    private void refreshTemp(int conversationId) {
        // Must run after every insert or delete of a message in the conversation, or the temp
        // table no longer holds the newest messages.
        SQLiteDatabase db = getWritableDatabase();
        // The old rows are removed first, so re-inserting a message id that is already there
        // cannot hit the primary key.
        db.delete("message_temp", "conversation_id = ?", new String[]{s(conversationId)});
        // Keeps only the newest TEMP_MESSAGES ids. With 60 messages, the 50 newest by server_date,
        // then id, are kept and the 10 oldest drop out.
        db.execSQL("INSERT INTO message_temp (message_id, conversation_id) SELECT id, conversation_id FROM message m "
                + "WHERE m.conversation_id = ?" + NEWEST_FIRST + " LIMIT ?", new Object[]{conversationId, TEMP_MESSAGES});
    }

    /**
     * Conversations of the user, each holding only its messages that match where (oldest first).
     * interval is the auto-resend preference: a number of days, or anything else ("Unlimited", "")
     * for no limit on the message date.
     */
    private synchronized List<Conversation> conversationsWithMessages(int userId, String interval, String where, String... args) {
        // 0 keeps every message, because the filter is "sending_date >= since".
        long since = 0;
        try {
            // For interval "7", since is now minus 604,800,000 ms. Long.parseLong throws
            // NumberFormatException for null as well as for non-numeric text, so null also means
            // no limit.
            since = System.currentTimeMillis() - Long.parseLong(interval) * DAY;
        } catch (NumberFormatException e) {
            // no limit
        }
        // Insertion order is kept, so the conversations come out in ascending id, the order the
        // query sorts them.
        Map<Integer, Conversation> result = new LinkedHashMap<>();
        // The caller's where is ANDed after the user, active and date filters, so its placeholders
        // follow userId and since in the joined arguments. Inactive conversations are never
        // returned.
        Cursor c = getReadableDatabase().rawQuery(MESSAGE_SELECT + "JOIN conversation c ON c.id = m.conversation_id WHERE c.user_id = ? AND c.active "
                + "AND m.sending_date >= ? AND " + where + " ORDER BY m.conversation_id, m.server_date, m.id", join(new String[]{s(userId), s(since)}, args));
        try {
            while (c.moveToNext()) {
                // Column 15 is the conversation_id that MESSAGE_SELECT appends after the columns
                // message() reads.
                int conversationId = c.getInt(15);
                if (!result.containsKey(conversationId)) {
                    // Each conversation is loaded once, with its contacts and counts, the first
                    // time one of its messages appears.
                    result.put(conversationId, getConversationWithoutMessagesByConversationId(conversationId));
                }
                // Rows arrive by server_date, then id, within a conversation, so each
                // conversation's messages end up oldest first.
                result.get(conversationId).addMessageToMessageList(message(c));
            }
        } finally {
            c.close();
        }
        return new ArrayList<>(result.values());
    }

    private int insertConversation(boolean single, String name, int userId) {
        // A new conversation is always active and dated now. The row id is cast to int, and -1
        // means the insert failed.
        return (int) getWritableDatabase().insert("conversation", null, values("user_id", userId, "single", single, "name", name,
                "created_date", System.currentTimeMillis(), "active", 1));
    }

    // ---------------------------------------------------------------- users and settings

    public synchronized User getActiveUser() {
        // If more than one row were active, the highest id would win. Null means no user is logged
        // in.
        return first(this::user, USER_SELECT + "WHERE active ORDER BY id DESC LIMIT 1");
    }

    public synchronized User getUserByCredentials(String userName, String password) {
        // Matches only when both values equal the stored text exactly; null when no user matches.
        return first(this::user, USER_SELECT + "WHERE user_name = ? AND password = ?", userName, password);
    }

    public synchronized User getUserByUserName(String userName) {
        return first(this::user, USER_SELECT + "WHERE user_name = ?", userName);
    }

    /** Stores the user as the only active one; returns the new id, -1 on failure. */
    public synchronized int insertNewUser(String name, String userName, String password, String phoneCountryCode, String email) {
        // Every user is deactivated first, so the row inserted next, with active 1, is the only
        // active one.
        logoutUser();
        return (int) getWritableDatabase().insert("user", null, values("name", name, "user_name", userName, "password", password,
                "phone_country_code", phoneCountryCode, "email", email, "active", 1));
    }

    /** Makes this user the only active one. */
    public synchronized void setUserActive(int userId) {
        // (id = ?) evaluates to 1 for the given user and 0 for every other row. setUserActive(3)
        // sets row 3 to 1 and rows 1 and 2 to 0. An unknown id leaves no user active.
        getWritableDatabase().execSQL("UPDATE user SET active = (id = ?)", new Object[]{userId});
    }

    public synchronized void logoutUser() {
        // The null where clause clears the flag on every user row.
        update("user", values("active", 0), null);
    }

    public synchronized int updateUserPassword(int userId, String password) {
        return update("user", values("password", password), "id = ?", s(userId));
    }

    public synchronized int updateUserEmail(int userId, String email) {
        return update("user", values("email", email), "id = ?", s(userId));
    }

    public synchronized void deleteUserFromDatabase(int userId) {
        // Only the user row is removed. Contacts, conversations and payment rows keyed by this
        // user id remain.
        delete("user", "id = ?", s(userId));
    }

    public synchronized long getLastPhonebookBuildTime(int userId) {
        // 0 for a user that is missing or whose phone book has never been built, thanks to the
        // column default.
        return number(0, "SELECT last_phonebook_build_time FROM user WHERE id = ?", s(userId));
    }

    public synchronized int getPhonebookHash(int userId) {
        return (int) number(0, "SELECT phonebook_hash FROM user WHERE id = ?", s(userId));
    }

    public synchronized void updateUserPhonebookData(int userId, long lastPhonebookBuildTime, int phonebookHash) {
        // The time and the hash are written in one update, so they always describe the same build.
        update("user", values("last_phonebook_build_time", lastPhonebookBuildTime, "phonebook_hash", phonebookHash), "id = ?", s(userId));
    }

    public synchronized ApplicationSetting getApplicationSetting() {
        // Reads the single seeded row. app_id is fetched separately by getAppId.
        return first(c -> new ApplicationSetting(c.getInt(0), c.getInt(1), c.getInt(2)),
                "SELECT id, save_message_history, number_of_displayed_messages FROM application_setting ORDER BY id LIMIT 1");
    }

    /** The id of this installation, made when the database was created. */
    public synchronized String getAppId() {
        // The UUID is written once in onCreate and stays the same until the database file is
        // recreated.
        return text("SELECT app_id FROM application_setting ORDER BY id LIMIT 1");
    }

    public synchronized long addClientPaymentPin(int userId, String pin) {
        // Returns the number of rows updated, widened to long: 1 for a stored user and 0
        // otherwise.
        return update("user", values("pin", pin), "id = ?", s(userId));
    }

    public synchronized String getUserPin(int userId) {
        // Null when the user has no PIN or does not exist.
        return text("SELECT pin FROM user WHERE id = ?", s(userId));
    }

    public synchronized long deleteUserPin(int userId) {
        // Writes SQL NULL through the null branch of values(), so getUserPin then returns null.
        return update("user", values("pin", null), "id = ?", s(userId));
    }

    // ---------------------------------------------------------------- contacts

    public synchronized List<Contact> getContacts(int userId) {
        // Insertion order. The placeholder contact has user_id 0, so it is never listed for a
        // stored user.
        return list(this::contact, CONTACT_SELECT + "WHERE k.user_id = ? ORDER BY k.id", s(userId));
    }

    public synchronized List<Contact> getContactsThatHaveMessages(int userId) {
        // CONTACT_SELECT is wrapped in a subquery so its total alias can be filtered, and "WHERE
        // total" keeps counts above 0. Only single conversations are counted, so a contact known
        // only from groups is left out.
        return list(this::contact, "SELECT * FROM (" + CONTACT_SELECT + "WHERE k.user_id = ?) WHERE total ORDER BY id", s(userId));
    }

    public synchronized Contact getContactById(int contactId) {
        // Looks the contact up by id alone, whatever user it belongs to.
        return first(this::contact, CONTACT_SELECT + "WHERE k.id = ?", s(contactId));
    }

    public synchronized Contact getContactByShortUserName(String shortUserName, int userId) {
        // ORDER BY k.id makes the oldest row win if several share the short user name.
        return first(this::contact, CONTACT_SELECT + "WHERE k.short_user_name = ? AND k.user_id = ? ORDER BY k.id", shortUserName, s(userId));
    }

    public synchronized Contact getContactByUserName(String userName, int userId) {
        // ORDER BY k.id makes the oldest row win if several share the user name.
        return first(this::contact, CONTACT_SELECT + "WHERE k.user_name = ? AND k.user_id = ? ORDER BY k.id", userName, s(userId));
    }

    public synchronized Contact getContactByUserNameWithNumberOfMessages(String userName, int userId) {
        // Same result as getContactByUserName, since every CONTACT_SELECT row already carries its
        // message count.
        return getContactByUserName(userName, userId);
    }

    public synchronized List<Contact> getContactsByConversationId(int conversationId) {
        // Members come through conversation_contact, in ascending contact id.
        return list(this::contact, CONTACT_SELECT + "JOIN conversation_contact x ON x.contact_id = k.id WHERE x.conversation_id = ? ORDER BY k.id",
                s(conversationId));
    }

    /** Returns the new id, -1 on failure. */
    public synchronized int insertNewContact(Contact contact, int userId) {
        // Through values(), the image URI is stored as its text form, or NULL, and contact()
        // parses it back. creation_time is taken from the clock here, not from the contact object.
        return (int) getWritableDatabase().insert("contact", null, values("user_id", userId, "user_name", contact.getUserName(),
                "short_user_name", contact.getShortUserName(), "display_name", contact.getDisplayName(), "image_uri", contact.getImageUri(),
                "creation_time", System.currentTimeMillis(), "phonebook_contact_id", contact.getPhonebookContactId()));
    }

    /** Writes name, image and phone-book id of the active user's contact with the same short user name. */
    public synchronized boolean updateContact(Contact contact) {
        // user_name and short_user_name are not written. The result is false when no row matches,
        // which includes the case where no user is active.
        return update("contact", values("display_name", contact.getDisplayName(), "image_uri", contact.getImageUri(),
                "phonebook_contact_id", contact.getPhonebookContactId()),
                "short_user_name = ? AND user_id IN " + ACTIVE_USER, contact.getShortUserName()) > 0;
    }

    // ---------------------------------------------------------------- conversations

    public synchronized Conversation getConversationWithoutMessagesByConversationId(int conversationId) {
        // No active filter here, so a deactivated conversation is still found by its id.
        List<Conversation> result = conversations("WHERE c.id = ?", s(conversationId));
        return result.isEmpty() ? null : result.get(0);
    }

    /** A deleted (inactive) conversation isn't found. */
    public synchronized Conversation getSingleConversationWithoutMessagesByContactId(int contactId, int userId) {
        // The arguments are userId, then contactId, in the order of their placeholders. If several
        // single conversations match, the newest id wins.
        List<Conversation> result = conversations("WHERE c.active AND c.single AND c.user_id = ? AND c.id IN "
                + "(SELECT conversation_id FROM conversation_contact WHERE contact_id = ?) ORDER BY c.id DESC LIMIT 1", s(userId), s(contactId));
        return result.isEmpty() ? null : result.get(0);
    }

    /** Without messages, like the other single-conversation lookups; a deleted (inactive) one isn't found. */
    public synchronized Conversation getSingleConversationByContactUserName(String contactUserName, int userId) {
        // s(userId) and then contactUserName fill the two placeholders of
        // SINGLE_WITH_CONTACT_USER_NAME in order.
        List<Conversation> result = conversations("WHERE c.active AND " + SINGLE_WITH_CONTACT_USER_NAME + " ORDER BY c.id DESC LIMIT 1", s(userId), contactUserName);
        return result.isEmpty() ? null : result.get(0);
    }

    /** Without messages. */
    public synchronized Conversation getMultiConversationByConversationName(String conversationName, int userId) {
        // Active and inactive groups both match, and the newest id wins for a repeated name.
        List<Conversation> result = conversations("WHERE NOT c.single AND c.user_id = ? AND c.name = ? ORDER BY c.id DESC LIMIT 1",
                s(userId), conversationName);
        return result.isEmpty() ? null : result.get(0);
    }

    /** All conversations of the user, with contacts and counts but no messages. */
    public synchronized List<Conversation> getConversations(int userId) {
        // Inactive conversations are included.
        return conversations("WHERE c.user_id = ? ORDER BY c.id", s(userId));
    }

    public synchronized List<Conversation> getAllMultiConversations(int userId) {
        // Only group conversations, inactive ones included, in ascending id.
        return conversations("WHERE NOT c.single AND c.user_id = ? ORDER BY c.id", s(userId));
    }

    /**
     * Stores a live conversation: its contacts (adding those not stored yet) and its messages. The
     * live conversation and its messages take the new database ids. The returned conversation holds
     * the stored messages in the order of the live list.
     */
    public synchronized Conversation insertNewConversationWithMessages(IMSharpConversation mSharpConversation, int userId) {
        SQLiteDatabase db = getWritableDatabase();
        // Conversation, links and messages commit together or not at all. The nested calls use the
        // same connection and run inside this transaction.
        db.beginTransaction();
        try {
            boolean single = mSharpConversation.isSingleConversation();
            int conversationId = insertConversation(single, mSharpConversation.getConversationName(), userId);
            // 0 means "no contact yet"; no stored contact has id 0, because row ids start at 1.
            int firstContactId = 0;
            for (IMSharpContact mSharpContact : mSharpConversation.getContacts()) {
                Contact contact = getContactByUserName(mSharpContact.getUserName(), userId);
                // An existing contact of this user with the same user_name is reused; otherwise a
                // new contact row is inserted.
                int contactId = contact != null ? contact.getId() : insertNewContact(new Contact(mSharpContact), userId);
                // A contact listed twice is linked only once, because of the ignore-on-conflict
                // insert.
                insertNewConversationContact(conversationId, contactId);
                // Keeps the id of the first contact in the live list.
                firstContactId = firstContactId == 0 ? contactId : firstContactId;
            }
            // The live conversation takes the database id so later updates can find its row.
            mSharpConversation.setId(conversationId);
            List<Message> messages = new ArrayList<>();
            for (IMSharpMessage item : mSharpConversation.getAllMessages()) {
                // In a single conversation every message is stored with the first contact's id,
                // own messages included. In a group the sender's id is used, and 0 when there is
                // no sender, which insertNewMessage turns into the placeholder contact.
                int senderId = single ? firstContactId : (item.getSender() != null ? item.getSender().getId() : 0);
                Message message = insertNewMessage(conversationId, senderId, item, single);
                // Null means a message with the same server id is already stored. It is skipped,
                // and the live message keeps its old client id.
                if (message != null) {
                    item.setClientId(message.getId());
                    messages.add(message);
                }
            }
            // Re-read so the result carries the stored contacts and the unread and total counts.
            Conversation conversation = getConversationWithoutMessagesByConversationId(conversationId);
            conversation.setMessages(messages);
            // Reached only when nothing above threw. endTransaction then commits; without this
            // call it rolls back.
            db.setTransactionSuccessful();
            return conversation;
        } finally {
            db.endTransaction();
        }
    }

    /** Stores a conversation with the given (stored) contacts and messages; the messages are returned in the given order. */
    public synchronized Conversation insertNewConversationWithMessages(List<IMSharpMessage> mSharpMessages, boolean single, String name,
                                                                       List<Contact> contacts, int userId) {
        // Same transaction pattern as the other overload. The contacts are only linked, so each
        // one must already have a database id.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            int conversationId = insertConversation(single, name, userId);
            for (Contact contact : contacts) {
                insertNewConversationContact(conversationId, contact.getId());
            }
            List<Message> messages = new ArrayList<>();
            for (IMSharpMessage item : mSharpMessages) {
                // The sender's id is used when there is a sender, otherwise the first contact's
                // id, and 0 when the list is empty. For a single chat with contact 12, a message
                // without a sender is stored with 12.
                int senderId = item.getSender() != null ? item.getSender().getId() : (contacts.isEmpty() ? 0 : contacts.get(0).getId());
                Message message = insertNewMessage(conversationId, senderId, item, single);
                // Messages whose server id is already stored are left out of the result.
                if (message != null) {
                    messages.add(message);
                }
            }
            Conversation conversation = getConversationWithoutMessagesByConversationId(conversationId);
            conversation.setMessages(messages);
            db.setTransactionSuccessful();
            return conversation;
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void insertNewConversationContact(int conversationId, int contactId) {
        // With the composite primary key, linking the same pair again is a no-op instead of an
        // error.
        getWritableDatabase().insertWithOnConflict("conversation_contact", null, values("conversation_id", conversationId, "contact_id", contactId),
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    public synchronized boolean deactivateConversation(int conversationId) {
        // A soft delete: the row and its messages stay. Lookups that filter on c.active, and the
        // resend queries, no longer see it. True when the row existed.
        return update("conversation", values("active", 0), "id = ?", s(conversationId)) > 0;
    }

    public synchronized int getNumberOfUnreadMessages(int conversationId) {
        // The conversation id comes first because its placeholder precedes those of UNREAD_WHERE
        // in the SQL text.
        return (int) number(0, "SELECT COUNT(*) FROM message WHERE conversation_id = ? AND " + UNREAD_WHERE, join(new String[]{s(conversationId)}, UNREAD));
    }

    public synchronized int getTotalNumberOfUnreadMessages(int userId) {
        // Counts over all of the user's conversations, inactive ones included.
        return (int) number(0, "SELECT COUNT(*) FROM message WHERE conversation_id IN (SELECT id FROM conversation WHERE user_id = ?) AND "
                + UNREAD_WHERE, join(new String[]{s(userId)}, UNREAD));
    }

    public synchronized int getTotalNumberOfMessagesInConversation(int conversationId) {
        return (int) number(0, "SELECT COUNT(*) FROM message WHERE conversation_id = ?", s(conversationId));
    }

    /** Marks the unread messages read locally (READ_TO_BE_SENT); the READ receipts go out later. */
    public synchronized void resetUnreadMessagesInConversation(int conversationId) {
        // Only rows that are unread at this moment change. Afterwards the conversation's unread
        // count is 0, and the READ_TO_BE_SENT queries pick these rows up.
        update("message", values("status", MSharpMessageStatus.READ_TO_BE_SENT), "conversation_id = ? AND " + UNREAD_WHERE,
                join(new String[]{s(conversationId)}, UNREAD));
    }

    /** Server time of the newest message in milliseconds, 0 when there is none. */
    public synchronized long getLastMessageTimestampByConversationId(int conversationId) {
        // MAX over no rows is NULL, which number() turns into 0.
        return number(0, "SELECT MAX(server_date) FROM message WHERE conversation_id = ?", s(conversationId));
    }

    /** Own messages still SENDING, in single and group conversations. */
    public List<Conversation> getConversationsWithUnsentMessagesAndContacts(int userId, String interval) {
        // No single-conversation filter, so group conversations are included. The interval limits
        // sending_date through conversationsWithMessages.
        return conversationsWithMessages(userId, interval, "m.source = ? AND m.status = ?", MY, MSharpMessageStatus.SENDING.name());
    }

    /** Own messages that reached the server but not the contact. */
    public List<Conversation> getSingleConversationsWithUndeliveredMessagesAndContacts(int userId, String interval) {
        // Either of the two statuses counts as undelivered.
        return conversationsWithMessages(userId, interval, "c.single AND m.source = ? AND m.status IN (?, ?)", MY,
                MSharpMessageStatus.SENT.name(), MSharpMessageStatus.DELIVERED_TO_SERVER.name());
    }

    /** Own messages delivered to the contact but not reported read, unless the contact asked not to be asked. */
    public List<Conversation> getSingleConversationsWithNotReadByContactMessagesAndContacts(int userId, String interval) {
        // do_not_check_status defaults to 0, so a message is excluded only after
        // updateDoNotCheckStatusFieldInMessage has run for it.
        return conversationsWithMessages(userId, interval, "c.single AND m.source = ? AND m.status = ? AND NOT m.do_not_check_status", MY,
                MSharpMessageStatus.DELIVERED_TO_CONTACT.name());
    }

    /** Received messages read here whose READ receipt has not gone out. */
    public List<Conversation> getSingleConversationsWithUndeliveredReadStatuses(int userId, String interval) {
        // The same rows that getMessagesToNotifyReadByContactUserName returns, here grouped by
        // single conversation.
        return conversationsWithMessages(userId, interval, "c.single AND m.source = ? AND m.status = ?", RECEIVED,
                MSharpMessageStatus.READ_TO_BE_SENT.name());
    }

    // ---------------------------------------------------------------- messages

    /** Stores the message; returns it, or null when a message with its server id is already stored. */
    public synchronized Message insertNewMessage(int conversationId, int senderContactId, IMSharpMessage mSharpMessage, boolean single) {
        // In a group, a sender id of 0 is stored as the placeholder contact, while a single
        // conversation keeps the id as given. receiving_date is the local time of storing, and
        // server_date falls back to the message date when the server gave none.
        ContentValues cv = values("conversation_id", conversationId, "source", mSharpMessage.getMessageSource(), "type", mSharpMessage.getMessageType(),
                "status", mSharpMessage.getMessageStatus(), "sending_date", mSharpMessage.getMessageDate(),
                "receiving_date", System.currentTimeMillis(),
                "sender_contact_id", single || senderContactId != 0 ? senderContactId : PLACEHOLDER_CONTACT_ID, "sender_name", mSharpMessage.getSenderName(),
                "original_id", mSharpMessage.getServerId(),
                "server_date", mSharpMessage.getServerDate() != null ? mSharpMessage.getServerDate() : mSharpMessage.getMessageDate());
        // Only the columns of the message's type are filled, and the others stay NULL. The casts
        // assume the reported type matches the object's class.
        if (mSharpMessage.getMessageType() == IMSharpMessage.MSharpMessageType.TEXT_MESSAGE) {
            cv.put("text", ((IMSharpTextMessage) mSharpMessage).getMessage());
        } else if (mSharpMessage.getMessageType() == IMSharpMessage.MSharpMessageType.FILE_MESSAGE) {
            IMSharpFileMessage fileMessage = (IMSharpFileMessage) mSharpMessage;
            cv.putAll(values("file_name", fileMessage.getFileName(), "file_path", fileMessage.getFilePath(), "file_size", fileMessage.getFileSize()));
        } else if (mSharpMessage.getMessageType() == IMSharpMessage.MSharpMessageType.CALL_MESSAGE) {
            cv.putAll(values("call_type", mSharpMessage.getCallMessageType()));
        }
        // The UNIQUE original_id plus CONFLICT_IGNORE turn a repeated server id into -1 with no
        // change. A NULL server id never conflicts, because SQLite treats NULLs as distinct in a
        // UNIQUE column.
        long id = getWritableDatabase().insertWithOnConflict("message", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1) {
            return null;
        }
        // Runs only after a real insert, so the new message enters the temp table if it is among
        // the newest.
        refreshTemp(conversationId);
        // Re-read so the caller gets the stored row, with its id and receiving_date.
        return first(this::message, MESSAGE_SELECT + "WHERE m.id = ?", s(id));
    }

    public synchronized Message getMessageByOriginalId(String serverId) {
        // original_id is unique, so at most one row matches; null for an unknown or null server
        // id.
        return first(this::message, MESSAGE_SELECT + "WHERE m.original_id = ?", serverId);
    }

    /** Sets the status (never downgrading it, as the client library resolves statuses) and the server date; returns the stored message or null. */
    public synchronized Message updateMessage(String serverId, String status, Date serverDate) {
        Message message = getMessageByOriginalId(serverId);
        if (message == null) {
            // A status for a message that is not stored is ignored.
            return null;
        }
        // MSharpMessageStatus.valueOf throws IllegalArgumentException when status is not a
        // constant name.
        ContentValues cv = values("status", message.getMessageStatus().getResolvedStatus(MSharpMessageStatus.valueOf(status)));
        // A null date leaves the stored server_date as it is.
        if (serverDate != null) {
            cv.put("server_date", serverDate.getTime());
        }
        update("message", cv, "id = ?", s(message.getId()));
        // Re-read so the returned message shows the resolved status.
        return getMessageByOriginalId(serverId);
    }

    public synchronized Message updateMessageStatusByOriginalId(String serverId, String status) {
        return updateMessage(serverId, status, null);
    }

    /** The contact asked not to be asked for the read status of this message again. */
    public synchronized void updateDoNotCheckStatusFieldInMessage(String serverId) {
        // Only one row can match, because original_id is unique.
        update("message", values("do_not_check_status", 1), "original_id = ?", serverId);
    }

    public synchronized void deleteMessageFromDatabase(int conversationId, int messageId) {
        // Both ids must match, so an id from another conversation deletes nothing. The refresh
        // that follows lets the next-newest message fill a freed slot; with 60 messages, deleting
        // one of the newest 50 brings the 51st newest in.
        delete("message", "id = ? AND conversation_id = ?", s(messageId), s(conversationId));
        refreshTemp(conversationId);
    }

    /** The newest count messages, oldest first. */
    public synchronized List<Message> getLatestMessagesByConversationId(int conversationId, int count) {
        // count 0 returns nothing, and a negative count, which SQLite reads as no limit, returns
        // every message.
        List<Message> result = messages("WHERE m.conversation_id = ?" + NEWEST_FIRST + " LIMIT ?", s(conversationId), s(count));
        // LIMIT has already picked the newest rows; reversing them gives chronological order.
        Collections.reverse(result);
        return result;
    }

    /** The conversation's messages in the latest-messages table (the newest 50), oldest first. */
    public synchronized List<Message> getLatestMessagesByConversationIdFromTempTable(int conversationId) {
        // The join keeps only the ids refreshTemp stored, in the same order as
        // getLatestMessagesByConversationId(id, 50) after reversal.
        return messages("JOIN message_temp t ON t.message_id = m.id WHERE t.conversation_id = ?" + OLDEST_FIRST, s(conversationId));
    }

    /** The newest count messages of the active single conversation with the contact, newest first. */
    public synchronized List<Message> getLastMessagesInConversationByContactId(int contactId, int userId, int count) {
        // The subquery picks the newest active single conversation with the contact. When none
        // exists it yields NULL, "= NULL" matches nothing, and the list is empty.
        return messages("WHERE m.conversation_id = (SELECT c.id FROM conversation c JOIN conversation_contact x ON x.conversation_id = c.id "
                + "WHERE c.active AND c.single AND c.user_id = ? AND x.contact_id = ? ORDER BY c.id DESC LIMIT 1)" + NEWEST_FIRST + " LIMIT ?",
                s(userId), s(contactId), s(count));
    }

    /** The newest count messages, newest first. */
    public synchronized List<Message> getLastMessagesInConversationByConversationId(int conversationId, int count) {
        // No active filter, so this also reads deactivated conversations.
        return messages("WHERE m.conversation_id = ?" + NEWEST_FIRST + " LIMIT ?", s(conversationId), s(count));
    }

    /** Received messages waiting for their READ receipt in the single conversation with the contact. */
    public synchronized List<Message> getMessagesToNotifyReadByContactUserName(String contactUserName, int userId) {
        // s(userId) and contactUserName fill SINGLE_WITH_CONTACT_USER_NAME; the source and status
        // come after them. Inactive conversations are not excluded.
        return messages("JOIN conversation c ON c.id = m.conversation_id WHERE " + SINGLE_WITH_CONTACT_USER_NAME
                + " AND m.source = ? AND m.status = ?" + OLDEST_FIRST, s(userId), contactUserName, RECEIVED, MSharpMessageStatus.READ_TO_BE_SENT.name());
    }

    /** Received messages waiting for their READ receipt in the group conversation. */
    public synchronized List<Message> getMultiConversationMessagesToNotifyReadByConversationName(String conversationName, int userId) {
        // The group is found by name, so every group of the user with that name contributes its
        // pending messages.
        return messages("JOIN conversation c ON c.id = m.conversation_id WHERE NOT c.single AND c.user_id = ? AND c.name = ? "
                + "AND m.source = ? AND m.status = ?" + OLDEST_FIRST, s(userId), conversationName, RECEIVED, MSharpMessageStatus.READ_TO_BE_SENT.name());
    }

    // ---------------------------------------------------------------- CMS and service providers

    public synchronized boolean isCMSNotificationEmpty() {
        // True only when the table has no rows at all.
        return number(0, "SELECT COUNT(*) FROM cms_notification") == 0;
    }

    public synchronized void addCMSNotifications(List<CMSNotification> notifications) {
        // Each row is a separate insert, not replacing anything, so adding the same notification
        // twice stores it twice.
        for (CMSNotification n : notifications) {
            getWritableDatabase().insert("cms_notification", null, values("provider_id", n.getProviderId(), "provider_name", n.getProviderName(),
                    "provider_category", n.getProviderCategory(), "page_id", n.getPageId(), "page_name", n.getPageName(),
                    "page_category", n.getPageCategory()));
        }
    }

    /** The stored notifications by provider id, in the order they were added. */
    public synchronized Map<String, List<CMSNotification>> getCMSNotifications() {
        // Providers keep the order of their first row. Rows (A, p1), (B, p1), (A, p2) give {A:
        // [p1, p2], B: [p1]}.
        Map<String, List<CMSNotification>> result = new LinkedHashMap<>();
        for (CMSNotification n : list(c -> {
            CMSNotification notification = new CMSNotification();
            notification.setProviderId(c.getString(0));
            notification.setProviderName(c.getString(1));
            notification.setProviderCategory(c.getString(2));
            notification.setPageId(c.getString(3));
            notification.setPageName(c.getString(4));
            notification.setPageCategory(c.getString(5));
            return notification;
        }, "SELECT provider_id, provider_name, provider_category, page_id, page_name, page_category FROM cms_notification ORDER BY id")) {
            if (!result.containsKey(n.getProviderId())) {
                result.put(n.getProviderId(), new ArrayList<CMSNotification>());
            }
            result.get(n.getProviderId()).add(n);
        }
        return result;
    }

    public synchronized void deleteCMSNotification(String providerId) {
        // Removes every notification of the provider.
        delete("cms_notification", "provider_id = ?", providerId);
    }

    /** Replaces the stored providers. */
    public synchronized void updateCMSProviders(List<CMSProvider> providers) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Delete and inserts share one transaction, so an exception keeps the old rows. An
            // empty list leaves the table empty.
            db.delete("cms_provider", null, null);
            for (CMSProvider p : providers) {
                db.insert("cms_provider", null, values("id", p.getId(), "name", p.getName(), "image_link", p.getImageLink(),
                        "encoded_image", p.getEncodedImage()));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Replaces the stored content elements. */
    public synchronized void updateCMSContent(List<CMSContentElement> content) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Same replace-all pattern as updateCMSProviders: an exception keeps the old content,
            // and an empty list clears the table.
            db.delete("cms_content", null, null);
            for (CMSContentElement e : content) {
                db.insert("cms_content", null, values("id", e.getId(), "provider_id", e.getContentProviderId(), "provider_name", e.getProviderName(),
                        "provider_image_link", e.getProviderImageLink(), "title", e.getTitle(), "category", e.getCategory(),
                        "image_link", e.getImageLink(), "encoded_image", e.getEncodedImage(), "short_preview", e.getContentShortPreview(),
                        "content_date", e.getContentDate(), "important", e.isImportant(), "is_read", e.isRead()));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The seeded echo-test, QR-payment and merchant-payment entries. */
    public synchronized List<ServiceProvider> getServiceProviders() {
        // Names are the resource names from SERVICE_PROVIDER_NAMES, and type is the stored text of
        // the paired enum constant.
        return list(c -> new ServiceProvider(c.getInt(0), c.getString(1), c.getString(2)), "SELECT id, name, type FROM service_provider ORDER BY id");
    }

    // ---------------------------------------------------------------- merchant

    private static ContentValues merchantValues(Merchant m) {
        // Shared by insert and update so both write the same columns. The id is left out, since
        // the row id comes from AUTOINCREMENT.
        return values("client_id", m.getClientId(), "name", m.getName(), "pib", m.getPib(), "address", m.getAddress(), "key_store", m.getKeyStore(),
                "general_terms_of_purchase_url", m.getGeneralTermsOfPurchaseUrl());
    }

    public synchronized Merchant getFirstMerchant() {
        // The merchant with the lowest id, or null when none is stored.
        return first(c -> new Merchant(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3), c.getString(4), c.getString(5), c.getString(6)),
                "SELECT id, client_id, name, pib, address, key_store, general_terms_of_purchase_url FROM merchant ORDER BY id LIMIT 1");
    }

    /** Returns the new id, -1 on failure. */
    public synchronized int insertMerchant(Merchant merchant) {
        return (int) getWritableDatabase().insert("merchant", null, merchantValues(merchant));
    }

    public synchronized int updateMerchant(Merchant merchant) {
        // Matched on the merchant's id, so it returns 0 for a merchant that was never inserted.
        return update("merchant", merchantValues(merchant), "id = ?", s(merchant.getId()));
    }

    // ---------------------------------------------------------------- e-mails and addresses

    /** Returns the new id, -1 on failure or when the user has this address already. */
    public synchronized long addEmail(int userId, String email) {
        // The comparison is SQLite's default exact-case match, so an address differing only in
        // case is stored as a new row.
        return getWritableDatabase().insertWithOnConflict("email", null, values("user_id", userId, "email", email), SQLiteDatabase.CONFLICT_IGNORE);
    }

    public synchronized long updateEmail(int emailId, String email) {
        // Returns the number of rows changed, widened to long.
        return update("email", values("email", email), "id = ?", s(emailId));
    }

    public synchronized long deleteEmail(int emailId) {
        // Returns the number of rows deleted, widened to long.
        return delete("email", "id = ?", s(emailId));
    }

    public synchronized List<String> getEmails(int userId) {
        // Order of insertion, or null when the user has none.
        return orNull(list(c -> c.getString(0), "SELECT email FROM email WHERE user_id = ? ORDER BY id", s(userId)));
    }

    public synchronized ArrayList<Email> getEmailsWithDetails(int userId) {
        // Same rows and order as getEmails, with each row's id.
        return orNull(list(c -> new Email(c.getInt(0), c.getString(1)), "SELECT id, email FROM email WHERE user_id = ? ORDER BY id", s(userId)));
    }

    /** Returns the new id, -1 on failure. */
    public synchronized int addAddress(int userId, String name, String address, String city, String region, String country, String postcode,
                                       String company) {
        // Fields are stored as given; null ones become NULL.
        return (int) getWritableDatabase().insert("address", null, values("user_id", userId, "name", name, "address", address, "city", city,
                "region", region, "country", country, "postcode", postcode, "company", company));
    }

    public synchronized long updateAddress(int addressId, String name, String address, String city, String region, String country, String postcode,
                                           String company) {
        // Every field is overwritten, nulls included, and the row keeps its user. Returns the
        // number of rows changed.
        return update("address", values("name", name, "address", address, "city", city, "region", region, "country", country,
                "postcode", postcode, "company", company), "id = ?", s(addressId));
    }

    public synchronized long deleteAddress(int addressId) {
        // Returns the number of rows deleted, widened to long.
        return delete("address", "id = ?", s(addressId));
    }

    /** The address lines, in the order of getAddressesWithDetails. */
    public synchronized List<String> getAddresses(int userId) {
        return orNull(list(c -> c.getString(0), "SELECT address FROM address WHERE user_id = ? ORDER BY id", s(userId)));
    }

    public synchronized ArrayList<Address> getAddressesWithDetails(int userId) {
        // Same rows and order as getAddresses, with all fields and the row id.
        return orNull(list(c -> new Address(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5),
                c.getString(6), c.getString(7)), "SELECT id, name, address, city, region, country, postcode, company FROM address "
                + "WHERE user_id = ? ORDER BY id", s(userId)));
    }

    // ---------------------------------------------------------------- payment cards and settings

    private PaymentCard paymentCard(Cursor c) {
        // The third value is the brand name, which is null when type_id has no matching type.
        return new PaymentCard(c.getString(0), c.getString(1), c.getString(2), c.getString(3));
    }

    /**
     * Stores a card; it stays inactive until the server confirms it (setPaymentCardActive). An
     * unconfirmed card of the same name is replaced. Returns the new id, -1 on failure or when a
     * confirmed card of this name is stored.
     */
    public synchronized long addPaymentCard(int userId, String name, String cardNo, String createDate, boolean active, int typeId) {
        SQLiteDatabase db = getWritableDatabase();
        // Removing the unconfirmed card first lets the insert below take its name.
        db.delete("payment_card", "user_id = ? AND name = ? AND NOT active", new String[]{s(userId), name});
        // A confirmed card with the same name still holds UNIQUE(user_id, name), so the ignored
        // insert returns -1 and the card is kept. For user 4, an unconfirmed "Work" is replaced,
        // while a confirmed "Work" stays.
        return db.insertWithOnConflict("payment_card", null, values("user_id", userId, "name", name, "card_no", cardNo,
                "create_date", createDate, "active", active, "type_id", typeId), SQLiteDatabase.CONFLICT_IGNORE);
    }

    public synchronized void setPaymentCardActive(String name) {
        // Matched by name within the active user only.
        update("payment_card", values("active", 1), "name = ? AND user_id IN " + ACTIVE_USER, name);
    }

    public synchronized void deletePaymentCard(String name) {
        // Deletes the card whether or not it was confirmed.
        delete("payment_card", "name = ? AND user_id IN " + ACTIVE_USER, name);
    }

    /** Whether the active user has a confirmed card of this name. */
    public synchronized boolean isPaymentCardDefinedForUser(String name) {
        // An unconfirmed card does not count.
        return number(0, "SELECT COUNT(*) FROM payment_card WHERE name = ? AND active AND user_id IN " + ACTIVE_USER, name) > 0;
    }

    /** The id of the card brand, matched ignoring case ("visa", "master card", ...); -1 when unknown. */
    public synchronized int getPaymentCardTypeId(String cardType) {
        // NOCASE folds only ASCII letters. "VISA" gives 1, while "Mastercard", which lacks the
        // space, gives -1.
        return (int) number(-1, "SELECT id FROM payment_card_type WHERE name = ? COLLATE NOCASE", cardType);
    }

    /** The names of the user's confirmed cards, in the order of getPaymentCards. */
    public synchronized List<String> getPaymentCardNames(int userId) {
        // Unconfirmed cards are left out; null when there is none.
        return orNull(list(c -> c.getString(0), "SELECT name FROM payment_card WHERE user_id = ? AND active ORDER BY id", s(userId)));
    }

    public synchronized List<PaymentCard> getPaymentCards(int userId) {
        // Only confirmed cards, ordered by id; null when there is none.
        return orNull(list(this::paymentCard, CARD_SELECT + "WHERE p.user_id = ? AND p.active ORDER BY p.id", s(userId)));
    }

    public synchronized PaymentCard getPaymentCard(String name, int userId) {
        // An unconfirmed card of that name gives null.
        return first(this::paymentCard, CARD_SELECT + "WHERE p.name = ? AND p.user_id = ? AND p.active", name, s(userId));
    }

    /** Stores the user's settings, replacing earlier ones. */
    public synchronized long addClientPaymentSettings(ClientPaymentSettings settings) {
        // CONFLICT_REPLACE deletes the user's earlier row and inserts a new one, so the returned
        // row id changes on every call.
        return getWritableDatabase().insertWithOnConflict("client_payment_settings", null, values("user_id", settings.getUserId(),
                "remember_card_info", settings.getRememberCardInfo(), "remember_choise", settings.getRememberChoise()), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized ClientPaymentSettings getClientPaymentSettings(int userId) {
        // Nonzero flags read as true, matching the 1 that values() writes for true.
        return first(c -> new ClientPaymentSettings(c.getInt(0), c.getInt(1), c.getInt(2) != 0, c.getInt(3) != 0),
                "SELECT id, user_id, remember_card_info, remember_choise FROM client_payment_settings WHERE user_id = ?", s(userId));
    }

    // ---------------------------------------------------------------- payment history

    /** Returns the new id, -1 on failure. */
    public synchronized long addHistoryItem(int userId, String itemName, String itemPrice, String orderNo, String createDate, int type,
                                            String merchantId, String clientId, String storeType, String transactionType, String amount,
                                            String currency, String shopUrl, String generalTermsOfPurchaseUrl, String stockCount, String productId,
                                            String description, String sagaId, String connectorId, String thumbImages, String variantId) {
        // The transaction result columns stay NULL until updateHistoryItem runs for this order.
        // Every column is TEXT, so type is stored as text.
        return getWritableDatabase().insert("history_item", null, values("user_id", userId, "item_name", itemName, "item_price", itemPrice,
                "order_no", orderNo, "create_date", createDate, "type", type, "merchant_id", merchantId, "client_id", clientId,
                "store_type", storeType, "transaction_type", transactionType, "amount", amount, "currency", currency, "shop_url", shopUrl,
                "general_terms_of_purchase_url", generalTermsOfPurchaseUrl, "stock_count", stockCount, "product_id", productId,
                "description", description, "saga_id", sagaId, "connector_id", connectorId, "thumb_images", thumbImages, "variant_id", variantId));
    }

    /** Writes the transaction result onto the rows of the order; returns the number of rows changed. */
    public synchronized long updateHistoryItem(String orderId, String email, String address, String transactionType, String total, int success,
                                               String transactionResponse, String error, String transAuthCode, String transHostRefNum,
                                               String transProcReturnCode, String merchantName, String merchantAddress, String merchantPib,
                                               String transactionId, String transactionDate, String sagaId, String connectorId) {
        // Every row with this order number is changed, and every listed column is overwritten,
        // nulls included. Returns 0 when no row has the number.
        return update("history_item", values("email", email, "address", address, "transaction_type", transactionType, "total", total,
                "success", success, "transaction_response", transactionResponse, "error", error, "trans_auth_code", transAuthCode,
                "trans_host_ref_num", transHostRefNum, "trans_proc_return_code", transProcReturnCode, "merchant_name", merchantName,
                "merchant_address", merchantAddress, "merchant_pib", merchantPib, "transaction_id", transactionId,
                "transaction_date", transactionDate, "saga_id", sagaId, "connector_id", connectorId), "order_no = ?", orderId);
    }

    public synchronized long updateHistoryVariant(String orderId, String variantId) {
        // Changes the variant of every row of the order.
        return update("history_item", values("variant_id", variantId), "order_no = ?", orderId);
    }

    /** The user's history, oldest first. */
    public synchronized List<HistoryItem> getHistoryItems(int userId) {
        // Column 0 is user_id, not the row id, and it is passed as the first constructor argument.
        return orNull(list(c -> {
            String[] v = new String[HISTORY_COLUMNS.length];
            // i + 1 skips user_id, so v[0] to v[33] follow HISTORY_COLUMNS. The array, the table
            // and the constructor have to change together.
            for (int i = 0; i < v.length; i++) v[i] = c.getString(i + 1);
            return new HistoryItem(c.getInt(0), v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13], v[14],
                    v[15], v[16], v[17], v[18], v[19], v[20], v[21], v[22], v[23], v[24], v[25], v[26], v[27], v[28], v[29], v[30], v[31],
                    v[32], v[33]);
        }, "SELECT user_id, " + TextUtils.join(", ", HISTORY_COLUMNS) + " FROM history_item WHERE user_id = ? ORDER BY id", s(userId)));
    }
}
