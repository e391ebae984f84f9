/*
 * Gives every settings section one way to reach its host. getContentFragmentCallback checks the
 * activity at call time, so a section attached to some other activity, or one that is detached,
 * gets null and must skip the swap rather than cast.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.support.v4.app.Fragment;

/**
 * Base of the settings sections shown by SettingsActivity. A section may swap itself for another
 * (e.g. an FAQ answer) through the hosting activity's callback.
 */
public abstract class ContentFragment extends Fragment
{
    /**
     * Implemented by the activity that hosts the sections.
     */
    public interface ContentFragmentCallback
    {
        /**
         * Shows the given fragment in place of the current one; back returns to the current one.
         */
        void onSwapContentFragment(ContentFragment contentFragment);
    }

    /**
     * @return the hosting activity as callback, or null when it is none (or the fragment is detached)
     */
    protected ContentFragmentCallback getContentFragmentCallback()
    {
        return getActivity() instanceof ContentFragmentCallback ? (ContentFragmentCallback)getActivity() : null;
    }
}
