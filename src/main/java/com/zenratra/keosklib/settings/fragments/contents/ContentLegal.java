/*
 * Fills the shared single-text section layout with the legal string; it keeps no state, makes no
 * use of the callback and builds a fresh view each time the fragment's view is created.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenratra.keosklib.R;

/**
 * Shows the terms of use and the privacy notice.
 */
public class ContentLegal extends ContentFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.settings_section_text, null);
        ((TextView)view.findViewById(R.id.settings_text)).setText(R.string.legal_text);
        return view;
    }
}
