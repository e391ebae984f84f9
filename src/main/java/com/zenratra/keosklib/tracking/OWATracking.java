/*
 * Sends OEWA tracking events for magazines through one shared instance, but only after
 * setEnabled(true); until then trackEvent does nothing. On its first enabled call, trackEvent
 * builds the SpringMobileOEWA tracker and reuses it after that. Each call turns the magazine title
 * into an ASCII-only token, puts it in a two-entry flag map and commits the map on the thread pool
 * through CommitTask.
 */
package com.zenratra.keosklib.tracking;

import android.content.Context;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.misc.Util;

import de.spring.mobile.oewa.SpringMobileOEWA;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Tracking for OEWA. Disabled by default, enable it with setEnabled(boolean).
 *
 */
public final class OWATracking {
	private static OWATracking sInstance = null;
	private static final boolean DEBUG = false;
	private boolean mEnabled = false;
	private SpringMobileOEWA mOWATracker = null;

	private OWATracking() {}

	public static OWATracking getInstance() {
		if (sInstance == null) {
			sInstance = new OWATracking();
		}
		return sInstance;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	/**
	 * Track the given event with OEWA, using the encoded magazine title.
	 * 
	 * @param context Context may not be null if the OEWA tracker has not been set up yet, it is needed to create it.
	 * @param magazineTitle magazineTitle may not be null, will be used as an extension for the actual tracking flag.
	 */
	public void trackEvent(OWATrackingEvent event, String magazineTitle, Context context) {
		// When disabled, the call returns without reading context or magazineTitle, so nulls do no
		// harm then.
		if (mEnabled) {
			// Context is only read here, on the first enabled call; every later call reuses the
			// stored tracker.
			if (mOWATracker == null) {
				setupTracker(context);
			}
			final String ENCODED_MAGAZINE_TITLE = createEncodedMagazineTitle(magazineTitle);
			final HashMap<String, Object> TRACKED_FLAG = new HashMap<>();
			String appendix = "";
			if (event == OWATrackingEvent.MAGAZINE_DOWNLOADED) {
				appendix = "/epend";
			}
			TRACKED_FLAG.put(event.getEventKey(), ENCODED_MAGAZINE_TITLE);
			// Example: MAGAZINE_DOWNLOADED with the encoded title "Ueber_Oe" yields
			// magazine_downloaded=Ueber_Oe and
			// cp=RedCont/Gesundheit/Medizin/epstart/Ueber_Oe/epend.
			TRACKED_FLAG.put("cp", event.getEventValue() + ENCODED_MAGAZINE_TITLE + appendix);
			// The commit runs off the calling thread, so trackEvent returns before the data is
			// sent.
			new CommitTask(mOWATracker).executeOnThreadPool(TRACKED_FLAG);
		}
	}

	private String createEncodedMagazineTitle(String magazineTitle) {
		final String[] MAGAZINE_TITLE_LETTERS = magazineTitle.split("");
		final ArrayList<String> NON_ASCII = new ArrayList<>(Arrays.asList("ä", "Ä", "é", "ö", "Ö", "ü", "Ü", "ß", " "));
		final ArrayList<String> NON_ASCII_REPLACEMENT = new ArrayList<>(Arrays.asList("ae", "Ae", "e", "oe", "Oe", "ue", "Ue", "ss", "_"));
		for (int i = 0; i < MAGAZINE_TITLE_LETTERS.length; ++i) {
			// Spaces are mapped to underscores here because the pattern below would otherwise
			// delete them.
			if (NON_ASCII.contains(MAGAZINE_TITLE_LETTERS[i])) {
				MAGAZINE_TITLE_LETTERS[i] = NON_ASCII_REPLACEMENT.get(NON_ASCII.indexOf(MAGAZINE_TITLE_LETTERS[i]));
			}
		}
		final Pattern pattern = Pattern.compile("[^a-zA-Z0-9_\\-*]");
		// Arrays.toString joins the pieces as "[Ue, b, ...]", and the pattern then removes the
		// brackets, commas and separator spaces, plus any other character that is not a letter,
		// digit, underscore, hyphen or asterisk. Example: "Über Ö" becomes "Ueber_Oe".
		return pattern.matcher(Arrays.toString(MAGAZINE_TITLE_LETTERS)).replaceAll("");
	}

	private void setupTracker(Context context) {
		// A device whose reported diagonal is below 7 uses the phone site name; any other device
		// uses the tablet one.
		final boolean IS_PHONE = Util.getDeviceDiagonalSize(context) < 7;
		final String OEWA_SITE_NAME = (IS_PHONE) ? OWASiteName.PHONE.getSiteName() : OWASiteName.TABLET.getSiteName();
		mOWATracker = new SpringMobileOEWA(OEWA_SITE_NAME, context.getString(R.string.app_name), context);
		mOWATracker.setDebug(DEBUG);
	}

	private class CommitTask extends AsyncTaskThreadPool<HashMap<String, Object>, Void, Void> {
		private final SpringMobileOEWA mTracker;

		public CommitTask(SpringMobileOEWA owaTracker) {
			this.mTracker = owaTracker;
		}

		@Override
		protected Void doInBackground(HashMap<String, Object>... constantTrackingFlags) {
			// A null tracker skips the commit, and only the first map passed in is sent.
			if (mTracker != null) {
				mTracker.commit(constantTrackingFlags[0]);
			}
			return null;
		}
	}

	private enum OWASiteName {
		PHONE("a1-medp"), TABLET("a2-medp");

		OWASiteName(String siteName) {
			this.mSiteName = siteName;
		}

		private String mSiteName;

		public String getSiteName() {
			return this.mSiteName;
		}
	}

	public enum OWATrackingEvent {
		MAGAZINE_OPENED("RedCont/Gesundheit/Medizin/", "magazine_opened"), MAGAZINE_DOWNLOADED("RedCont/Gesundheit/Medizin/epstart/", "magazine_downloaded");

		private OWATrackingEvent(String eventValue, String eventKey) {
			this.mEventValue = eventValue;
			this.mEventKey = eventKey;
		}

		private String mEventValue;
		private String mEventKey;

		public String getEventValue() {
			return this.mEventValue;
		}

		public String getEventKey() {
			return this.mEventKey;
		}

	}
}
