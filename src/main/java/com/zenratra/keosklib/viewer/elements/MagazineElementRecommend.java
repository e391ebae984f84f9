/*
 * Shows a bar of social share buttons for a page object and opens a share address when one is
 * tapped. The constructor places the element at the page object's coordinates with wrap-content
 * size and the object's background colour. Preload inflates a horizontal or vertical bar and makes
 * visible only the buttons the page object enables, each wired to a ClickListener. Load only
 * reports the element as loaded, and unload removes the bar and any pending workers. A tap builds
 * a read address from the magazine ID and encoded title, chooses a network path by the tapped
 * view's ID, opens it with a view intent and logs a statistics event with that address.
 */
package com.zenratra.keosklib.viewer.elements;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.statistics.Statistics;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.pages.MagazineObjectsContainerAbstract;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

/**
 * {@link MagazineElement} for recommend page objects.
 */
public class MagazineElementRecommend extends MagazineElement {

    /**
     * Holds the inflated share bar; a new one is inflated and added on each preload, and
     * unloadContent removes it.
     */
    private LinearLayout mRecommendContainerLayout;

    /**
     * The loop in setUpRecommendLayout walks these values in declaration order, one per button in
     * the bar.
     */
    private enum SocielNetworks {
        FACEBOOK, MYSPACE, TWITTER, DELICIOS, DIGG, LINKEDIN, STUMBLEUPON, MORE;
    }

    public MagazineElementRecommend(Context context, MagazinePageObject magazinePageObject,
                                    MagazineObjectsContainerAbstract
                                            magazineObjectsContainerParent,
                                    boolean outerElement, boolean aboveMagazine) {

        super(context, magazinePageObject, magazineObjectsContainerParent, outerElement, true,
              aboveMagazine);

        // set LayoutParams
        FrameLayout.LayoutParams aLayoutParams = new FrameLayout.LayoutParams(0, 0);
        // The float coordinates are truncated by the casts, so an x of 12.8 becomes a left margin
        // of 12.
        aLayoutParams.leftMargin = (int) mPageObject.getX();
        aLayoutParams.topMargin = (int) mPageObject.getY();
        // Width and height are reset to wrap content after the params were built with 0 by 0, so
        // the bar sizes itself to its buttons.
        aLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        aLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        aLayoutParams.gravity = Gravity.TOP;

        setLayoutParams(aLayoutParams);
        // The page object supplies the background colour with its alpha already combined.
        setBackgroundColor(mPageObject.getColorWithAlpha());
    }

    @Override
    public void onVisibilityChanged(boolean aIsVisible) {
        // nothing to do here
    }

    @Override
    protected void loadContent() {
        // There is nothing to load, so the main-thread callback exists only to tell the listener
        // the element is ready.
        LoadManager.WorkerCallable aLoadWorker = new LoadManager.WorkerCallable(LoadManager
                                                                                        .WorkerCallable.Priority.LOAD) {
            @Override
            public void doOnMainThread(Object aResult) {
                mObjectLoadedListener.objectLoaded(MagazineElementRecommend.this);
            }

            @Override
            public Object doInBackground() {
                //nothing to do here
                return null;
            }
        };

        // The handle is kept so unloadContent can remove the worker if it has not run yet.
        mLoadTask = ((MagazineContainerInterface) getContext()).getLoadManager()
                .executeLoadWorker(aLoadWorker);
    }

    @Override
    protected void preloadContent() {
        LoadManager.WorkerCallable aLoadWorker = new LoadManager.WorkerCallable(LoadManager
                                                                                        .WorkerCallable.Priority.PRELOAD) {
            @Override
            public void doOnMainThread(Object aResult) {
                // Inflating and adding the bar touches views, so it runs in the main-thread
                // callback rather than in the background step.
                setUpRecommendLayout();
            }

            @Override
            public Object doInBackground() {
                //nothing to do here
                return null;
            }
        };
        mPreloadTask = ((MagazineContainerInterface) getContext()).getLoadManager()
                .executeLoadWorker(aLoadWorker);

    }

    @Override
    protected void unloadContent() {

        // Removes pending workers and the share bar, which the next preload inflates again.
        removeView(mRecommendContainerLayout);
        if (mLoadTask != null)
            ((MagazineContainerInterface) getContext()).getLoadManager().removeLoadWorker(mLoadTask);

        if (mPreloadTask != null)
            ((MagazineContainerInterface) getContext()).getLoadManager()
                    .removeLoadWorker(mPreloadTask);
    }

    @Override
    protected void unloadOuterElementContent() {
        // not used

    }

    @Override
    protected void setAlphaPreHoneycomb(final float aAlpha) {

        // nothing to do here
    }


    private void setUpRecommendLayout() {
        // The orientation also decides later whether the More label shows the decoded text or an
        // ellipsis.
        boolean aHorizontalLayout = true;
        // Any orientation other than hor falls back to the vertical layout.
        if (mPageObject.getOrientation() == MagazinePageObject.RecommendOrientation.hor) {
            mRecommendContainerLayout = (LinearLayout) View.inflate(getContext(), R.layout
                    .recommend_object_layout_horizontal, null);
        } else {
            mRecommendContainerLayout = (LinearLayout) View.inflate(getContext(), R.layout
                    .recommend_object_layout_vertical, null);
            aHorizontalLayout = false;
        }

        // Buttons keep their inflated state unless the page object enables their network below,
        // which attaches a click listener and sets them to visible.
        addView(mRecommendContainerLayout);

        // Each case reads one enable flag from the page object and looks up its button by ID
        // inside the inflated bar.
        for (SocielNetworks aSocielNetwork : SocielNetworks.values()) {
            switch (aSocielNetwork) {
                case FACEBOOK:
                    if (mPageObject.getFacebook()) {
                        View aFaceBook = mRecommendContainerLayout.findViewById(R.id
                                                                                        .image_recommend_facebook);
                        aFaceBook.setOnClickListener(new ClickListener());
                        aFaceBook.setVisibility(VISIBLE);
                    }
                    break;
                case MYSPACE:
                    if (mPageObject.getMyspace()) {
                        View aMyspace = mRecommendContainerLayout.findViewById(R.id
                                                                                       .image_recommend_myspace);
                        aMyspace.setOnClickListener(new ClickListener());
                        aMyspace.setVisibility(VISIBLE);
                    }
                    break;
                case TWITTER:
                    if (mPageObject.getTwitter()) {
                        View aTwitter = mRecommendContainerLayout.findViewById(R.id
                                                                                       .image_recommend_twitter);
                        aTwitter.setOnClickListener(new ClickListener());
                        aTwitter.setVisibility(VISIBLE);
                    }
                    break;
                case DELICIOS:
                    if (mPageObject.getDelicious()) {
                        View aDelicious = mRecommendContainerLayout.findViewById(R.id
                                                                                         .image_recommend_delicious);
                        aDelicious.setOnClickListener(new ClickListener());
                        aDelicious.setVisibility(VISIBLE);
                    }
                    break;
                case DIGG:
                    if (mPageObject.getDigg()) {
                        View aDigg = mRecommendContainerLayout.findViewById(R.id
                                                                                    .image_recommend_digg);
                        aDigg.setOnClickListener(new ClickListener());
                        aDigg.setVisibility(VISIBLE);
                    }
                    break;
                case LINKEDIN:
                    if (mPageObject.getLinkedin()) {
                        View aLinkedin = mRecommendContainerLayout.findViewById(R.id
                                                                                        .image_recommend_linkedin);
                        aLinkedin.setOnClickListener(new ClickListener());
                        aLinkedin.setVisibility(VISIBLE);
                    }
                    break;
                case STUMBLEUPON:
                    if (mPageObject.getStumbleupon()) {
                        View aStumbleupon = mRecommendContainerLayout.findViewById(R.id
                                                                                           .image_recommend_stumbleupon);
                        aStumbleupon.setOnClickListener(new ClickListener());
                        aStumbleupon.setVisibility(VISIBLE);
                    }
                case MORE:
                    // The More label takes its text colour from the page object.
                    if (mPageObject.getMenu()) {
                        TextView aMoreTextView = (TextView) mRecommendContainerLayout.findViewById
                                (R.id.textview_recommend_more);
                        aMoreTextView.setVisibility(VISIBLE);
                        aMoreTextView.setOnClickListener(new ClickListener());
                        aMoreTextView.setTextColor(mPageObject.getTextColor());

                        if (aHorizontalLayout) {
                            try {
                                // URLDecoder turns percent escapes and plus signs into characters,
                                // so "more+sharing" shows as "MORE SHARING"; the US locale keeps
                                // upper-casing independent of the device language. UTF-8 is a
                                // charset every Java platform must support, so the catch does not
                                // run in practice.
                                aMoreTextView.setText(URLDecoder.decode(mPageObject.getMoreText(),
                                                                        "UTF-8").toUpperCase(Locale
                                                                                                     .US));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        } else
                            aMoreTextView.setText("...");
                    }
                    break;
            }

        }
    }

    // replaces reserved characters of the title for use in the read URL
    private String keoskEncode(String str) {
        // Each character of the title is compared with every entry of orig and replaced by the
        // entry at the same index in repl; unmatched characters are copied unchanged. For example
        // "Tech & Life/2" becomes "Tech_%26_Life_2". Spaces and slashes both become underscores,
        // and only the lower-case a-umlaut is listed, so other non-ASCII characters pass through.
        // A null title throws at str.length().
        String ret = "";
        String[] orig = new String[]{";", "/", "?", ":", "@", "&", "=", "+", "$", ",", "[", "]",
                "#", "!", "'", "(", ")", "*", " ", "\u00e4"};
        String[] repl = new String[]{"%3B", "_", "%3F", "%3A", "%40", "%26", "%3D", "%2B", "%24",
                "%2C", "%5B", "%5D", "%23", "%21", "%27", "%28", "%29", "%2A", "_", "%C3%A4"};

        for (int i = 0; i < str.length(); i++) {
            String encodedChar = str.charAt(i) + "";

            // The loop continues after a match, but a replacement is never a single character, so
            // it cannot match a later entry and each character is replaced at most once.
            for (int j = 0; j < orig.length; j++) {
                if (encodedChar.equals(orig[j])) {
                    encodedChar = repl[j];
                }
            }

            ret = ret.concat(encodedChar);
        }

        return ret;
    }

    /**
     * Each enabled button gets its own instance; the action depends only on the clicked view's ID.
     */
    private class ClickListener implements OnClickListener {

        /**
         * Base address of the share service; network-specific paths and the query are appended to
         * it.
         */
        private final String mBaseAddThisURL = "https://api.addthis.com/oexchange/0.8";

        @Override
        public void onClick(View v) {
            // The hosting context must implement MagazineContainerInterface, otherwise this cast
            // throws.
            final MagazineContainerInterface magazineContainer =
                    (MagazineContainerInterface) getContext();
            final String externalMagId = magazineContainer.getMagazineExternalMagID();
            final String magTitle = magazineContainer.getMagazineContent().getSettings().getTitle();

            // The read address combines the external magazine ID with the title passed through
            // keoskEncode.
            String likeURL = "https://www.magazines.example/read/" + externalMagId
                    + "/epaper-" + keoskEncode(magTitle);

            String username = "YOUR_ADDTHIS_USERNAME";

            // Query part shared by every target. The network-specific path is put in front of it
            // below. The address's title part is encoded above; the title is encoded here.
            String query = String.format(Locale.US,
                                        "/offer?url=%s&title=%s&username=%s",
                                        likeURL, Uri.encode(magTitle), username);

            String url = "";
            // Each network button adds "/forward/" plus its network name before the query, so
            // Twitter gives the base followed by "/forward/twitter/offer?url=...". The More label
            // uses the base with the query alone, and any other view gets only the query.
            if (v.getId() == R.id.image_recommend_facebook) {
                url = mBaseAddThisURL + "/forward/facebook" + query;
            } else if (v.getId() == R.id.image_recommend_myspace) {
                url = mBaseAddThisURL + "/forward/myspace" + query;
            } else if (v.getId() == R.id.image_recommend_twitter) {
                url = mBaseAddThisURL + "/forward/twitter" + query;
            } else if (v.getId() == R.id.image_recommend_delicious) {
                url = mBaseAddThisURL + "/forward/delicious" + query;
            } else if (v.getId() == R.id.image_recommend_digg) {
                url = mBaseAddThisURL + "/forward/digg" + query;
            } else if (v.getId() == R.id.image_recommend_linkedin) {
                url = mBaseAddThisURL + "/forward/linkedin" + query;
            } else if (v.getId() == R.id.image_recommend_stumbleupon) {
                url = mBaseAddThisURL + "/forward/stumbleupon" + query;
            } else if (v.getId() == R.id.textview_recommend_more) {
                url = mBaseAddThisURL + query;
            } else {
                url = query;
            }

            // A view intent with the built address hands it to whatever app handles such links,
            // normally a browser.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            getContext().startActivity(intent);

            // log statistic
            final MagazineContent magazineContent = magazineContainer.getMagazineContent();
            // The statistics event records the magazine ID, the owner ID as a string, the for-sale
            // flag and the exact address opened.
            final boolean forSale = magazineContainer.getIsForSale();
            Statistics.getInstance().magazineLinkOpenedEvent(getContext(), magazineContent.getMagId
                             (), String.valueOf(magazineContent.getOwnerId()), forSale, url);

        }
    }
}
