/*
 * Binds one checkbox to AppConfig's opt-out flag, inverted: checked means usage data is sent.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.util.AppConfig;

/**
 * Lets the user opt out of (or back into) the usage analytics.
 */
public class ContentAppImprovement extends ContentFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.settings_section_app_improvement, null);

        CheckBox sendUsageData = (CheckBox)view.findViewById(R.id.checkBox_appImprovement);
        // The state is read from AppConfig each time the view is created.
        sendUsageData.setChecked(!AppConfig.getInstance().isGoogleAnalyticsOptOut());
        sendUsageData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Written on every toggle, with no separate save step.
                AppConfig.getInstance().setGoogleAnalyticsOptOut(!isChecked);
            }
        });

        return view;
    }
}
