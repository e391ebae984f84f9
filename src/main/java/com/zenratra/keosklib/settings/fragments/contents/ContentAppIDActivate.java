/*
 * Lets the user attach a new App ID to the active user through a text field, a send key on the
 * keyboard and an add button. A TextWatcher reformats and shortens the typed text as it changes.
 * activateAppID starts a loading animation and, when online, sends the upper-cased ID without
 * spaces to the server on a thread pool. On a successful reply it stores the ID for the active
 * user, starts a purchase sync and leaves the page. A payment receiver, registered in onResume and
 * unregistered in onPause, stops the animation when that sync ends or fails.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.payment.PaymentBroadcastReceiver;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.appid.AttachAppIDApiCall;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Log;

import java.util.Locale;

public class ContentAppIDActivate extends ContentFragment
{
    private static final String LOG_TAG = ContentAppIDActivate.class.getSimpleName();
    private EditText mAppIDEditText;
    private Button mAddButton;
    /**
     * A new instance is created on each onResume, and onPause unregisters that same instance, so
     * the two calls must stay paired.
     */
    private PaymentBroadcastListener mPaymentBroadcastListener;
    /**
     * Set just before the watcher rewrites the text itself, so the callback that this rewrite
     * triggers returns at once instead of reformatting again.
     */
    private boolean mAppIDTextProgramaticallyModified = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.settings_section_app_id_activate, null);

        mAppIDEditText = (EditText)rootView.findViewById(R.id.editText_addAppID);
        mAppIDEditText.addTextChangedListener(new TextWatcher() {

            // Text length after the previous reformat; the next call compares against it to tell
            // whether the text grew.
            private int mPreviousTextLength = 0;
            private int mPreviousSelectionStart = 0;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Consumes the flag so that only the one nested callback is skipped and the next
                // user edit is handled normally.
                if (mAppIDTextProgramaticallyModified)
                {
                    mAppIDTextProgramaticallyModified = false;
                    return;
                }

                int textLength = s.length();

                int selectionStart = mAppIDEditText.getSelectionStart();
                int selectionEnd = mAppIDEditText.getSelectionEnd();

                // If cursor has no span and if we're not at the end, beginning or already at the next character position, then move it manually one character to the right.
                if ((selectionStart == selectionEnd) && (selectionStart != textLength) && (selectionStart != 1) && (mPreviousTextLength < textLength))
                {
                    // Runs only for a plain caret that is not at position 1 or at the end, and
                    // only when the length grew since the last pass. For example, 5 characters
                    // grow to 6 with the caret at 3: it moves to 4.
                    mAppIDEditText.setSelection(selectionStart + 1);
                }

                // Uses the same display formatting as the App ID page and the feedback email, so
                // the field always shows the user-facing form.
                String text = ContentAppID.convertAppIDForUser(s.toString());

                // If manual entered text is too long, shorten it for user
                if (text.length() > 14)
                {
                    // Keeps at most 14 characters of the formatted text; for example, a
                    // 17-character result keeps its first 14 and drops the last 3.
                    text = text.substring(0, 14);
                }

                // An empty result leaves the Editable untouched and the flag unset, because no
                // nested callback follows.
                if (text.length() != 0)
                {
                    mAppIDTextProgramaticallyModified = true;
                    s.replace(0, s.length(), text);
                }

                // Recorded after the replace, so the next comparison uses the formatted length
                // rather than the raw typed length.
                mPreviousTextLength = s.length();
                mPreviousSelectionStart = mAppIDEditText.getSelectionStart();
            }
        });
        mAppIDEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the keyboard's send action submits. Returning true consumes it; any other
                // action returns false and gets its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND)
                {
                    activateAppID();

                    return true;
                }

                return false;
            }
        });

        mAddButton = (Button)rootView.findViewById(R.id.button_addAppID);
        mAddButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activateAppID();
            }
        });

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Focuses the field first so the implicit soft-keyboard request has a target.
        mAppIDEditText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(mAppIDEditText, InputMethodManager.SHOW_IMPLICIT);

        // Register purchase sync receiver
        mPaymentBroadcastListener = new PaymentBroadcastListener();
        PaymentDispatcher.registerBroadcastReceiver(getActivity(), mPaymentBroadcastListener);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        PaymentDispatcher.unregisterBroadcastReceiver(getActivity(), mPaymentBroadcastListener);
    }

    private void activateAppID()
    {
        // The animation starts before any check, so every path below, early return included, must
        // stop it.
        Util.startLoadingAnimation(getActivity());

        // With no connection, nothing is tracked and no call is made.
        if (!Util.checkForInternetConnection())
        {
            Toast.makeText(getActivity(), getString(R.string.internet_off), Toast.LENGTH_SHORT).show();
            Util.stopLoadingAnimation();
            return;
        }

        // Start time tracking
        final String trackId = TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.BUTTON_APP_ID, null);

        // The server form drops the spaces the display form may contain.
        final String newAppID = convertAppIDForServer(mAppIDEditText.getText().toString());
        AttachAppIDApiCall attachAppIDApiCall = new AttachAppIDApiCall(getActivity(), Authentificator.getUUID(getActivity()), newAppID);
        // The activity the call was started from: the reply may come after this page was left.
        final FragmentActivity activity = getActivity();
        // The listener is set before executeOnThreadPool, so no reply can arrive without a
        // handler.
        attachAppIDApiCall.setListener(new AbstractGenericAPICall.GenericApiCallListener<AttachAppIDApiCall.AttachAppIDResponse>()
        {
            @Override
            public void onCallFinished(final String urlString, final AttachAppIDApiCall.AttachAppIDResponse response, int statusCode)
            {
                // A finished call can still carry a rejection; only isSuccess counts as attached.
                if (response.isSuccess())
                {
                    Log.i(LOG_TAG, "New App.ID attached: " + newAppID + "; urlString: " + urlString);

                    // Stores the ID for the active user and then makes it that user's current ID,
                    // before syncing purchases under it. The sync's end or failure reaches
                    // PaymentBroadcastListener only while this page is resumed.
                    DatabaseFacade.insertAppID(null, activity, DatabaseFacade.getActiveUserID(activity), newAppID);
                    DatabaseFacade.setAppIDForActiveUser(null, activity, newAppID);
                    PaymentDispatcher.synchronizePurchases(activity);// Sync purchases for the new app ID

                    Toast.makeText(activity, activity.getString(R.string.app_id_activate_success), Toast.LENGTH_SHORT).show();

                    Util.stopLoadingAnimation();

                    // Fire tracking event
                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_APP_ID_APP_ID_SENT, null, 0);
                    // Stop time tracking
                    TrackingManager.getInstance().stopTimeTrackingEvent(trackId, false);

                    // Go back to settings content, unless the user has already left this page
                    if (isAdded())
                    {
                        activity.getSupportFragmentManager().popBackStack();
                    }
                }
                else
                {
                    // A rejected ID gets the same invalid-ID toast as the other failure paths.
                    // Only the success path stops the timing with false; every failure path passes
                    // true.
                    Log.i(LOG_TAG, "New App.ID attach failed: appID: " + newAppID + "; message: " + response.getError() + "; urlString: " + urlString);

                    Toast.makeText(activity, activity.getString(R.string.app_id_invalid), Toast.LENGTH_SHORT).show();

                    TrackingManager.getInstance().stopTimeTrackingEvent(trackId, true);

                    Util.stopLoadingAnimation();
                }
            }

            @Override
            public void onCallAborted(final String urlString, boolean cancelled, int statusCode, String errorMessage)
            {
                Log.i(LOG_TAG, "New App.ID attach failed: appID: " + newAppID + "; message: " + errorMessage + "; cancelled: " + cancelled + "; statusCode: " + statusCode + "; urlString: " + urlString);

                // A cancelled call stays silent; any other abort is shown as an invalid ID.
                if (!cancelled)
                {
                    Toast.makeText(activity, activity.getString(R.string.app_id_invalid), Toast.LENGTH_SHORT).show();
                }

                TrackingManager.getInstance().stopTimeTrackingEvent(trackId, true);

                Util.stopLoadingAnimation();
            }

            @Override
            public void onCallNeedsToBeSentAgain(final String urlString)
            {
                // The call is not resent here; the user sees an invalid-ID toast and can submit
                // again.
                Log.i(LOG_TAG, "New App.ID attach failed: appID: " + newAppID + "; message: call needs to be sent again; urlString: " + urlString);

                Toast.makeText(activity, activity.getString(R.string.app_id_invalid), Toast.LENGTH_SHORT).show();

                TrackingManager.getInstance().stopTimeTrackingEvent(trackId, true);

                Util.stopLoadingAnimation();
            }
        });
        attachAppIDApiCall.executeOnThreadPool();
    }

    private String convertAppIDForServer(String appID)
    {
        // Locale.US keeps upper-casing independent of the device language. For example, "ab12
        // cd34" becomes "AB12CD34".
        return appID.toUpperCase(Locale.US).replace(" ", "");
    }

    /**
     * Both outcomes only stop the loading animation; it ends the same way whether the sync
     * succeeds or fails.
     */
    private class PaymentBroadcastListener extends PaymentBroadcastReceiver
    {
        @Override
        protected void onPurchaseSynchronizationFinished()
        {
            Util.stopLoadingAnimation();
        }

        @Override
        protected void onPurchaseSynchronizationFailed(String errorMessage)
        {
            Util.stopLoadingAnimation();
        }
    }
}
