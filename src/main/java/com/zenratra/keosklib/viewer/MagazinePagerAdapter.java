/*
 * Keeps mFragments in step with the state-saving parent. Each fragment the parent creates or
 * restores is stored at its position, padding with nulls as needed, and each destroyed one is
 * cleared back to null. Subclasses supply getItem and getCount.
 */
package com.zenratra.keosklib.viewer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A pager adapter with one fragment per page that keeps only the fragments near the shown page,
 * and lists them: a page without a fragment has a null slot.
 */
public abstract class MagazinePagerAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

    public MagazinePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Pads the list so that set works: creating position 5 in an empty list adds six nulls,
        // then fills slot 5.
        while (mFragments.size() <= position) {
            mFragments.add(null);
        }
        mFragments.set(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // A position past the end has no slot to clear.
        if (position < mFragments.size()) {
            mFragments.set(position, null);
        }
        super.destroyItem(container, position, object);
    }

    /** The fragments by page, null where a page has none. */
    public ArrayList<Fragment> getFragments() {
        // Returns the live list itself, so callers see later changes, and any change they make
        // affects the adapter's bookkeeping.
        return mFragments;
    }
}
