/*
 * Sends usage analytics through the Google Analytics tracker, using one lazily created instance.
 * trackEvent maps each TrackingEventType to a fixed category, action and label triple, sometimes
 * built from the caller's label, and sends one event. Timings run in two steps:
 * startTimeTrackingEvent records a start time under a fresh random id and returns that id, and
 * stopTimeTrackingEvent looks the id up, sends the elapsed milliseconds unless cancelled, and
 * drops the entry. sendECommerceTrackingData reports a purchase as a transaction whose affiliation
 * names the point of sale that trackEvent last recorded, so a launch or purchase-confirmation
 * event must come first. Every sending method returns early once the user has opted out of
 * analytics.
 */
package com.zenratra.keosklib.tracking;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Item;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.Transaction;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class TrackingManager {

    /**
     * Compile-time switch for event and timing tracking. isTrackingEnabled also needs the user not
     * to have opted out, while sendECommerceTrackingData reads only the opt-out flag.
     */
    private static final boolean TRACKING_ENABLED = true;

    /** Whether hits are sent: tracking is on and the user has not opted out of analytics. */
    private static boolean isTrackingEnabled() {
        // With the constant set to true, the result depends only on the opt-out flag. AppConfig is
        // read again on every call, so an opt-out takes effect at the very next event or timer
        // call without a restart.
        return TRACKING_ENABLED && !AppConfig.getInstance().isGoogleAnalyticsOptOut();
    }

    /**
     * Obtained from EasyTracker once, in the constructor; every event, timing and transaction of
     * this instance goes through this one tracker.
     */
    private final Tracker mTracker;
    /**
     * Running timers keyed by the id that startTimeTrackingEvent returns. An entry holds the
     * label, start time and type until stopTimeTrackingEvent sends its duration and removes it.
     */
    private final HashMap<String, TimeTrackingObject> mTimeTrackEventHolder;
    /**
     * The shared instance, null until the first getInstance call creates it.
     */
    private static TrackingManager mTrackingManager = null;
    /**
     * Where the next purchase is credited. It is null until trackEvent handles
     * APPLICATION_LAUNCHED (COVERFLOW or LIST) or MAGAZINE_PURCHASE_YES (IN_MAGAZINE), and each
     * later such event overwrites the earlier value.
     */
    private TrackingActionLaunch pointOfSale;

    /**
     * Kinds of timing a caller can start. The string of each constant is the label sent with its
     * timing, except that PAGE and DOWNLOAD_MAGAZINE end in an underscore and serve as prefixes
     * for the caller's label, and TIME_SPENT sends the caller's label as it is.
     */
    public enum TrackingEventResponseTime {
        APP_LAUNCH              ("app_launch"),
        PAGE                    ("page_"),
        DOWNLOAD_MAGAZINE       ("download_magazine_"),
        PAGE_HOME_COVERFLOW     ("page_home_coverflow"),
        PAGE_HOME_GRID          ("page_home_grid"),
        PAGE_HOME_LIST          ("page_home_list"),
        PAGE_ARCHIVE            ("page_archive"),
        BUTTON_RESTORE          ("button_restore"),
        BUTTON_APP_ID           ("button_appid"),
        BUTTON_SEARCH           ("button_search"),
        BUTTON_SEARCH_TEXT      ("button_search_text"),
        PURCHASE_SUCCESS        ("purchase_success"),
        PAGE_PRICES             ("page_prices"),
        PAGE_INDEX              ("page_index"),
        PAGE_THUMBNAILS         ("page_thumbnails"),
        TIME_SPENT              ("time_spent");

        private String mAction;
        private TrackingEventResponseTime(String action){
            mAction = action;
        }
        /**
         * Returns the string given to the constant, for example "page_home_grid" for
         * PAGE_HOME_GRID.
         */
        public String getTrackingEventResponseTime() { return mAction; }
    }

    /**
     * Points of sale a purchase can be credited to. APPLICATION_LAUNCHED compares its label with
     * the COVERFLOW string to choose between COVERFLOW and LIST.
     */
    public enum TrackingActionLaunch {
        COVERFLOW   ("coverflow"),
        LIST        ("list"),
        IN_MAGAZINE ("In Magazine");

        private final String mAction;

        TrackingActionLaunch(String action){
            mAction = action;
        }

        /**
         * Returns the string given to the constant; sendECommerceTrackingData writes the same
         * strings into the affiliation.
         */
        public String getTrackingActionString() { return mAction; }
    }

    /**
     * Kinds of one-off events trackEvent can send. Each constant fixes the category and action;
     * for a few of them the caller's label becomes or completes the event label, and for the rest
     * the label comes from a constant and the argument is ignored.
     */
    public enum TrackingEventType {
        APPLICATION_LAUNCHED,
        INFORMATION_ORIENTATION,
        INFORMATION_RESOLUTION,
        INFORMATION_COUNTRY,
        INFORMATION_LANGUAGE,
        INFORMATION_PLATFORM,
        INFORMATION_DEVICE_NAME,
        INFORMATION_APP_VERSION,
        INFORMATION_CONNECTIVITY,
        PAGE_HOME_COVERFLOW_PAGE_2,
        PAGE_HOME_TOP_NAV_SEARCH,
        PAGE_HOME_TOP_NAV_SEARCH_GO,
        PAGE_HOME_TOP_NAV_SETTINGS,
        PAGE_HOME_COVERFLOW_COVER,
        PAGE_HOME_GRID_COVER,
        PAGE_HOME_MAG_INDEX,
        PAGE_HOME_MAG_ARCHIVE,
        PAGE_HOME_ARCHIVE_PRICE,
        PAGE_HOME_MAG_PREVIEW,
        PAGE_HOME_MAG_PRICE,
        PAGE_HOME_ARCHIVE_COVER_CLICK,
        PAGE_HOME_CATEGORIES,
        PAGE_SETTINGS_DONE,
        PAGE_HELP_SUPPORT_EMAIL_SENT,
        PAGE_RESTORE_RESTORE_PURCHASES,
        PAGE_RESTORE_SUPPORT_EMAIL_SENT,
        PAGE_RESTORE_RESTORE_PURCHASES_SUCCESS,
        PAGE_RESTORE_RESTORE_PURCHASES_ERROR_3DZ,
        PAGE_RESTORE_RESTORE_PURCHASES_ERROR_GOOGLE,
        PAGE_RESTORE_RESTORE_PURCHASES_ERROR_AMAZON,
        PAGE_APP_ID_DEACTIVATE,
        PAGE_APP_ID_APP_ID_SENT,
        PAGE_APP_ID_SUPPORT_EMAIL_SENT,
        PAGE_APP_ID_APP_ID_CHANGED,
        PAGE_STORAGE_CACHE_DELETED,
        PAGE_STORAGE_LIMIT_SET,
        PAGE_STORAGE_MAG_START,
        PAGE_STORAGE_MAG_DELETED,
        PAGE_IMPROVEMENT_OPT_OUT,
        PAGE_IMPROVEMENT_OPT_IN,
        PAGE_POWERED_3DZ,
        MAGAZINE_PAGE,
        MAGAZINE_TITLE,
        MAGAZINE_ORIENTATION,
        MAGAZINE_ZOOM_IN,
        MAGAZINE_ZOOM_OUT,
        MAGAZINE_BACK,
        MAGAZINE_SEARCH,
        MAGAZINE_SEARCH_GO,
        MAGAZINE_OVERVIEW,
        MAGAZINE_INDEX,
        MAGAZINE_INDEX_JUMP_TO_PAGE,
        MAGAZINE_BOOKMARK,
        MAGAZINE_BOOKMARK_ADD,
        MAGAZINE_JUMP_TO_PAGE,
        MAGAZINE_PURCHASE,
        MAGAZINE_PURCHASE_YES,
        MAGAZINE_PURCHASE_NO,
        MAGAZINE_PURCHASE_SUCCESS
    }

    // Category tags
    private static final String CATEGORY_LAUNCH_TAG                             = "launch";
    /**
     * First argument of each tracker.trackEvent call. CATEGORY_INFORMATION_TAG is also the
     * category of every timing sent by stopTimeTrackingEvent.
     */
    private static final String CATEGORY_INFORMATION_TAG                        = "information";
    private static final String CATEGORY_PAGE_HOME_TAG                          = "page_home";
    private static final String CATEGORY_PAGE_SETTINGS_TAG                      = "page_settings";
    private static final String CATEGORY_PAGE_HELP_TAG                          = "page_help";
    private static final String CATEGORY_PAGE_RESTORE_TAG                       = "page_restore";
    private static final String CATEGORY_PAGE_APP_ID_TAG                        = "page_appid";
    private static final String CATEGORY_PAGE_STORAGE_TAG                       = "page_storage";
    private static final String CATEGORY_PAGE_IMPROVEMENT_TAG                   = "page_improvement";
    private static final String CATEGORY_PAGE_POWERED_TAG                       = "page_powered";
    private static final String CATEGORY_MAGAZINE_TAG                           = "magazine";

    // Action Tags
    private static final String ACTION_TAP_TAG                                  = "tap";
    /**
     * Second argument of each tracker.trackEvent call, naming the kind of interaction such as a
     * button, an alert, a gesture or an information value.
     */
    private static final String ACTION_PAGE_TAG                                 = "page";
    private static final String ACTION_NAME_TAG                                 = "name";
    private static final String ACTION_INFORMATION_TAG                          = "information";
    private static final String ACTION_ORIENTATION_TAG                          = "orientation";
    private static final String ACTION_RESOLUTION_TAG                           = "resolution";
    private static final String ACTION_COUNTRY_TAG                              = "country";
    private static final String ACTION_LANGUAGE_TAG                             = "language";
    private static final String ACTION_PLATFORM_TAG                             = "platform";
    private static final String ACTION_DEVICE_NAME_TAG                          = "device_name";
    private static final String ACTION_APP_VERSION_TAG                          = "app_version";
    private static final String ACTION_CONNECTIVITY_TAG                         = "connectivity";
    private static final String ACTION_BUTTON_TAG                               = "button";
    private static final String ACTION_ALERT_TAG                                = "alert";
    private static final String ACTION_GESTURE_TAG                              = "gesture";

    // OPT_Labels Tags
    private static final String OPT_LABEL_COVERFLOW_PAGE_2_TAG                  = "coverflow_page_";
    /**
     * Event labels sent as the third argument. The tags ending in an underscore (COVERFLOW_PAGE_2,
     * PAGE, INDEX_JUMP_TO_PAGE and JUMP_TO_PAGE) are prefixes to which trackEvent appends the
     * caller's label.
     */
    private static final String OPT_LABEL_TOPNAV_SEARCH_TAG                     = "topnav_search";
    private static final String OPT_LABEL_TOPNAV_SEARCH_GO_TAG                  = "topnav_search_go";
    private static final String OPT_LABEL_TOPNAV_SETTINGS_TAG                   = "topnav_settings";
    private static final String OPT_LABEL_GRID_COVER_TAG                        = "grid_cover";
    private static final String OPT_LABEL_COVERFLOW_COVER_TAG                   = "coverflow_cover";
    private static final String OPT_LABEL_MAG_INDEX_TAG                         = "mag_index";
    private static final String OPT_LABEL_MAG_ARCHIVE_TAG                       = "mag_archive";
    private static final String OPT_LABEL_ARCHIVE_PRICE_TAG                     = "archive_price";
    private static final String OPT_LABEL_MAG_PREVIEW_TAG                       = "mag_preview";
    private static final String OPT_LABEL_MAG_PRICE_TAG                         = "mag_price";
    private static final String OPT_LABEL_ARCHIVE_COVER_TAG                     = "archive_cover";
    private static final String OPT_LABEL_CATEGORIES_TAG                        = "categories";
    private static final String OPT_LABEL_DONE_TAG                              = "done";
    private static final String OPT_LABEL_SUPPORT_EMAIL_SENT_TAG                = "support_email_sent";
    private static final String OPT_LABEL_RESTORE_PURCHASES_TAG                 = "restore_purchases";
    private static final String OPT_LABEL_RESTORE_PURCHASES_SUCCESS_TAG         = "restore_purchases_success";
    private static final String OPT_LABEL_RESTORE_PURCHASES_ERROR_3DZ_TAG       = "restore_purchases_error_3dz";
    private static final String OPT_LABEL_RESTORE_PURCHASES_ERROR_GOOGLE_TAG    = "restore_purchases_error_google";
    private static final String OPT_LABEL_RESTORE_PURCHASES_ERROR_AMAZON_TAG    = "restore_purchases_error_amazon";
    private static final String OPT_LABEL_DEACTIVATE_TAG                        = "deactivate";
    private static final String OPT_LABEL_APP_ID_SENT_TAG                       = "appid_sent";
    private static final String OPT_LABEL_APP_ID_CHANGED_TAG                    = "appid_changed";
    private static final String OPT_LABEL_CACHE_DELETED_TAG                     = "cache_deleted";
    private static final String OPT_LABEL_LIMIT_SET_TAG                         = "limit_set";
    private static final String OPT_LABEL_MAG_START_TAG                         = "mag_start";
    private static final String OPT_LABEL_MAG_DELETED_TAG                       = "mag_deleted";
    private static final String OPT_LABEL_OPT_OUT_TAG                           = "opt_out";
    private static final String OPT_LABEL_OPT_IN_TAG                            = "opt_in";
    private static final String OPT_LABEL_3DZ_TAG                               = "3dz";
    private static final String OPT_LABEL_PAGE_TAG                              = "page_";
    private static final String OPT_LABEL_ZOOM_IN_TAG                           = "zoom_in";
    private static final String OPT_LABEL_ZOOM_OUT_TAG                          = "zoom_out";
    private static final String OPT_LABEL_BACK_TAG                              = "back";
    private static final String OPT_LABEL_SEARCH_TAG                            = "search";
    private static final String OPT_LABEL_SEARCH_GO_TAG                         = "search_go";
    private static final String OPT_LABEL_OVERVIEW_TAG                          = "overview";
    private static final String OPT_LABEL_INDEX_TAG                             = "index";
    private static final String OPT_LABEL_INDEX_JUMP_TO_PAGE_TAG                = "index_jump_to_page_";
    private static final String OPT_LABEL_BOOKMARK_ADD_TAG                      = "bookmark_add";
    private static final String OPT_LABEL_BOOKMARK_TAG                          = "bookmark";
    private static final String OPT_LABEL_JUMP_TO_PAGE_TAG                      = "jump_to_page_";
    private static final String OPT_LABEL_PURCHASE_NO_TAG                       = "purchase_no";
    private static final String OPT_LABEL_PURCHASE_SUCCESS_TAG                  = "purchase_success";
    private static final String OPT_LABEL_PURCHASE_TAG                          = "purchase";
    private static final String OPT_LABEL_PURCHASE_YES_TAG                      = "purchase_yes";
    private static final String OPT_LABEL_OFFLINE_TAG                           = "offline";

    /**
     * Log tag for the debug line written after each event or timing is sent.
     */
    private static final String TAG = "TrackingManager";

    /**
     * Private so that only getInstance creates the object; the tracker is fetched here once and
     * reused for the life of the instance, and the timer map starts empty.
     */
    private TrackingManager(){
        mTracker = EasyTracker.getTracker();
        mTimeTrackEventHolder = new HashMap<>();
    }

    /**
     * Returns the one shared instance, creating it on the first call. Being static synchronized,
     * it locks the class, so two threads calling it at the same moment still receive the same
     * object.
     */
    public static synchronized TrackingManager getInstance() {
        if (mTrackingManager == null) {
            mTrackingManager = new TrackingManager();
        }
        return mTrackingManager;
    }

    /**
     * Sends one event for eventType unless tracking is off. label is sent as is for
     * APPLICATION_LAUNCHED, MAGAZINE_TITLE, MAGAZINE_ORIENTATION and the INFORMATION types other
     * than CONNECTIVITY, and is appended to a prefix for PAGE_HOME_COVERFLOW_PAGE_2, MAGAZINE_PAGE
     * and the two jump-to-page types; every other type ignores it. optValue reaches the tracker
     * only with MAGAZINE_PURCHASE_SUCCESS, and all other cases pass a null value. The method locks
     * the instance, so events from several threads are handled one at a time.
     */
    public synchronized void trackEvent(TrackingEventType eventType, String label, long optValue){
        // Returning before the switch also skips the pointOfSale updates below, so with tracking
        // off pointOfSale keeps its last value or stays null.
        if (!isTrackingEnabled()) {
            return;
        }

        switch (eventType) {
            case APPLICATION_LAUNCHED:
                mTracker.trackEvent(CATEGORY_LAUNCH_TAG, ACTION_TAP_TAG, label, null);
                // The constant is the receiver of equals, so a null label does not throw; it is
                // credited to LIST, like any label other than "coverflow".
                if (TrackingActionLaunch.COVERFLOW.getTrackingActionString().equals(label)) {
                    pointOfSale = TrackingActionLaunch.COVERFLOW;
                } else {
                    pointOfSale = TrackingActionLaunch.LIST;
                }
                Log.d(TAG ,"Tracking event sent: " + label);
                break;
            case INFORMATION_ORIENTATION:
                mTracker.trackEvent(CATEGORY_INFORMATION_TAG, ACTION_ORIENTATION_TAG, label, null);
                Log.d(TAG ,"Tracking event sent: " + label);
                break;
            case INFORMATION_RESOLUTION:
                mTracker.trackEvent(CATEGORY_INFORMATION_TAG, ACTION_RESOLUTION_TAG, label, null);
                Log.d(TAG ,"Tracking event sent: " + label);
                break;
            case INFORMATION_COUNTRY:
                mTracker.trackEvent(CATEGORY_INFORMATION_TAG, ACTION_COUNTRY_TAG, label, null);
                Log.d(TAG ,"Tracking event sent: " + label);
                break;
            case INFORMATION_LANGUAGE:
                mTracker.trackEvent(CATEGORY_INFORMATION_TAG, ACTION_LANGUAGE_TAG, label, null);
                Log.d(TAG ,"Tracking event sent: " + label);
                break;
            case INFORMATION_PLATFORM:
                mTracker.trackEvent(CATEGORY_INFORMATION_TAG, ACTION_PLATFORM_TAG, label, null);
                Log.d(TAG ,"Tracking event sent: " + label);
                break;
            case INFORMATION_DEVICE_NAME:
                mTracker.trackEvent(CATEGORY_INFORMATION_TAG, ACTION_DEVICE_NAME_TAG, label, null);
                Log.d(TAG ,"Tracking event sent: " + label);
                break;
            case INFORMATION_APP_VERSION:
                mTracker.trackEvent(CATEGORY_INFORMATION_TAG, ACTION_APP_VERSION_TAG, label, null);
                Log.d(TAG ,"Tracking event sent: " + label);
                break;
            case INFORMATION_CONNECTIVITY:
                // The caller's label is ignored here; this event always reports "offline".
                mTracker.trackEvent(CATEGORY_INFORMATION_TAG, ACTION_CONNECTIVITY_TAG, OPT_LABEL_OFFLINE_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_OFFLINE_TAG);
                break;
            case PAGE_HOME_COVERFLOW_PAGE_2:
                // Built from prefix and label: a label of "2" is sent as "coverflow_page_2", and a
                // null label becomes "coverflow_page_null" through string concatenation.
                mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_COVERFLOW_PAGE_2_TAG + label, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_COVERFLOW_PAGE_2_TAG + label);
                break;
            case PAGE_HOME_TOP_NAV_SEARCH:
                mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_TOPNAV_SEARCH_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_TOPNAV_SEARCH_TAG);
                break ;
            case PAGE_HOME_TOP_NAV_SEARCH_GO:
                mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_TOPNAV_SEARCH_GO_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_TOPNAV_SEARCH_GO_TAG);
                break ;
            case PAGE_HOME_TOP_NAV_SETTINGS:
                mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_TOPNAV_SETTINGS_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_TOPNAV_SETTINGS_TAG);
                break ;
            case PAGE_HOME_COVERFLOW_COVER:
                mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_COVERFLOW_COVER_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_COVERFLOW_COVER_TAG);
                break ;
            case PAGE_HOME_GRID_COVER:
                mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_GRID_COVER_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_GRID_COVER_TAG);
                break ;
            case PAGE_HOME_MAG_INDEX:
                mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MAG_INDEX_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_MAG_INDEX_TAG);
                break ;
            case PAGE_HOME_MAG_ARCHIVE:
                mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MAG_ARCHIVE_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_MAG_ARCHIVE_TAG);
                break ;
            case PAGE_HOME_ARCHIVE_PRICE:
                mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_ARCHIVE_PRICE_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_ARCHIVE_PRICE_TAG);
                break ;
            case PAGE_HOME_MAG_PREVIEW:
                mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MAG_PREVIEW_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_MAG_PREVIEW_TAG);
                break ;
            case PAGE_HOME_MAG_PRICE:
                mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MAG_PRICE_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_MAG_PRICE_TAG);
                break ;
            case PAGE_HOME_ARCHIVE_COVER_CLICK:
                mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_ARCHIVE_COVER_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_ARCHIVE_COVER_TAG);
                break ;
            case PAGE_HOME_CATEGORIES:
                mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_CATEGORIES_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_CATEGORIES_TAG);
                break ;
            case PAGE_SETTINGS_DONE:
                mTracker.trackEvent(CATEGORY_PAGE_SETTINGS_TAG, ACTION_BUTTON_TAG, OPT_LABEL_DONE_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_DONE_TAG);
                break ;
            case PAGE_HELP_SUPPORT_EMAIL_SENT:
                mTracker.trackEvent(CATEGORY_PAGE_HELP_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SUPPORT_EMAIL_SENT_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_SUPPORT_EMAIL_SENT_TAG);
                break ;
            case PAGE_RESTORE_RESTORE_PURCHASES:
                mTracker.trackEvent(CATEGORY_PAGE_RESTORE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_RESTORE_PURCHASES_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_RESTORE_PURCHASES_TAG);
                break ;
            case PAGE_RESTORE_SUPPORT_EMAIL_SENT:
                mTracker.trackEvent(CATEGORY_PAGE_RESTORE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SUPPORT_EMAIL_SENT_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_SUPPORT_EMAIL_SENT_TAG);
                break ;
            case PAGE_RESTORE_RESTORE_PURCHASES_SUCCESS:
                mTracker.trackEvent(CATEGORY_PAGE_RESTORE_TAG, ACTION_ALERT_TAG, OPT_LABEL_RESTORE_PURCHASES_SUCCESS_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_RESTORE_PURCHASES_SUCCESS_TAG);
                break ;
            case PAGE_RESTORE_RESTORE_PURCHASES_ERROR_3DZ:
                mTracker.trackEvent(CATEGORY_PAGE_RESTORE_TAG, ACTION_ALERT_TAG, OPT_LABEL_RESTORE_PURCHASES_ERROR_3DZ_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_RESTORE_PURCHASES_ERROR_3DZ_TAG);
                break ;
            case PAGE_RESTORE_RESTORE_PURCHASES_ERROR_GOOGLE:
                mTracker.trackEvent(CATEGORY_PAGE_RESTORE_TAG, ACTION_ALERT_TAG, OPT_LABEL_RESTORE_PURCHASES_ERROR_GOOGLE_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_RESTORE_PURCHASES_ERROR_GOOGLE_TAG);
                break ;
            case PAGE_RESTORE_RESTORE_PURCHASES_ERROR_AMAZON:
                mTracker.trackEvent(CATEGORY_PAGE_RESTORE_TAG, ACTION_ALERT_TAG, OPT_LABEL_RESTORE_PURCHASES_ERROR_AMAZON_TAG, null);
                Log.d(TAG, "Tracking event sent: " + OPT_LABEL_RESTORE_PURCHASES_ERROR_AMAZON_TAG);
                break ;
            case PAGE_APP_ID_DEACTIVATE:
                mTracker.trackEvent(CATEGORY_PAGE_APP_ID_TAG, ACTION_BUTTON_TAG, OPT_LABEL_DEACTIVATE_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_DEACTIVATE_TAG);
                break ;
            case PAGE_APP_ID_APP_ID_SENT:
                mTracker.trackEvent(CATEGORY_PAGE_APP_ID_TAG, ACTION_BUTTON_TAG, OPT_LABEL_APP_ID_SENT_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_APP_ID_SENT_TAG);
                break ;
            case PAGE_APP_ID_SUPPORT_EMAIL_SENT:
                mTracker.trackEvent(CATEGORY_PAGE_APP_ID_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SUPPORT_EMAIL_SENT_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_SUPPORT_EMAIL_SENT_TAG);
                break ;
            case PAGE_APP_ID_APP_ID_CHANGED:
                mTracker.trackEvent(CATEGORY_PAGE_APP_ID_TAG, ACTION_BUTTON_TAG, OPT_LABEL_APP_ID_CHANGED_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_APP_ID_CHANGED_TAG);
                break ;
            case PAGE_STORAGE_CACHE_DELETED:
                mTracker.trackEvent(CATEGORY_PAGE_STORAGE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_CACHE_DELETED_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_CACHE_DELETED_TAG);
                break ;
            case PAGE_STORAGE_LIMIT_SET:
                mTracker.trackEvent(CATEGORY_PAGE_STORAGE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_LIMIT_SET_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_LIMIT_SET_TAG);
                break ;
            case PAGE_STORAGE_MAG_START:
                mTracker.trackEvent(CATEGORY_PAGE_STORAGE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MAG_START_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_MAG_START_TAG);
                break ;
            case PAGE_STORAGE_MAG_DELETED:
                mTracker.trackEvent(CATEGORY_PAGE_STORAGE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MAG_DELETED_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_MAG_DELETED_TAG);
                break ;
            case PAGE_IMPROVEMENT_OPT_OUT:
                mTracker.trackEvent(CATEGORY_PAGE_IMPROVEMENT_TAG, ACTION_BUTTON_TAG, OPT_LABEL_OPT_OUT_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_OPT_OUT_TAG);
                break ;
            case PAGE_IMPROVEMENT_OPT_IN:
                mTracker.trackEvent(CATEGORY_PAGE_IMPROVEMENT_TAG, ACTION_BUTTON_TAG, OPT_LABEL_OPT_IN_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_OPT_IN_TAG);
                break ;
            case PAGE_POWERED_3DZ:
                mTracker.trackEvent(CATEGORY_PAGE_POWERED_TAG, ACTION_BUTTON_TAG, OPT_LABEL_3DZ_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_3DZ_TAG);
                break ;
            case MAGAZINE_PAGE:
                // Example: label "12" is sent as "page_12" under category "magazine" and action
                // "page".
                mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_PAGE_TAG, OPT_LABEL_PAGE_TAG + label, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_PAGE_TAG + label);
                break ;
            case MAGAZINE_TITLE:
                mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_NAME_TAG, label, null);
                Log.d(TAG ,"Tracking event sent: " + label);
                break ;
            case MAGAZINE_ORIENTATION:
                mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_INFORMATION_TAG, label, null);
                Log.d(TAG ,"Tracking event sent: " + label);
                break ;
            case MAGAZINE_ZOOM_IN:
                mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_GESTURE_TAG, OPT_LABEL_ZOOM_IN_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_ZOOM_IN_TAG);
                break ;
            case MAGAZINE_ZOOM_OUT:
                mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_GESTURE_TAG, OPT_LABEL_ZOOM_OUT_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_ZOOM_OUT_TAG);
                break ;
            case MAGAZINE_BACK:
                mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_BACK_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_BACK_TAG);
                break ;
            case MAGAZINE_SEARCH:
                mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SEARCH_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_SEARCH_TAG);
                break ;
            case MAGAZINE_SEARCH_GO:
                mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SEARCH_GO_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_SEARCH_GO_TAG);
                break ;
            case MAGAZINE_OVERVIEW:
                mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_OVERVIEW_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_OVERVIEW_TAG);
                break ;
            case MAGAZINE_INDEX:
                mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_INDEX_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_INDEX_TAG);
                break ;
            case MAGAZINE_INDEX_JUMP_TO_PAGE:
                mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_INDEX_JUMP_TO_PAGE_TAG + label, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_INDEX_JUMP_TO_PAGE_TAG + label);
                break ;
            case MAGAZINE_BOOKMARK:
                mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_BOOKMARK_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_BOOKMARK_TAG);
                break ;
            case MAGAZINE_BOOKMARK_ADD:
                mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_BOOKMARK_ADD_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_BOOKMARK_ADD_TAG);
                break ;
            case MAGAZINE_JUMP_TO_PAGE:
                mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_JUMP_TO_PAGE_TAG + label, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_JUMP_TO_PAGE_TAG + label);
                break ;
            case MAGAZINE_PURCHASE:
                mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_ALERT_TAG, OPT_LABEL_PURCHASE_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_PURCHASE_TAG);
                break ;
            case MAGAZINE_PURCHASE_YES:
                mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_ALERT_TAG, OPT_LABEL_PURCHASE_YES_TAG, null);
                // A following sendECommerceTrackingData credits the purchase to IN_MAGAZINE until
                // another APPLICATION_LAUNCHED event replaces the value.
                pointOfSale = TrackingActionLaunch.IN_MAGAZINE;
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_PURCHASE_YES_TAG);
                break ;
            case MAGAZINE_PURCHASE_NO:
                mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_ALERT_TAG, OPT_LABEL_PURCHASE_NO_TAG, null);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_PURCHASE_NO_TAG);
                break ;
            case MAGAZINE_PURCHASE_SUCCESS:
                // optValue is boxed to a Long for the tracker's value argument; this is the only
                // case that sends a value.
                mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_ALERT_TAG, OPT_LABEL_PURCHASE_SUCCESS_TAG, optValue);
                Log.d(TAG ,"Tracking event sent: " + OPT_LABEL_PURCHASE_SUCCESS_TAG);
                break ;
            // Every current constant has a case above, so this is reached only by a constant added
            // without one, and such an event would be dropped without a log line. A null eventType
            // throws NullPointerException at the switch instead.
            default:
                break;
        }
    }

    /**
     * Ends a timer started by startTimeTrackingEvent and sends the elapsed time. It does nothing
     * when timerId is unknown. That includes a timer already stopped and the null id returned
     * while tracking is disabled. When cancelled is true, nothing is sent.
     */
    public void stopTimeTrackingEvent(String timerId, boolean cancelled) {
        if (!isTrackingEnabled()) {
            return;
        }

        long duration;
        TimeTrackingObject trackingObj = mTimeTrackEventHolder.get(timerId);
        if (trackingObj != null && !cancelled) {
            // Each case sends a timing in category "information" with the duration in
            // milliseconds. The timing name is "response_Time" for every type except TIME_SPENT.
            switch (trackingObj.getEventType()) {
                case APP_LAUNCH:
                    // getTrackedTime returns the current time minus the stored start, in
                    // milliseconds, or -1 when no entry exists, in which case nothing is sent.
                    duration = getTrackedTime(timerId);
                    if (duration != -1) {
                        // Sends the constant string "app_launch", which equals the stored label
                        // because startTimeTrackingEvent stores that string for APP_LAUNCH.
                        mTracker.trackTiming(CATEGORY_INFORMATION_TAG, duration, "response_Time", TrackingEventResponseTime.APP_LAUNCH.getTrackingEventResponseTime());
                        // The log reads the label from the entry, which is still in the map
                        // because removal happens only after the switch.
                        Log.d(TAG, CATEGORY_INFORMATION_TAG + ": " + duration + " " + mTimeTrackEventHolder.get(timerId).getLabel());
                    }
                    break;
                case PAGE:
                    duration = getTrackedTime(timerId);
                    if (duration != -1) {
                        // PAGE sends the stored label, which carries the caller's suffix: "page_"
                        // plus "12" was stored as "page_12".
                        mTracker.trackTiming(CATEGORY_INFORMATION_TAG, duration, "response_Time", mTimeTrackEventHolder.get(timerId).getLabel());
                        Log.d(TAG, CATEGORY_INFORMATION_TAG + ": " + duration + " " + mTimeTrackEventHolder.get(timerId).getLabel());
                    }
                    break;
                case DOWNLOAD_MAGAZINE:
                    duration = getTrackedTime(timerId);
                    if (duration != -1) {
                        // Same as PAGE with the "download_magazine_" prefix, so a start label of
                        // "42" is sent as "download_magazine_42".
                        mTracker.trackTiming(CATEGORY_INFORMATION_TAG, duration, "response_Time", mTimeTrackEventHolder.get(timerId).getLabel());
                        Log.d(TAG, CATEGORY_INFORMATION_TAG + ": " + duration + " " + mTimeTrackEventHolder.get(timerId).getLabel());
                    }
                    break;
                case PAGE_HOME_COVERFLOW:
                    duration = getTrackedTime(timerId);
                    if (duration != -1) {
                        // From here through PAGE_THUMBNAILS the label is taken from the enum
                        // constant, not from the entry; both hold the same string, since
                        // startTimeTrackingEvent stores the constant's string for these types.
                        mTracker.trackTiming(CATEGORY_INFORMATION_TAG, duration, "response_Time", TrackingEventResponseTime.PAGE_HOME_COVERFLOW.getTrackingEventResponseTime());
                        Log.d(TAG, CATEGORY_INFORMATION_TAG + ": " + duration + " " + mTimeTrackEventHolder.get(timerId).getLabel());
                    }
                    break;
                case PAGE_HOME_GRID:
                    duration = getTrackedTime(timerId);
                    if (duration != -1) {
                        mTracker.trackTiming(CATEGORY_INFORMATION_TAG, duration, "response_Time", TrackingEventResponseTime.PAGE_HOME_GRID.getTrackingEventResponseTime());
                        Log.d(TAG, CATEGORY_INFORMATION_TAG + ": " + duration + " " + mTimeTrackEventHolder.get(timerId).getLabel());
                    }
                    break;
                case PAGE_HOME_LIST:
                    duration = getTrackedTime(timerId);
                    if (duration != -1) {
                        mTracker.trackTiming(CATEGORY_INFORMATION_TAG, duration, "response_Time", TrackingEventResponseTime.PAGE_HOME_LIST.getTrackingEventResponseTime());
                        Log.d(TAG, CATEGORY_INFORMATION_TAG + ": " + duration + " " + mTimeTrackEventHolder.get(timerId).getLabel());
                    }
                    break;
                case PAGE_ARCHIVE:
                    duration = getTrackedTime(timerId);
                    if (duration != -1) {
                        mTracker.trackTiming(CATEGORY_INFORMATION_TAG, duration, "response_Time", TrackingEventResponseTime.PAGE_ARCHIVE.getTrackingEventResponseTime());
                        Log.d(TAG, CATEGORY_INFORMATION_TAG + ": " + duration + " " + mTimeTrackEventHolder.get(timerId).getLabel());
                    }
                    break;
                case BUTTON_RESTORE:
                    duration = getTrackedTime(timerId);
                    if (duration != -1) {
                        mTracker.trackTiming(CATEGORY_INFORMATION_TAG, duration, "response_Time", TrackingEventResponseTime.BUTTON_RESTORE.getTrackingEventResponseTime());
                        Log.d(TAG, CATEGORY_INFORMATION_TAG + ": " + duration + " " + mTimeTrackEventHolder.get(timerId).getLabel());
                    }
                    break;
                case BUTTON_APP_ID:
                    duration = getTrackedTime(timerId);
                    if (duration != -1) {
                        mTracker.trackTiming(CATEGORY_INFORMATION_TAG, duration, "response_Time", TrackingEventResponseTime.BUTTON_APP_ID.getTrackingEventResponseTime());
                        Log.d(TAG, CATEGORY_INFORMATION_TAG + ": " + duration + " " + mTimeTrackEventHolder.get(timerId).getLabel());
                    }
                    break;
                case BUTTON_SEARCH:
                    duration = getTrackedTime(timerId);
                    if (duration != -1) {
                        mTracker.trackTiming(CATEGORY_INFORMATION_TAG, duration, "response_Time", TrackingEventResponseTime.BUTTON_SEARCH.getTrackingEventResponseTime());
                        Log.d(TAG, CATEGORY_INFORMATION_TAG + ": " + duration + " " + mTimeTrackEventHolder.get(timerId).getLabel());
                    }
                    break;
                case BUTTON_SEARCH_TEXT:
                    duration = getTrackedTime(timerId);
                    if (duration != -1) {
                        mTracker.trackTiming(CATEGORY_INFORMATION_TAG, duration, "response_Time", TrackingEventResponseTime.BUTTON_SEARCH_TEXT.getTrackingEventResponseTime());
                        Log.d(TAG, CATEGORY_INFORMATION_TAG + ": " + duration + " " + mTimeTrackEventHolder.get(timerId).getLabel());
                    }
                    break;
                case PURCHASE_SUCCESS:
                    duration = getTrackedTime(timerId);
                    if (duration != -1) {
                        mTracker.trackTiming(CATEGORY_INFORMATION_TAG, duration, "response_Time", TrackingEventResponseTime.PURCHASE_SUCCESS.getTrackingEventResponseTime());
                        Log.d(TAG, CATEGORY_INFORMATION_TAG + ": " + duration + " " + mTimeTrackEventHolder.get(timerId).getLabel());
                    }
                    break;
                case PAGE_PRICES:
                    duration = getTrackedTime(timerId);
                    if (duration != -1) {
                        mTracker.trackTiming(CATEGORY_INFORMATION_TAG, duration, "response_Time", TrackingEventResponseTime.PAGE_PRICES.getTrackingEventResponseTime());
                        Log.d(TAG, CATEGORY_INFORMATION_TAG + ": " + duration + " " + mTimeTrackEventHolder.get(timerId).getLabel());
                    }
                    break;
                case PAGE_INDEX:
                    duration = getTrackedTime(timerId);
                    if (duration != -1) {
                        mTracker.trackTiming(CATEGORY_INFORMATION_TAG, duration, "response_Time", TrackingEventResponseTime.PAGE_INDEX.getTrackingEventResponseTime());
                        Log.d(TAG, CATEGORY_INFORMATION_TAG + ": " + duration + " " + mTimeTrackEventHolder.get(timerId).getLabel());
                    }
                    break;
                case PAGE_THUMBNAILS:
                    duration = getTrackedTime(timerId);
                    if (duration != -1) {
                        mTracker.trackTiming(CATEGORY_INFORMATION_TAG, duration, "response_Time", TrackingEventResponseTime.PAGE_THUMBNAILS.getTrackingEventResponseTime());
                        Log.d(TAG, CATEGORY_INFORMATION_TAG + ": " + duration + " " + mTimeTrackEventHolder.get(timerId).getLabel());
                    }
                    break;
                case TIME_SPENT:
                    duration = getTrackedTime(timerId);
                    if (duration != -1) {
                        // TIME_SPENT is the only type sent under the timing name "time_spent", and
                        // its label is exactly the one the caller passed to
                        // startTimeTrackingEvent.
                        mTracker.trackTiming(CATEGORY_INFORMATION_TAG, duration, "time_spent", mTimeTrackEventHolder.get(timerId).getLabel());
                        Log.d(TAG, CATEGORY_INFORMATION_TAG + ": " + duration + " " + mTimeTrackEventHolder.get(timerId).getLabel());
                    }
                    break;
                // Every constant has a case; one added without a case would send nothing, though
                // its entry would still be removed below.
                default:
                    break;
            }
            // Removing the entry makes a second stop with the same id do nothing, because the
            // lookup above then returns null.
            mTimeTrackEventHolder.remove(timerId);
        }
    }

    /**
     * Starts a timer for eventType and returns its id, which the caller keeps and passes to
     * stopTimeTrackingEvent; with tracking off it returns null and stores nothing. label is used
     * by PAGE and DOWNLOAD_MAGAZINE as a suffix to the constant's prefix and by TIME_SPENT as the
     * whole label; the other types ignore it. The start is the wall-clock time of this call in
     * milliseconds. Unlike trackEvent, this method takes no lock on the instance.
     */
    public String startTimeTrackingEvent(TrackingEventResponseTime eventType, String label) {
        if (!isTrackingEnabled()) {
            return null;
        }

        // A fresh random id per call, so starting the same type twice yields two independent
        // timers that are stopped separately.
        String timerId = getUniqueID();

        switch (eventType) {
            case APP_LAUNCH:
                mTimeTrackEventHolder.put(timerId, new TimeTrackingObject(TrackingEventResponseTime.APP_LAUNCH.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
                break;
            case PAGE:
                // Example: label "12" is stored as "page_12"; a null label would be stored as
                // "page_null" through string concatenation.
                mTimeTrackEventHolder.put(timerId, new TimeTrackingObject(TrackingEventResponseTime.PAGE.getTrackingEventResponseTime() + label, System.currentTimeMillis(), eventType));
                break;
            case DOWNLOAD_MAGAZINE:
                mTimeTrackEventHolder.put(timerId, new TimeTrackingObject(TrackingEventResponseTime.DOWNLOAD_MAGAZINE.getTrackingEventResponseTime() + label, System.currentTimeMillis(), eventType));
                break;
            case PAGE_HOME_COVERFLOW:
                mTimeTrackEventHolder.put(timerId, new TimeTrackingObject(TrackingEventResponseTime.PAGE_HOME_COVERFLOW.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
                break;
            case PAGE_HOME_GRID:
                mTimeTrackEventHolder.put(timerId, new TimeTrackingObject(TrackingEventResponseTime.PAGE_HOME_GRID.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
                break;
            case PAGE_HOME_LIST:
                mTimeTrackEventHolder.put(timerId, new TimeTrackingObject(TrackingEventResponseTime.PAGE_HOME_LIST.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
                break;
            case PAGE_ARCHIVE:
                mTimeTrackEventHolder.put(timerId, new TimeTrackingObject(TrackingEventResponseTime.PAGE_ARCHIVE.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
                break;
            case BUTTON_RESTORE:
                mTimeTrackEventHolder.put(timerId, new TimeTrackingObject(TrackingEventResponseTime.BUTTON_RESTORE.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
                break;
            case BUTTON_APP_ID:
                mTimeTrackEventHolder.put(timerId, new TimeTrackingObject(TrackingEventResponseTime.BUTTON_APP_ID.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
                break;
            case BUTTON_SEARCH:
                mTimeTrackEventHolder.put(timerId, new TimeTrackingObject(TrackingEventResponseTime.BUTTON_SEARCH.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
                break;
            case BUTTON_SEARCH_TEXT:
                mTimeTrackEventHolder.put(timerId, new TimeTrackingObject(TrackingEventResponseTime.BUTTON_SEARCH_TEXT.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
                break;
            case PURCHASE_SUCCESS:
                mTimeTrackEventHolder.put(timerId, new TimeTrackingObject(TrackingEventResponseTime.PURCHASE_SUCCESS.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
                break;
            case PAGE_PRICES:
                mTimeTrackEventHolder.put(timerId, new TimeTrackingObject(TrackingEventResponseTime.PAGE_PRICES.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
                break;
            case PAGE_INDEX:
                mTimeTrackEventHolder.put(timerId, new TimeTrackingObject(TrackingEventResponseTime.PAGE_INDEX.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
                break;
            case PAGE_THUMBNAILS:
                mTimeTrackEventHolder.put(timerId, new TimeTrackingObject(TrackingEventResponseTime.PAGE_THUMBNAILS.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
                break;
            case TIME_SPENT:
                // The caller's label is stored unchanged, with no prefix added.
                mTimeTrackEventHolder.put(timerId, new TimeTrackingObject(label, System.currentTimeMillis(), eventType));
                break;
            // Every constant has a case; one added without a case would still receive an id here
            // but no entry behind it, so the later stop would find nothing and send nothing.
            default:
                break;
        }
        return timerId;
    }

    /**
     * Random UUID in its 36-character text form, used as the timer key; collisions between ids are
     * not expected in practice.
     */
    public static String getUniqueID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Turns a displayed price into a whole number, rounding to the nearest unit. Commas become
     * dots, then every character other than a digit or a dot is removed, so "EUR 2,99" becomes
     * "2.99" and returns 3. A string with no number left, such as "free", which becomes empty,
     * returns 0, as does "1.234,56", which becomes "1.234.56" and fails to parse. A null argument
     * throws NullPointerException.
     */
    public static long priceStringToLong(String priceWithCurrencySymbol) {
        double doubleValuePrice = 0;

        // The comma-to-dot step runs first so that a decimal comma survives the filter, which
        // keeps only digits and dots.
        String priceWithoutCurrencySymbol = priceWithCurrencySymbol.replaceAll(",", ".").replaceAll("[^0-9.]*", "");

        // A parse failure is caught and leaves the value at its initial 0.
        try {
          doubleValuePrice = Double.parseDouble(priceWithoutCurrencySymbol);
        } catch (NumberFormatException e)
        {
        }
        // Math.round on a double returns a long, rounding halves up: 2.5 gives 3 and 2.49 gives 2.
        return Math.round(doubleValuePrice);
    }

    /**
     * Returns the milliseconds elapsed since the timer's stored start, or -1 when timerId has no
     * entry; the entry itself is left in the map.
     */
    private long getTrackedTime(String timerId) {
        long duration = -1;
        TimeTrackingObject trackingObj = mTimeTrackEventHolder.get(timerId);
        if (trackingObj != null) {
            duration = System.currentTimeMillis() - trackingObj.getTimestamp();
        }
        return duration;
    }

    /**
     * One running timer: the label sent later, the wall-clock start time in milliseconds, and the
     * type that selects the case in stopTimeTrackingEvent. The fields are set only by the
     * constructor.
     */
    private class TimeTrackingObject {
        long mTimestamp;
        String mLabel;

        TrackingEventResponseTime mEventType;

        TimeTrackingObject(String label, long timestamp, TrackingEventResponseTime eventType){
            mLabel = label;
            mTimestamp = timestamp;
            mEventType = eventType;
        }

        public String getLabel() { return mLabel; }
        public TrackingEventResponseTime getEventType() { return mEventType; }
        public long getTimestamp() { return mTimestamp; }
    }

    /**
     * Sends one transaction carrying a single item. It does not check TRACKING_ENABLED, so it
     * sends even when event tracking is switched off, but nothing when the user opted out of
     * analytics. It reads pointOfSale, which only trackEvent
     * sets, on APPLICATION_LAUNCHED or MAGAZINE_PURCHASE_YES. priceInCurrencyPair is expected as
     * "<amount> <currency>", for example "2,99 EUR".
     */
    public void sendECommerceTrackingData(String transactionID, String magazineID, String magazineName, String priceInCurrencyPair) {
        if (AppConfig.getInstance().isGoogleAnalyticsOptOut()) {
            return;
        }
        // Collects the affiliation text: the point of sale, the currency and a fixed issue type.
        StringBuilder builder = new StringBuilder();

        builder.append("Point of Sale: ");
        // Precondition: pointOfSale must be set. A switch on a null enum throws
        // NullPointerException, so a purchase sent before any APPLICATION_LAUNCHED or
        // MAGAZINE_PURCHASE_YES event fails here.
        switch (pointOfSale) {
            case COVERFLOW: builder.append("coverflow"); break;
            case LIST: builder.append("list"); break;
            case IN_MAGAZINE: builder.append("In Magazine"); break;
        }

        // Both helpers split at the first space. The price parser throws NumberFormatException,
        // which is not caught here, when the amount part is not a number, as with "2,99EUR", which
        // has no space.
        String currencyString = getCurrencyFromPrice(priceInCurrencyPair);
        float productPrice = getProductPriceFromPriceString(priceInCurrencyPair);

        // The parts are appended without separators, so the affiliation reads, for example, "Point
        // of Sale: listCurrency: EURSingle Issue". Locale.US keeps the formatting independent of
        // the device locale.
        builder.append(String.format(Locale.US, "Currency: %s", currencyString));
        builder.append("Single Issue");

        // Converts to micros: 2.99f times 1000000 gives 2990000; the cast to long truncates any
        // fraction toward zero.
        long productPriceInMicros = (long)(1000000 * productPrice);

        // The transaction total and the single item's price are the same amount, since one issue
        // is sold; tax and shipping are zero.
        Transaction trans = new Transaction.Builder(transactionID, productPriceInMicros)
                .setAffiliation(builder.toString())
                .setTotalTaxInMicros(0)
                .setShippingCostInMicros(0)
                .build();
        // The item has quantity 1 at the full price and a fixed product category; its SKU and name
        // are the magazine id and name.
        trans.addItem(new Item.Builder(magazineID, magazineName, productPriceInMicros, 1).setProductCategory("Media and Magazines").build());

        mTracker.trackTransaction(trans);
    }

    /**
     * Returns everything after the first space, so "2,99 EUR" gives "EUR" and "2,99 US D" gives
     * "US D"; with no space it falls back to "EUR".
     */
    private String getCurrencyFromPrice(String priceInCurrencyPair) {
        int position = priceInCurrencyPair.indexOf(" ");
        if (position == -1) {
            return "EUR";
        } else {
            return priceInCurrencyPair.substring(position + 1);
        }
    }

    /**
     * Parses the part before the first space as the amount after turning each comma into a dot, so
     * "2,99 EUR" gives 2.99f; with no space the whole string is parsed, so "2,99" also gives
     * 2.99f. "1.234,56 EUR" becomes "1.234.56" and throws NumberFormatException.
     */
    private float getProductPriceFromPriceString(String priceInCurrencyPair) {
        float price;
        int position = priceInCurrencyPair.indexOf(" ");

        if (position == -1) {
            price = Float.parseFloat(priceInCurrencyPair.replace(",", "."));
        } else {
            price = Float.parseFloat(priceInCurrencyPair.substring(0, position).replace(",", "."));
        }

        return price;
    }
}
