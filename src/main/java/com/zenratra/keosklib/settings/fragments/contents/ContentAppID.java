/*
 * Shows the active user's App ID split into groups, and a button that swaps in
 * ContentAppIDActivate through the host's callback, so Back returns here.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.database.DatabaseFacade;

import database.User;

/**
 * Shows the active user's App ID, and opens ContentAppIDActivate to enter another one.
 */
public class ContentAppID extends ContentFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.settings_section_app_id, null);

        User activeUser = DatabaseFacade.getActiveUser(null, getActivity());
        // Without an active user, the App ID is shown as an empty string.
        String appID = activeUser != null ? convertAppIDForUser(activeUser.getAppID()) : "";
        ((TextView)view.findViewById(R.id.textView_appID)).setText(getString(R.string.app_id_current, appID));

        view.findViewById(R.id.button_changeAppID).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Without a callback the tap does nothing.
                if (getContentFragmentCallback() != null)
                {
                    getContentFragmentCallback().onSwapContentFragment(new ContentAppIDActivate());
                }
            }
        });

        return view;
    }

    /**
     * The App ID as the user sees it: its characters in groups of four, separated by spaces, so
     * "AB12CD34EF56" gives "AB12 CD34 EF56". Spaces already in it are dropped first; null gives "".
     */
    public static String convertAppIDForUser(String appID)
    {
        if (appID == null)
        {
            return "";
        }
        String plainAppID = appID.replace(" ", "");
        StringBuilder userAppID = new StringBuilder();
        // Steps in groups of four, and Math.min keeps the last, shorter group in range. For
        // example, "ABCDEF" gives "ABCD EF".
        for (int i = 0; i < plainAppID.length(); i += 4)
        {
            // A space goes before every group except the first, so there is never a leading or
            // trailing space.
            if (i > 0)
            {
                userAppID.append(' ');
            }
            userAppID.append(plainAppID, i, Math.min(i + 4, plainAppID.length()));
        }
        return userAppID.toString();
    }
}
