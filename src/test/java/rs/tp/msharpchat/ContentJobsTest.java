/*
 * Drives the app's content screens end to end under Robolectric against the local server, acting
 * as a user would by tapping views and passing each started intent to AppHost.start. Each test
 * starts from AppHost.reset and an empty CMS picture folder. The helpers chain: openFeed calls
 * tapProvider, tapProvider calls openHome, and openHome calls startHome and then waits for
 * SessionData's client to connect. Asynchronous work is awaited through runUntil, which advances
 * AppHost's clock until a condition holds. postAsAnotherUser publishes through a separately
 * registered client, so the app receives the post the way it would receive any other user's post.
 */
package rs.tp.msharpchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.MSharpClientTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.CMSComment;
import rs.tp.msharpchat.model.IConversationContentItem;
import rs.tp.msharpchat.util.BitmapHelper;
import rs.tp.msharpchat.util.message.SetCMSNewPostMessage;
import rs.tp.snapi.R;

/** The content feed's jobs (providers, feeds, pages, comments, posts, notifications) against the local server. */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {

    /**
     * Runs before every test. A stale picture left by an earlier test would otherwise let the
     * cache-file and thirty-day cleanup assertions pass or fail for the wrong reason.
     */
    @Before
    public void newProcess() throws Exception {
        AppHost.reset();
        // each test starts with no pictures cached on disk
        File[] cached = new File(BitmapHelper.DEFAULT_STORAGE_DIRECTORY, "CMS").listFiles();
        // listFiles returns null while the folder does not exist yet, and the loop condition
        // checks for that. File.delete fails on a non-empty subfolder, so only plain files are
        // reliably removed.
        for (int i = 0; cached != null && i < cached.length; i++) cached[i].delete();
    }

    /**
     * The "#" row must list each provider category exactly once, in the asserted order. Tapping
     * one must start ProviderContentActivity with the provider and category ids as string extras.
     */
    @Test
    public void listsProvidersOncePerCategoryAndOpensTheTappedCategory() throws Exception {
        MainActivity home = openHome();

        // The tap happens before the names are asserted, because tapProvider already waits for the
        // row to show the tapped name.
        Intent opened = tapProvider(home, "Sport\n@City News");

        assertEquals(Arrays.asList("Forecast\n@Weather Service", "News\n@City News", "Sport\n@City News"), providerNames(home));
        assertEquals(ProviderContentActivity.class.getName(), opened.getComponent().getClassName());
        // "Sport" of City News is provider "1", category "13", the same ids that postAsAnotherUser
        // posts to.
        assertEquals("1", opened.getStringExtra("providerID"));
        assertEquals("13", opened.getStringExtra("providerCategory"));
    }

    @Test
    public void pagesAReadOnlyFeedWithLoadMoreAndRefresh() throws Exception {
        ProviderContentActivity feed = openFeed("Forecast\n@Weather Service");
        Button loadMore = feed.findViewById(R.id.load_more_content_text);
        // The first page holds 10 items; the eleventh arrives only through load more.
        runUntil(() -> items(feed).getAdapter().getItemCount() == 10);

        assertEquals("Sunny weekend ahead", titleAt(items(feed), 0));
        assertEquals(View.VISIBLE, loadMore.getVisibility());
        // read-only: no bar for adding content
        assertEquals(View.GONE, feed.findViewById(R.id.bottom_form).getVisibility());

        // One more item arrives (10 to 11), and the button hides once nothing is left to load.
        loadMore.performClick();
        runUntil(() -> items(feed).getAdapter().getItemCount() == 11);
        assertEquals(View.GONE, loadMore.getVisibility());
        // the last item is below the screen until the feed is scrolled down to it
        View last = items(feed).findViewHolderForAdapterPosition(10).itemView;
        // getGlobalVisibleRect returns false while no part of the view is on screen.
        assertFalse(last.getGlobalVisibleRect(new Rect()));
        ((NestedScrollView) items(feed).getParent()).scrollTo(0, items(feed).getHeight());
        // Gives the scroll and the following layout pass time to settle before visibility is
        // checked again.
        AppHost.runFor(Duration.ofMillis(200));
        assertTrue(last.getGlobalVisibleRect(new Rect()));

        // Refresh reloads only the first page, so the count drops from 11 back to 10 and load more
        // shows again.
        feed.findViewById(R.id.refresh_content_button).performClick();
        runUntil(() -> items(feed).getAdapter().getItemCount() == 10);
        assertEquals(View.VISIBLE, loadMore.getVisibility());
    }

    @Test
    public void showsAPageWithItsImageTextLinkAndLatestComments() throws Exception {
        ProviderContentActivity feed = openFeed("News\n@City News");
        RecyclerView items = items(feed);
        // At least two items must be laid out, because positions 0 and 1 are compared by width.
        runUntil(() -> items.getAdapter().getItemCount() >= 2);
        // the important item comes first, across both columns
        assertEquals("Main square reopens", titleAt(items, 0));
        // An important item spans both columns. A 1080-pixel-wide list, for example, gives 1080
        // for position 0 and 540 for position 1.
        assertEquals(items.getWidth(), items.findViewHolderForAdapterPosition(0).itemView.getWidth());
        assertEquals(items.getWidth() / 2, items.findViewHolderForAdapterPosition(1).itemView.getWidth());

        // the page's time is shown in the phone's zone: 16:00 UTC is 17:00 in Belgrade
        TimeZone zone = TimeZone.getDefault();
        // The zone is switched only around opening the page, and the finally block restores it so
        // later tests keep the original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Belgrade"));
        ProviderPageActivity page;
        try {
            page = openPage(feed, "Main square reopens");
            // Waits inside the try, so the time is formatted while the Belgrade zone is still the
            // default.
            runUntil(() -> text(page, R.id.page_time).contains("2025"));
        } finally {
            TimeZone.setDefault(zone);
        }
        TextView count = page.findViewById(R.id.comments_count);
        // The comment count is filled in asynchronously after the page opens.
        runUntil(() -> count.getText().length() > 0);

        assertEquals("The main square is open again after the works.", text(page, R.id.page_text));
        assertEquals(page.getString(R.string.hyperlink), text(page, R.id.page_link));
        assertTrue(text(page, R.id.page_time).contains("17:00"));
        // The count is shown in parentheses, so "(4)" parses to 4. The test asks for at least 4
        // because the comment-posting test adds comments to this same page on the shared server.
        assertTrue(Integer.parseInt(count.getText().toString().replaceAll("[()]", "")) >= 4);
        ListView preview = page.findViewById(R.id.comments_preview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The preview lists exactly three comments even though the page has four or more.
        assertEquals(3, preview.getAdapter().getCount());
        // the picture is asked for by the hash of its link, shown, and kept in the image cache
        ImageView image = page.findViewById(R.id.page_image_landscape);
        // Polls until the loaded 16x16 picture replaces the placeholder.
        runUntil(() -> shownSize(image).equals("16x16"));
        // The cached file is named by the md5 of the picture link plus ".jpg", inside the CMS
        // subfolder.
        assertTrue(new File(BitmapHelper.DEFAULT_STORAGE_DIRECTORY + "/CMS", BitmapHelper.md5("https://news.example/101.png") + ".jpg").exists());
    }

    @Test
    public void showsAPortraitPictureBesideItsTitleOnceAndHandsItToAViewer() throws Exception {
        // The random suffix keeps the title unique on a server shared across tests and runs.
        String title = "Tower view " + UUID.randomUUID();
        // 40 wide and 80 tall makes the picture portrait, which picks the layout with the title
        // beside the picture.
        postAsAnotherUser(title, Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888));
        ProviderContentActivity feed = openFeed("Sport\n@City News");
        RecyclerView items = items(feed);
        runUntil(() -> positionOf(items, title) >= 0);
        ImageView thumbnail = items.findViewHolderForAdapterPosition(positionOf(items, title)).itemView.findViewById(R.id.image);
        // The feed thumbnail shows the picture at its full 40x80 size.
        runUntil(() -> shownSize(thumbnail).equals("40x80"));

        ProviderPageActivity page = openPage(feed, title);

        assertTrue(page.findViewById(R.id.page_title_portrait).isShown());
        assertFalse(page.findViewById(R.id.page_title_landscape).isShown());
        page.findViewById(R.id.page_image_portrait).performClick();
        // Tapping the picture starts an ACTION_VIEW intent. Its data URI is read back through the
        // content resolver, and the decoded size proves the same picture was handed to the viewer.
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        try (InputStream picture = page.getContentResolver().openInputStream(view.getData())) {
            Bitmap read = BitmapFactory.decodeStream(picture);
            assertEquals("40x80", read.getWidth() + "x" + read.getHeight());
        }
    }

    @Test
    public void sharesAPageAsTextWithItsLink() throws Exception {
        ProviderPageActivity page = openPage(openFeed("News\n@City News"), "New bus lines");

        page.findViewById(R.id.share_content).performClick();

        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is the quoted app name, a colon, the title, a space and the page link.
        assertEquals("\"" + page.getString(R.string.app_name) + "\": New bus lines https://news.example/103",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void postsACommentThatThePageThenCounts() throws Exception {
        ProviderPageActivity page = openPage(openFeed("News\n@City News"), "Main square reopens");
        TextView count = page.findViewById(R.id.comments_count);
        // Waits for the count before opening the comments, so the page has finished loading.
        runUntil(() -> count.getText().length() > 0);
        page.findViewById(R.id.open_comments).performClick();
        // This intent is kept, because the result of the comments screen is later delivered to the
        // page under it.
        Intent toComments = shadowOf(page).getNextStartedActivity();
        ProviderCommentsActivity comments = (ProviderCommentsActivity) AppHost.start(toComments);
        ListView list = comments.findViewById(R.id.listView);
        // Four or more for the same reason as the count assertion in the page test: earlier runs
        // may have added comments.
        runUntil(() -> list.getAdapter().getCount() >= 4);
        assertEquals("Finally!", commentAt(list, 0));

        String mine = "Nice work " + UUID.randomUUID(), more = "And fast " + UUID.randomUUID();
        EditText input = comments.findViewById(R.id.msg_chat);
        // Both comments are sent the same way. Each one must show up as the last row, and the
        // input must be cleared after sending.
        for (String comment : new String[] {mine, more}) {
            input.setText(comment);
            // The send button is shown once the input has text.
            assertEquals(View.VISIBLE, comments.findViewById(R.id.send_msg_button).getVisibility());
            comments.findViewById(R.id.send_msg_button).performClick();
            runUntil(() -> comment.equals(commentAt(list, list.getAdapter().getCount() - 1)));
            assertEquals("", input.getText().toString());
        }
        // After both sends, the first comment sits just before the second at the end of the list.
        assertEquals(mine, commentAt(list, list.getAdapter().getCount() - 2));

        comments.onBackPressed();
        assertTrue(comments.isFinishing());
        // Robolectric does not hand the finished screen's result back by itself, so
        // RESULT_CANCELED is delivered to the page by hand. The page then reloads its comments.
        shadowOf(page).receiveResult(toComments, Activity.RESULT_CANCELED, null);
        ListView preview = page.findViewById(R.id.comments_preview);
        // Index 2 is the last of the three preview rows, so the newest comment appears there.
        runUntil(() -> more.equals(commentAt(preview, 2)));
        // With six comments in the list, for example, the page must show "(6)".
        assertEquals("(" + list.getAdapter().getCount() + ")", count.getText().toString());
    }

    @Test
    public void addsAPostWithAnImageThatTheFeedThenShows() throws Exception {
        ProviderContentActivity feed = openFeed("Sport\n@City News");
        // Waits for the feed to load before checking its add bar.
        runUntil(() -> items(feed).getAdapter().getItemCount() > 0);
        View addBar = feed.findViewById(R.id.bottom_form);
        // Unlike the read-only weather feed, this category shows the bar for adding content.
        assertEquals(View.VISIBLE, addBar.getVisibility());
        addBar.performClick();
        Intent toAdd = shadowOf(feed).getNextStartedActivity();
        AddContentActivity add = (AddContentActivity) AppHost.start(toAdd);

        String title = "Derby tonight " + UUID.randomUUID();
        ((EditText) add.findViewById(R.id.content_title)).setText(title);
        ((EditText) add.findViewById(R.id.content_text)).setText("Kick-off at eight.");
        ImageView preview = add.findViewById(R.id.img_file_preview);
        // Tapping the preview opens a picker through ACTION_GET_CONTENT.
        preview.performClick();
        Intent pick = shadowOf(add).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Writes a 64x48 PNG to the cache directory and returns its file URI as the picker's
        // result.
        File photo = new File(add.getCacheDir(), "derby.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The preview shows the picked picture at its full size.
        assertEquals("64x48", shownSize(preview));
        add.findViewById(R.id.add_content_button).performClick();
        assertTrue(add.isFinishing());
        // The add screen's result code and intent are forwarded by hand, which makes the feed load
        // again.
        shadowOf(feed).receiveResult(toAdd, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        // the feed is loaded again with the post, whose picture (sent scaled down) is fetched by the hash of its link
        RecyclerView items = items(feed);
        runUntil(() -> positionOf(items, title) >= 0);
        ImageView image = items.findViewHolderForAdapterPosition(positionOf(items, title)).itemView.findViewById(R.id.image);
        // The expected size comes from decoding the same file through BitmapHelper with argument
        // 6, so the scaled dimensions are not written into the test.
        Bitmap sent = BitmapHelper.createBitmapFromAbsolutePath(photo.getPath(), 6);
        runUntil(() -> shownSize(image).equals(sent.getWidth() + "x" + sent.getHeight()));

        // the post has a page link, shared with its title
        ProviderPageActivity page = openPage(feed, title);
        page.findViewById(R.id.share_content).performClick();
        String shared = shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is also the failure message, so a mismatch shows what was actually
        // shared. Only the start of the link is checked.
        assertTrue(shared, shared.startsWith("\"" + page.getString(R.string.app_name) + "\": " + title + " https://"));
    }

    @Test
    public void notifiesOfANewPostAndOpensItFromTheNotification() throws Exception {
        MainActivity home = openHome();
        String title = "Road works " + UUID.randomUUID();

        // No picture is sent, so the file name and encoded file go out empty.
        postAsAnotherUser(title, null);

        runUntil(() -> contentNotification(home) != null);
        Notification shown = contentNotification(home);
        // The title is the provider name with the count of new posts, so one post gives "City News
        // (1)".
        assertEquals("City News (1)", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(title, shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The pending notification is also recorded in the database.
        assertFalse(SessionData.getDatabaseManager().isCMSNotificationEmpty());

        // the user taps it: the home routes to the provider's content, which opens the new page
        MainActivity routed = (MainActivity) AppHost.start(shadowOf(shown.contentIntent).getSavedIntent());
        ActivityController<ProviderContentActivity> feed =
                Robolectric.buildActivity(ProviderContentActivity.class, shadowOf(routed).getNextStartedActivity()).setup();
        // Gives the feed a second to load and start the page for the new post.
        AppHost.runFor(Duration.ofSeconds(1));
        ProviderPageActivity page = (ProviderPageActivity) AppHost.start(shadowOf(feed.get()).getNextStartedActivity());
        runUntil(() -> title.equals(text(page, R.id.page_title_landscape)));
        // a post without a picture: its title shows, the picture takes no room
        assertTrue(page.findViewById(R.id.page_title_landscape).isShown());
        // The picture view takes no height when the post has no picture.
        assertEquals(0, page.findViewById(R.id.page_image_landscape).getHeight());
        // opening the provider's content cleared its notification
        assertNull(contentNotification(home));
        assertTrue(SessionData.getDatabaseManager().isCMSNotificationEmpty());

        // back from the page, the feed shows the provider's content
        page.onBackPressed();
        // Pausing and resuming makes the feed behave as it does when the user comes back to it.
        feed.pause().resume();
        runUntil(() -> positionOf(items(feed.get()), title) >= 0);
    }

    @Test
    public void mixesTheLatestContentIntoTheConversationsPageWithPicturesAndANewMark() throws Exception {
        MainActivity home = openHome();
        String title = "Late opening " + UUID.randomUUID();
        postAsAnotherUser(title, null);

        ((ViewPager) home.findViewById(R.id.main_view_pager)).setCurrentItem(2);
        RecyclerView list = home.findViewById(R.id.conversationItemsRecyclerView);
        // Waits for both the new post and an older weather item to be listed and laid out.
        runUntil(() -> row(home, list, title) != null && row(home, list, "Sunny weekend ahead") != null);

        // Only the freshly posted item carries the new mark; the older item must not.
        assertEquals(View.VISIBLE, row(home, list, title).findViewById(R.id.conversation_notification_icon).getVisibility());
        View old = row(home, list, "Sunny weekend ahead");
        assertEquals(View.GONE, old.findViewById(R.id.conversation_notification_icon).getVisibility());
        // The content title is shown as the row's source, and the content text as its first line.
        assertEquals("Sunny weekend ahead", ((TextView) old.findViewById(R.id.conversation_source)).getText().toString());
        assertEquals("Up to 24 degrees on Saturday.", ((TextView) old.findViewById(R.id.content_preview_first_line)).getText().toString());
        // the provider's picture is fetched by the hash of its link
        runUntil(() -> shownSize(row(home, list, "Sunny weekend ahead").findViewById(R.id.image)).equals("16x16"));
    }

    @Test
    public void keepsTheContentRefreshIntervalChosenInTheSettings() throws Exception {
        // startHome is enough here, because changing a setting does not need a logged-in client.
        MainActivity home = startHome();
        shadowOf(home).clickMenuItem(R.id.menu_app_settings);
        AppSettingsActivity settings = (AppSettingsActivity) AppHost.start(shadowOf(home).getNextStartedActivity());
        Spinner interval = settings.findViewById(R.id.content_update_interval_picker);
        SharedPreferences prefs = settings.getSharedPreferences("mSharpChatSharedPrefs", Context.MODE_PRIVATE);
        // Gives the settings screen time to bind the stored value to the spinner.
        AppHost.runFor(Duration.ofMillis(500));
        // the same default as the content screens read
        assertEquals("5", interval.getSelectedItem());
        assertEquals("5", prefs.getString("contentUpdateInterval", "5"));

        // Index 3 in the spinner's list is the value "10".
        interval.setSelection(3);
        AppHost.runFor(Duration.ofMillis(500));

        assertEquals("10", interval.getSelectedItem());
        // The null fallback makes this pass only if the value was actually written.
        assertEquals("10", prefs.getString("contentUpdateInterval", null));
    }

    @Test
    public void deletesCachedContentPicturesOlderThanThirtyDays() throws Exception {
        File cache = new File(BitmapHelper.DEFAULT_STORAGE_DIRECTORY, "CMS");
        cache.mkdirs();
        File old = new File(cache, "old.png"), recent = new File(cache, "recent.png");
        // One day is 86,400,000 milliseconds.
        long day = 24 * 60 * 60 * 1000L;
        // The 31- and 29-day ages sit on either side of the thirty-day limit. setLastModified
        // returns false if the time cannot be set, which fails the assertion early.
        assertTrue(old.createNewFile() && old.setLastModified(System.currentTimeMillis() - 31 * day));
        assertTrue(recent.createNewFile() && recent.setLastModified(System.currentTimeMillis() - 29 * day));

        // Starting the home alone sets off the cleanup; no login is awaited.
        startHome();

        // Waits for the old file to go, then checks that the recent one survived.
        runUntil(() -> !old.exists());
        assertTrue(recent.exists());
    }

    /** The chat home of a stored user; it starts the app's service, which logs the user in. */
    private static MainActivity startHome() throws Exception {
        // The user must be stored before the activity starts, so the service finds it to log in
        // with.
        AppHost.storeRegisteredUser("secret-1");
        return (MainActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** The chat home once the user is logged in. */
    private static MainActivity openHome() throws Exception {
        MainActivity home = startHome();
        // The null check comes first, because SessionData holds no client until login begins.
        runUntil(() -> SessionData.getClient() != null && SessionData.getClient().isConnected());
        return home;
    }

    /** Another user posts to the City News "Sport" category, with a PNG picture if one is given. */
    private static void postAsAnotherUser(String title, Bitmap picture) throws Exception {
        // The author is a fresh user of its own, so the post reaches the app as someone else's
        // news.
        IMSharpClient author = MSharpClientTest.registeredClient(MSharpClientTest.newUserName());
        SetCMSNewPostMessage post = new SetCMSNewPostMessage();
        // The same provider and category ids as the Sport category of City News, so the post lands
        // in that feed.
        post.setProvider("1");
        post.setCategory("13");
        post.setImportant(false);
        post.setTitle(title);
        post.setText("From Monday on.");
        // Empty strings for the file name and content mean a post without a picture.
        post.setFileName(picture == null ? "" : "picture.png");
        post.setEncodedFile(picture == null ? "" : BitmapHelper.encodeToBase64(picture, Bitmap.CompressFormat.PNG, 100));
        author.sendSystemMessage(post);
        // Lets the post go out before the author disconnects.
        AppHost.runFor(Duration.ofSeconds(1));
        author.disconnect();
    }

    private static void runUntil(BooleanSupplier condition) {
        // At most 60 polls of 500 ms, which is 30 seconds of AppHost time. The condition is
        // checked once more after the loop, so a timeout fails the test.
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) AppHost.runFor(Duration.ofMillis(500));
        assertTrue(condition.getAsBoolean());
        // what the app hands to the screen along with the change is shown as well
        AppHost.runFor(Duration.ofMillis(200));
    }

    /** Names in the "#" row of the A-Z page, as shown. */
    private static List<String> providerNames(MainActivity home) {
        // Returns an empty list while the grid is not shown or the first row is not the "#" group.
        List<String> names = new ArrayList<>();
        GridView grid = providersGrid(home);
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.contact_name)).getText().toString());
        }
        return names;
    }

    private static GridView providersGrid(MainActivity home) {
        ListView rows = home.findViewById(R.id.contact_list);
        if (rows == null || rows.getChildCount() == 0) return null;
        View row = rows.getChildAt(0);
        // Only a first row marked "#" counts as the providers' row.
        if (!"#".equals(((TextView) row.findViewById(R.id.group_marker)).getText().toString())) return null;
        return row.findViewById(R.id.contact_grid);
    }

    /** Turns to the A-Z page and taps a provider in its "#" row; returns what the app started. */
    private static Intent tapProvider(MainActivity home, String shownName) {
        ((ViewPager) home.findViewById(R.id.main_view_pager)).setCurrentItem(1);
        // Waits until the name is shown. The child index in the grid is then also used as the item
        // position for the click.
        runUntil(() -> providerNames(home).contains(shownName));
        GridView grid = providersGrid(home);
        int position = providerNames(home).indexOf(shownName);
        grid.performItemClick(grid.getChildAt(position), position, 0);
        // Returns the intent the tap started, or null if it started none.
        return shadowOf(home).getNextStartedActivity();
    }

    private static ProviderContentActivity openFeed(String shownName) throws Exception {
        // Each call opens a fresh, logged-in home before tapping.
        return (ProviderContentActivity) AppHost.start(tapProvider(openHome(), shownName));
    }

    private static RecyclerView items(ProviderContentActivity feed) {
        return feed.findViewById(R.id.itemsGridView);
    }

    private static String titleAt(RecyclerView items, int position) {
        // The title of a feed item is the text of its element view.
        return ((TextView) items.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.element)).getText().toString();
    }

    private static ProviderPageActivity openPage(ProviderContentActivity feed, String title) {
        RecyclerView items = items(feed);
        runUntil(() -> positionOf(items, title) >= 0);
        items.findViewHolderForAdapterPosition(positionOf(items, title)).itemView.performClick();
        ProviderPageActivity page = (ProviderPageActivity) AppHost.start(shadowOf(feed).getNextStartedActivity());
        // Waits for the landscape title field to be filled. The portrait test relies on this field
        // being filled even when its layout hides it.
        runUntil(() -> text(page, R.id.page_title_landscape).length() > 0);
        return page;
    }

    private static int positionOf(RecyclerView items, String title) {
        for (int i = 0; i < items.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition gives null for items that are not laid out, so
            // titles off screen are not found, and -1 is returned.
            if (items.findViewHolderForAdapterPosition(i) != null && title.equals(titleAt(items, i))) return i;
        }
        return -1;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The size of the picture an image view shows, e.g. "16x16"; a placeholder is 48x48. */
    private static String shownSize(ImageView view) {
        // Returns an empty string while there is no drawable or it is not a bitmap.
        if (!(view.getDrawable() instanceof BitmapDrawable)) return "";
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private static String commentAt(ListView list, int position) {
        // The comment adapters hold CMSComment items, whose text is compared.
        return ((CMSComment) list.getAdapter().getItem(position)).getText();
    }

    private static Notification contentNotification(MainActivity home) {
        // Reads the notification posted under MainActivity's content id, or null when none is
        // posted or it was cancelled.
        return shadowOf(home.getSystemService(NotificationManager.class)).getNotification(MainActivity.NOTIFICATION_CONTENT_ID);
    }

    /** The shown row of the conversations page for a content title, scrolled to; null while not listed. */
    private static View row(MainActivity home, RecyclerView list, String title) {
        List<IConversationContentItem> listed = null;
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            // Takes the item list of the last ConversationsFragment attached to the home.
            if (fragment instanceof ConversationsFragment) listed = ((ConversationsFragment) fragment).getItemList();
        }
        for (int i = 0; listed != null && i < listed.size(); i++) {
            if (title.equals(listed.get(i).getName())) {
                list.scrollToPosition(i);
                // Scrolls to the item and idles the main looper, so the row is laid out and its
                // view holder exists.
                shadowOf(Looper.getMainLooper()).idle();
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                return holder == null ? null : holder.itemView;
            }
        }
        return null;
    }
}
