package com.zenratra.keosklib.viewer.gallery;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.magazine.MagazineGalleryObject;
import com.zenratra.keosklib.viewer.gallery.interfaces.GalleryRefreshInterface;

import java.util.List;

/**
 * Fragment for showing the images in gallery images
 *  using pagingwidget
 */
public class GalleryPagerFragment extends Fragment implements GalleryRefreshInterface
{
  /** ViewPager for paging through the gallery images */
  private ViewPager mGalleryPager;
  /** The PageAdapter for the gallery ViewPager */
  private GalleryPagerAdapter mAdapter;


  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
  {
    final View view;
    view = inflater.inflate(R.layout.gallery_pager, container, false); // Inflate the layout containing the gallery ViewPager
    mGalleryPager = (ViewPager)view.findViewById(R.id.gallery_view_pager); // Locate the ViewPager in the inflated layout

    // Evaluate arguments for this fragment
    final Bundle args;
    args = getArguments();
    if (args != null)
    {
      // get the start position established via the arguments
      final int startPos = args.getInt(MagazineGalleryActivity.POSITION_TAG);
      // The activity must be a MagazineGalleryActivity. Without arguments no adapter is set, and
      // the refresh and configuration handlers then return early.
      initialize(startPos, ((MagazineGalleryActivity)getActivity()).getFilenameContainerList());
    }

    // register as a download completed listener
    ((MagazineGalleryActivity)getActivity()).addRefreshListener(this);
    return view;
  }

  /**
   * initiliaze the view and fragment by setting an adapter
   */
  private void initialize(final int startPos, final List<MagazineGalleryObject> contentList)
  {
    // The adapter uses this fragment's child manager, so the page fragments go and come back
    // with this fragment.
    mAdapter = new GalleryPagerAdapter(getChildFragmentManager(),     // The fragment manager is needed by the adapter to contain the List of Fragments
                                                            contentList,    // pass the filecontainer data list to the adapter
                                                            getActivity());

    mGalleryPager.setAdapter(mAdapter); // Set the adapter that will create the Fragments they will be displayed as we swipe right and left through the pager
    // Passing false jumps straight to the start page without a scroll animation.
    mGalleryPager.setCurrentItem(startPos, false); // Go to the start position (start fragment index)
  }

  @Override
  public void onConfigurationChanged( final Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    // Update the layout of the pager
    if (mGalleryPager != null)
    {
      // The adapter is notified first, then each live page fragment updates its layout and scale.
      if (mGalleryPager.getAdapter() != null)
      {
        // Notify the adapter that a change has happened
        mGalleryPager.getAdapter().notifyDataSetChanged();
        ((GalleryPagerAdapter)mGalleryPager.getAdapter()).configurationChanged(newConfig);
      }

      // Request refresh the pager layout
      mGalleryPager.requestLayout();
      mGalleryPager.invalidate();
    }
  }

  /**
   * Completed downloads are picked up through onRefreshRequested(), which reloads the pages.
   */
  @Override
  public void onFileDownloadFinished()
  {
    // ignore
  }

  @Override
  public void onRefreshRequested()
  {
    // check if pager is valid
    if (mGalleryPager == null || mGalleryPager.getAdapter() == null)
    {
      return;
    }

    // Only pages whose fragment currently exists are refreshed; missing slots are skipped below.
    final List<Fragment> fragmentList;
    fragmentList = ((GalleryPagerAdapter)mGalleryPager.getAdapter()).getFragments();
    for (Fragment fragment : fragmentList)
    {
      if (fragment != null)
      {
        ((GalleryImageFragment)fragment).onRefreshRequested();
      }
    }
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    // The view made in onCreateView() goes, while the page fragments are still in the child
    // manager, whose adapter removes them here.
    mGalleryPager.setAdapter(null);
  }
}
