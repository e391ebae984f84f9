package com.zenratra.keosklib.viewer.gallery;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.viewer.scrollview.ZoomScrollView;

/**
 * Fragment for showing a single gallery image
 */
public class GalleryImageFragment extends Fragment
{
  /** the 'master' container view for this fragment */
  private View mView;
  /** container layout */
  private ZoomScrollView mZoomScrollView;
  /** image container view */
  private GalleryImageLayout mGalleryImageLayout;

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
  {
    String imageFilename = null;
    String imageSubText = null;

    // Inflate the compound layout
    mView = inflater.inflate(R.layout.gallery_zoom_scrollview_container, container, false);

    // read arguments given to this fragment
    final Bundle args = getArguments();
    if (args != null)
    {
      imageFilename = args.getString(MagazineGalleryActivity.MAGAZINE_GALLERY_IMAGE_FILENAME);
      imageSubText = args.getString(MagazineGalleryActivity.MAGAZINE_GALLERY_OVERLAY_TEXT);
    }

    // mZoomScrollView is cleared in onDestroyView, so a recreated view is initialized again.
    // Without a filename the view stays empty and preload() is never run.
    if (this.mZoomScrollView == null)
    {
      // Create the content of this view
      if (imageFilename != null)
      {
        // This has to follow the inflation above, because initialize() looks up its child views in
        // mView.
        initialize(getActivity(), imageFilename, imageSubText);
        preload();
      }
    }
    return mView;
  }

  @Override
  public void onDestroyView()
  {
    // Clearing this makes the next onCreateView() initialize the newly inflated layout and not
    // skip it.
    mZoomScrollView = null;
    super.onDestroyView();
  }

  /** Method for initializing the fragment after loading the xml layout
   * @param context the current context
   * @param filename filename for the image set in this fragment
   * @param subText image subtext set in this fragment
   * */
  public void initialize(final Context context, final String filename, final String subText)
  {
    // get a handle to the zoom-scroll view
    this.mZoomScrollView  = (ZoomScrollView)mView.findViewById(R.id.gallery_zoom_scroll_view);

    // check if subtext is set
    if (subText != null && subText.trim().length() > 0)
    {
      // make the subtext view visible
      final TextView subtextView;
      subtextView = (TextView)mView.findViewById(R.id.gallery_overlay_text);
      subtextView.setText(subText);
      subtextView.setVisibility(View.VISIBLE);
    }

    // set the scrollview layout to fill the parent
    final FrameLayout.LayoutParams viewParams;
    viewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    mZoomScrollView.setLayoutParams(viewParams);

    // Set the default zoom-scroll background color
    mZoomScrollView.setBackgroundColor(Color.BLACK);

    // The context must be a MagazineGalleryActivity, or this cast throws.
    mGalleryImageLayout = new GalleryImageLayout(context,
                                                 ((MagazineGalleryActivity)context).getImageStorageDir(),
                                                 filename);
    updateScale(context.getResources().getConfiguration());
  }

  /**
   * Method for updating the initial image scale factors
   * @param config landscape or portrait configuration
   */
  private void updateScale(final Configuration config)
  {
    // set initial scale factors depending on orientation
    switch(config.orientation)
    {
      // Orientations other than portrait and landscape leave the zoom-scroll scale unchanged.
      case Configuration.ORIENTATION_PORTRAIT:
        // Set minimum scale to fit view to portrait page with small border
        mZoomScrollView.setBorder((byte)18);
        mZoomScrollView.rescale(true);
        break;
      case Configuration.ORIENTATION_LANDSCAPE:
        // Set minimum scale to fit view to landscape page with small border
        mZoomScrollView.setBorder((byte)20);
        mZoomScrollView.rescale(true);
        break;
    }
  }

  /**
   * preload method
   */
  public void preload()
  {
    // check if views are existing
    if (mGalleryImageLayout == null || mZoomScrollView == null)
    {
      // Nothing happens until initialize() has set both views.
      return;
    }

    // add the image view to the image layout
    mGalleryImageLayout.preload();

    // Add the image layout to the zoom-scroll view
    mZoomScrollView.setContentLayout(mGalleryImageLayout);
  }

  /**
   * Unload this fragment
   */
  public void unload()
  {
    // check if views are existing
    if (mGalleryImageLayout == null || mZoomScrollView == null)
    {
      // Fragments that never initialized, for example those without a filename, have nothing to
      // release.
      return;
    }

    // release all resources allocated by the image layout
    mGalleryImageLayout.unload();

    // remove the image layout from the zoomscrollview
    mZoomScrollView.setContentLayout(null);
  }

  /**
   * Update the configuration of this page
   * @param config the new configuration
   */
  public void configurationChanged(final Configuration config)
  {
    // Propagate configuration changes to sub-layouts
    mGalleryImageLayout.configurationChanged(config);
    // This requires initialize() to have run; unlike preload() and unload(), it does not check for
    // null.
    updateScale(config);
  }

  /** notify this fragment regarding a required refresh */
  public void onRefreshRequested()
  {
    // The same rule applies here: initialize() must have created the image layout.
    mGalleryImageLayout.onRefreshRequested();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }
}
