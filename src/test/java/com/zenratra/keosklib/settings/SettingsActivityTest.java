/*
 * Drives SettingsActivity section by section under Robolectric. open builds the activity,
 * optionally at a given section. chooseSection clicks the side list, and click presses a view in
 * the content pane and then runs the main looper, so its handlers finish before the test looks.
 * Started activities and services are read from Robolectric's queues, dialogs and toasts from
 * ShadowDialog and ShadowToast, and tracking from the recorded hits of EasyTracker's tracker.
 * Tests that need the server start KioskServer themselves and stop it in finally.
 */
package com.zenratra.keosklib.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverManagerStartup;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.payment.Constants.PaymentServiceActions;
import com.zenratra.keosklib.settings.Constants.SETTINGS_SECTION;
import com.zenratra.keosklib.settings.activity.SettingsActivity;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.tracking.TrackingManager.TrackingEventType;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.stubserver.KioskServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

/** The settings screen and its sections, as the app shows them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** The app's page in its store (the app is installed from Amazon's, as config.xml says). */
    private static final String STORE_URL = "http://www.amazon.com/gp/mas/dl/android?p=com.brinebex.productionp";

    private Application mApp;
    /**
     * Set by open, or in the kiosk test from the intent the kiosk started. shown, text, click,
     * nextStarted and chooseSection all read from it, so the activity must be built first.
     */
    private ActivityController<SettingsActivity> mController;

    @BeforeClass
    public static void freshConfig() throws Exception {
        TestSupport.resetSingletons();
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Mounted before any activity is built, so the storage section and the Paths folders have
        // storage to use.
        TestSupport.mountStorage();
        // Cleared so each test's hit assertions see only its own hits.
        EasyTracker.getTracker().sentHits.clear();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    /** Opens the settings as ThumbnailActivity does, at the section given (none: the first one). */
    private SettingsActivity open(SETTINGS_SECTION section) {
        Intent intent = new Intent(mApp, SettingsActivity.class);
        if (section != null) {
            // The section is passed as a Serializable enum under this key. Without the extra, the
            // activity shows its first section.
            intent.putExtra("load_section_extra", section);
        }
        mController = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        return mController.get();
    }

    private View shown(int id) {
        // The search is limited to settings_content, so ids in the section list are never matched.
        return mController.get().findViewById(R.id.settings_content).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) shown(id)).getText().toString();
    }

    private void click(int id) {
        shown(id).performClick();
        idle();
    }

    private static void idle() {
        // Runs everything posted to the main looper, so screens and intents that a click starts
        // exist before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        // Removes the start from the queue, so successive calls return successive starts.
        return shadowOf(mController.get()).getNextStartedActivity();
    }

    private void chooseSection(SETTINGS_SECTION section) {
        ListView sections = (ListView) mController.get().findViewById(R.id.settings_sections_list);
        // The enum's ordinal is used as both the list position and the row id, which holds only
        // while the enum order matches the list order.
        sections.performItemClick(null, section.ordinal(), section.ordinal());
        idle();
    }

    @Test
    public void aboutLegalAndPoweredByOpenFromTheList() {
        open(null);
        // Only the start of the about text is fixed: app name, then the version line.
        assertTrue(text(R.id.settings_text).startsWith("Production P\nVersion 1.0\n"));

        chooseSection(SETTINGS_SECTION.LEGAL);
        assertEquals(mApp.getString(R.string.legal_text), text(R.id.settings_text));

        chooseSection(SETTINGS_SECTION.POWERED_BY);
        assertEquals(mApp.getString(R.string.powered_by_text), text(R.id.settings_text));
    }

    @Test
    public void helpListsTheFaqShowsAnAnswerAndMailsSupportWithTheDeviceDetails() {
        // An active user is needed for the App ID line in the support mail.
        DatabaseFacade.initUser(null, mApp, "KQ7M2XPA");
        open(SETTINGS_SECTION.HELP);
        String[] questions = mApp.getResources().getStringArray(R.array.faq_questions);
        ViewGroup faq = (ViewGroup) shown(R.id.settings_help_faq_list_imitation);
        // The list holds three FAQ entries, and entry 2 shows questions[2].
        assertEquals(3, faq.getChildCount());
        assertEquals(questions[2], ((TextView) faq.getChildAt(2).findViewById(R.id.textView_faq_list_item)).getText().toString());

        faq.getChildAt(1).performClick();
        idle();
        assertEquals(questions[1], text(R.id.settings_faq_title));
        assertEquals(mApp.getResources().getStringArray(R.array.faq_answers)[1], text(R.id.settings_faq_content));
        // Back leaves the answer and returns to the help page, where the mail button is.
        mController.get().onBackPressed();
        idle();

        click(R.id.button_send_email);
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {mApp.getString(R.string.support_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Android version: "));
        assertTrue(body, body.contains("\nApp name: Production P\nApp version: 1.0\n"));
        // The App ID is written in two groups of four characters.
        assertTrue(body, body.contains("\nApp Id: KQ7M 2XPA\n"));
        assertTrue(EasyTracker.getTracker().sentHits.contains("event|page_help|button|support_email_sent|null"));
    }

    @Test
    public void feedbackOpensTheStorePageOfTheMarketAndMailsFeedback() {
        open(SETTINGS_SECTION.FEEDBACK);
        assertEquals("Do you like the app? Rate it in Appstore.", text(R.id.settings_feedback_recommend_label));

        click(R.id.settings_feedback_recommend_button);
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("amzn://apps/android?p=com.brinebex.productionp", store.getDataString());

        click(R.id.settings_feedback_email_button);
        Intent mail = nextStarted();
        assertArrayEquals(new String[] {mApp.getString(R.string.feedback_center_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(mApp.getString(R.string.feedback_center_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\nApp name: Production P\n"));
    }

    @Test
    public void recommendSharesByEachNetworkByMailCopiesTheLinkAndRates() {
        // the Twitter app is installed, the Facebook app is not
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.android.PostActivity";
        // Only a text/plain send to the Twitter package resolves, so Twitter sharing uses the
        // installed app and Facebook sharing uses the AddThis web page.
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.twitter.android"), twitter);
        open(SETTINGS_SECTION.RECOMMEND);
        // The shared text is the body string, a space, then STORE_URL.
        String text = mApp.getString(R.string.recommend_center_email_body) + " " + STORE_URL;

        click(R.id.button_recommend_facebook);
        Dialog addThis = ShadowDialog.getLatestDialog();
        WebView page = (WebView) addThis.findViewById(R.id.addthis_web_view);
        // STORE_URL is appended to the forward URL without encoding.
        assertEquals("https://api.addthis.com/oexchange/0.8/forward/facebook/offer?url=" + STORE_URL, shadowOf(page).getLastLoadedUrl());
        addThis.findViewById(R.id.addthis_close_button).performClick();
        assertFalse(addThis.isShowing());

        click(R.id.button_recommend_twitter);
        // The started intent wraps the share intent, which is read back from EXTRA_INTENT.
        Intent tweet = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", tweet.getPackage());
        assertEquals(text, tweet.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.button_recommend_google_plus);
        // Robolectric does not check activity starts here, so the start of the Google+ package is
        // queued even though no app resolves it.
        Intent plus = nextStarted();
        assertEquals("com.google.android.apps.plus", plus.getPackage());
        assertEquals(text, plus.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.button_link_to_app_email);
        Intent mail = nextStarted();
        assertEquals("I recommend Production P", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Have a look at this app: Production P", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        click(R.id.button_link_to_app_clipboard);
        ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the store link goes to the clipboard, not the recommendation text.
        assertEquals(STORE_URL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(mApp.getString(R.string.recommend_center_url_copied), ShadowToast.getTextOfLatestToast());

        click(R.id.button_rate_app);
        assertEquals(STORE_URL, nextStarted().getDataString());

        // without the Google+ app its share page opens; the AddThis pages stay as they were
        shadowOf(mApp).checkActivities(true);
        click(R.id.button_recommend_google_plus);
        page = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.addthis_web_view);
        assertEquals("https://plus.google.com/share?url=" + STORE_URL, shadowOf(page).getLastLoadedUrl());
        click(R.id.button_recommend_facebook);
        page = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.addthis_web_view);
        assertEquals("https://api.addthis.com/oexchange/0.8/forward/facebook/offer?url=" + STORE_URL, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void recommendWithAnUnknownMarketStillSharesAndCopiesNoLink() {
        // An unknown market type gives no store link. Sharing still opens the dialog, and copying
        // shows no toast.
        AppConfig.getInstance().setDeviceMarketType("unknown");
        open(SETTINGS_SECTION.RECOMMEND);

        click(R.id.button_recommend_facebook);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(R.id.button_link_to_app_clipboard);
        // null means that no toast was shown at all.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreStartsARestoreThroughThePaymentServiceOnlyWhenOnline() {
        SettingsActivity activity = open(SETTINGS_SECTION.RESTORE_PURCHASES);
        assertEquals("Your purchases are restored from your Amazon account.", text(R.id.textView_restorePurchasesFooter));
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        // With no active network, the click only shows a toast and starts no service.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(R.id.button_restorePurchases);
        assertEquals(mApp.getString(R.string.internet_off), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mApp).getNextStartedService());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        click(R.id.button_restorePurchases);
        // With a network, the click starts the restore action on AmazonPaymentService and the
        // settings screen closes.
        Intent restore = shadowOf(mApp).getNextStartedService();
        assertEquals(PaymentServiceActions.START_RESTORE.getActionString(), restore.getAction());
        assertEquals("com.zenratra.keosklib.payment.amazon.AmazonPaymentService", restore.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Logs this device in on the server, which gives it an App ID, and makes that the active user's, as the kiosk screen does. */
    private void logIn() throws Exception {
        // Needs a running KioskServer, so the tests start one before calling this.
        DatabaseFacade.initUser(null, mApp, TestSupport.logIn(mApp));
    }

    /** Types the App ID into the App ID page and sends it; returns the text the field showed. */
    private String enterAppID(String appID) {
        EditText field = (EditText) shown(R.id.editText_addAppID);
        field.setText(appID);
        // The field reformats what is typed; the shown text is returned so tests can check it, for
        // example "kq7m 2xpa".
        String shownAppID = field.getText().toString();
        // Reset so the waits below match only toasts that come after this send.
        ShadowToast.reset();
        click(R.id.button_addAppID);
        return shownAppID;
    }

    @Test
    public void enteredAppIDIsAttachedOnTheServer() throws Exception {
        KioskServer server = TestSupport.startServer();
        try {
            logIn();
            open(SETTINGS_SECTION.APP_ID);
            String ownAppID = DatabaseFacade.getActiveUser(null, mApp).getAppID();
            // The own App ID is shown split after four characters.
            assertEquals("Your App ID: " + ownAppID.substring(0, 4) + " " + ownAppID.substring(4), text(R.id.textView_appID));
            // This reveals the entry field and its send button.
            click(R.id.button_changeAppID);

            // A space is inserted after four characters and the case is kept. The stored App ID
            // checked below is upper case.
            assertEquals("kq7m 2xpa", enterAppID("kq7m2xpa"));

            // The success toast comes only once the server has answered, hence the wait.
            TestSupport.waitFor(() -> mApp.getString(R.string.app_id_activate_success).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("KQ7M2XPA", DatabaseFacade.getActiveUser(null, mApp).getAppID());
            // Attaching an App ID starts a purchase synchronisation.
            assertEquals(PaymentServiceActions.SYNCHRONIZE_PURCHASES.getActionString(), shadowOf(mApp).getNextStartedService().getAction());
            assertEquals("Your App ID: KQ7M 2XPA", text(R.id.textView_appID));
        } finally {
            server.stop();
        }
    }

    @Test
    public void appIDAttachedAfterThePageWasLeftIsStillStored() throws Exception {
        KioskServer server = TestSupport.startServer();
        try {
            logIn();
            open(SETTINGS_SECTION.APP_ID);
            click(R.id.button_changeAppID);
            ((EditText) shown(R.id.editText_addAppID)).setText("KQ7M2XPA");
            shown(R.id.button_addAppID).performClick();
            // The page is left before the server answers; the wait below shows the attach still
            // finishes and is stored.
            mController.get().onBackPressed();

            TestSupport.waitFor(() -> mApp.getString(R.string.app_id_activate_success).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("KQ7M2XPA", DatabaseFacade.getActiveUser(null, mApp).getAppID());
        } finally {
            server.stop();
        }
    }

    @Test
    public void emptyOrUnknownAppIDIsRefused() throws Exception {
        KioskServer server = TestSupport.startServer();
        try {
            logIn();
            String ownAppID = DatabaseFacade.getActiveUser(null, mApp).getAppID();
            open(SETTINGS_SECTION.APP_ID);
            click(R.id.button_changeAppID);
            String refused = mApp.getString(R.string.app_id_invalid);

            // An empty App ID gets the same refusal toast as an unknown one.
            enterAppID("");
            TestSupport.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
            enterAppID("ZZZZ9999");
            TestSupport.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));

            assertEquals(ownAppID, DatabaseFacade.getActiveUser(null, mApp).getAppID());
            // Neither refusal changed the user, and the field stays open for another try.
            assertTrue(shown(R.id.editText_addAppID).isShown());
        } finally {
            server.stop();
        }
    }

    @Test
    public void kioskMenuOpensTheSettingsWhereAShowroomLoginShowsTheShowroomsCovers() throws Exception {
        KioskServer server = TestSupport.startServer();
        try {
            CoverManagerStartup kiosk = Robolectric.buildActivity(CoverManagerStartup.class).setup().get();
            TextView coverListTitle = (TextView) kiosk.findViewById(R.id.cover_list_title);
            // "News" in the title means the kiosk has finished loading its first list.
            TestSupport.waitFor(() -> "News".equals(coverListTitle.getText().toString()));
            shadowOf(kiosk).clickMenuItem(0);
            // Robolectric does not start activities by itself, so the intent the kiosk's first
            // menu item started is built here as the settings.
            mController = Robolectric.buildActivity(SettingsActivity.class, shadowOf(kiosk).getNextStartedActivity()).setup();
            assertTrue(EasyTracker.getTracker().sentHits.contains("event|page_home|button|topnav_settings|null"));

            chooseSection(SETTINGS_SECTION.SHOWROOM);
            ((EditText) shown(R.id.editText_showroomCustomer)).setText("fairdemo");
            ((EditText) shown(R.id.editText_showroomPassword)).setText("expo2024");
            // Login takes the customer and password typed above.
            click(R.id.button_showroomLogin);

            // The settings close after the login. The kiosk then switches to the showroom list and
            // shows its two covers in the order the server sends them.
            assertTrue(mController.get().isFinishing());
            TestSupport.waitFor(() -> "Showroom".equals(coverListTitle.getText().toString()));
            ViewGroup covers = (ViewGroup) kiosk.findViewById(R.id.cover_list);
            assertEquals(2, covers.getChildCount());
            assertEquals("Production P 3/2024", ((TextView) covers.getChildAt(0).findViewById(R.id.cover_title)).getText().toString());
            assertEquals("Globe Report 3/2024", ((TextView) covers.getChildAt(1).findViewById(R.id.cover_title)).getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void analyticsOptOutStopsTracking() {
        Tracker tracker = EasyTracker.getTracker();
        open(SETTINGS_SECTION.APP_IMPROVEMENT);
        CheckBox sendUsageData = (CheckBox) shown(R.id.checkBox_appImprovement);
        // Checked means usage data is sent.
        assertTrue(sendUsageData.isChecked());

        sendUsageData.performClick();
        // After opting out, the event, the e-commerce data and the timing start are all dropped;
        // the timing start returns null.
        TrackingManager.getInstance().trackEvent(TrackingEventType.PAGE_SETTINGS_DONE, null, 0);
        TrackingManager.getInstance().sendECommerceTrackingData("t-1", "103", "Production P 3/2024", "3,49 EUR");
        assertNull(TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.BUTTON_APP_ID, null));
        assertTrue(tracker.sentHits.isEmpty());
        assertTrue(AppConfig.getInstance().isGoogleAnalyticsOptOut());

        sendUsageData.performClick();
        TrackingManager.getInstance().trackEvent(TrackingEventType.PAGE_SETTINGS_DONE, null, 0);
        // The list was empty, so the first hit after opting in again is this event.
        assertEquals("event|page_settings|button|done|null", tracker.sentHits.get(0));
    }

    @Test
    public void storageShowsAndDeletesTheDownloadedMagazines() throws Exception {
        String appRoot = Paths.getPath(mApp, Paths.PathType.APP_ROOT, null);
        File magazine = Paths.createFolder(Paths.getPath(mApp, Paths.PathType.MAGAZINE, "1042"));
        try (RandomAccessFile page = new RandomAccessFile(new File(magazine, "page_1.png"), "rw")) {
            // The page is sized without writing data: 3 × 1024 × 1024 = 3,145,728 bytes, which the
            // screen shows as "3 MB".
            page.setLength(3 * 1024 * 1024);
        }
        Paths.createFolder(Paths.getPath(mApp, Paths.PathType.MAG_INDEX, "2001"));
        File covers = Paths.createFolder(Paths.getPath(mApp, Paths.PathType.COVERS, null));
        DatabaseFacade.initUser(null, mApp, "KQ7M2XPA");
        // Only magazine 1042 is in the database, yet the screen counts 2, so the count does not
        // come from the database rows alone.
        DatabaseFacade.insertDownload(null, mApp, new CoverItem("1042", 7, "Sample Magazine 2/2024", null, 2, 1, 0, null, null, null, null, null), 3);

        open(SETTINGS_SECTION.STORAGE);
        assertEquals("Downloaded magazines: 2 (3 MB)", text(R.id.textView_storageContent));

        click(R.id.button_clearStorage);
        // Clearing removes the magazine folder and the downloads in the database but keeps the
        // covers folder. After that the app root holds a single entry.
        assertEquals("Downloaded magazines: 0 (0 MB)", text(R.id.textView_storageContent));
        assertFalse(magazine.exists());
        assertTrue(covers.exists());
        assertEquals(1, new File(appRoot).list().length);
        assertTrue(DatabaseFacade.getDownloadedCoverItems(null, mApp).getCoverItems().isEmpty());
    }
}
