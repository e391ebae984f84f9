package com.zenratra.keosklib.viewer.gallery;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.zenratra.keosklib.magazine.MagazineGalleryObject;
import com.zenratra.keosklib.viewer.MagazinePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Data adapter for gallery page view
 */
public class GalleryPagerAdapter extends MagazinePagerAdapter
{
  /** the fragment list objects */
  private final List<MagazineGalleryObject> mContent;
  /** the context of the app */
  private final Context mContext;


  /**
   * Default ctor
   * @param fragmentManager the app's fragment manager instance
   * @param contentList the list of content items to be shown
   * @param context the app's Context instance
   */
  public GalleryPagerAdapter(final FragmentManager fragmentManager, final List<MagazineGalleryObject> contentList, final Context context)
  {
    super(fragmentManager);
    mContent = contentList;
    mContext = context;
  }


  /**
   * Return a Fragment instance of an item at provided position in dataset collection. The app creates
   *  the fragments while paging using setCurrentItem()
   * @param position Position of the Fragment within page
   * @return Fragment for given position in page
   */
  @Override
  public Fragment getItem(final int position)
  {
    final GalleryImageFragment fragment;

    // Each call builds a new fragment. Its data travels only in the arguments bundle, which the
    // FragmentManager keeps when it recreates the fragment.
    fragment = new GalleryImageFragment();

    // Set the zoom-scroll view arguments for this fragment instance
    final Bundle arguments = new Bundle();
    // These keys must match the ones GalleryImageFragment.onCreateView() reads.
    arguments.putString(MagazineGalleryActivity.MAGAZINE_GALLERY_IMAGE_FILENAME, mContent.get(position).getFileName());
    arguments.putString(MagazineGalleryActivity.MAGAZINE_GALLERY_OVERLAY_TEXT, mContent.get(position).getSubText());
    fragment.setArguments(arguments);

    return fragment;
  }

  /** Get number of fragments to hold in the adapter */
  @Override
  public int getCount()
  {
    return mContent.size();
  }

  /**
   * Remove a Fragment at provided position after scrolling away
   * @param container ViewPager in which the Fragment page is located
   * @param position Position of Fragment within page
   * @param object Fragment object that should be destroyed
   */
  @Override
  public void destroyItem(final ViewGroup container, final int position, final Object object)
  {
    ((GalleryImageFragment)object).unload();
    // The fragment releases its image first; the object passed in must be a GalleryImageFragment.
    super.destroyItem(container, position, object);
  }

  /**
   * configuration changed notification
   */
  public void configurationChanged(final Configuration config)
  {
    // propagate configuration changes
    final ArrayList<Fragment> fragmentList;
    // Slots in this list can be null, for example pages that were never created or were destroyed,
    // hence the check below.
    fragmentList  = getFragments();

    for (Fragment fragment : fragmentList)
    {
      if (fragment != null)
      {
        ((GalleryImageFragment)fragment).configurationChanged(config);
      }
    }
  }
}
