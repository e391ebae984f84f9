/*
 * Fills the text layout with about_text, formatted with the app name and the package's
 * versionName.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenratra.keosklib.R;

/**
 * Shows the app's name and version and what it is.
 */
public class ContentAbout extends ContentFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.settings_section_text, null);

        // Stays empty if the package lookup fails, so the text is still shown.
        String versionName = "";
        try
        {
            // Looks up this app's own package with flags 0, which is all that versionName needs.
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        ((TextView)view.findViewById(R.id.settings_text)).setText(getString(R.string.about_text, getString(R.string.app_name), versionName));

        return view;
    }
}
