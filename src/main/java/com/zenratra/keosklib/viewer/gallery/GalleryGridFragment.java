/*
 * Grid fragment that needs the host gallery activity. Its adapter reads the activity's image
 * folder and file list, and the fragment registers with the activity for refresh and
 * end-of-download calls. Each refresh re-binds the cells. The end of downloads hides the spinner
 * for good, and a flag keeps it hidden when the view is rebuilt on returning from the pager.
 */
package com.zenratra.keosklib.viewer.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.viewer.gallery.interfaces.GalleryRefreshInterface;

/**
 * The grid of the gallery's images, with a spinner while images are still downloading. Each
 * downloaded image is shown as it arrives; a tap on an image opens the full-screen pager at it.
 */
public class GalleryGridFragment extends Fragment implements GalleryRefreshInterface {

    /**
     * Starts true and only ever turns false, so a view rebuilt after downloads have ended comes up
     * without the spinner.
     */
    private boolean mMustShowProgressBar = true;
    private View mProgressBar;
    private GalleryGridAdapter mAdapter;

    /** Whether a progress bar shows that images are still downloading. */
    public void setMustShowProgressBar(boolean mustShowProgressBar) {
        mMustShowProgressBar = mustShowProgressBar;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Works only inside a MagazineGalleryActivity; the cast fails otherwise.
        final MagazineGalleryActivity activity = (MagazineGalleryActivity) getActivity();
        View view = inflater.inflate(R.layout.gallery_grid, container, false);
        mProgressBar = view.findViewById(R.id.gallery_progress);
        mProgressBar.setVisibility(mMustShowProgressBar ? View.VISIBLE : View.GONE);

        mAdapter = new GalleryGridAdapter(activity, activity.getImageStorageDir(), activity.getFilenameContainerList());
        GridView grid = (GridView) view.findViewById(R.id.gallery_grid);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                // The pager opens at the tapped position, which is passed in its arguments.
                GalleryPagerFragment pager = new GalleryPagerFragment();
                Bundle args = new Bundle();
                args.putInt(MagazineGalleryActivity.POSITION_TAG, position);
                pager.setArguments(args);
                // back returns to the grid
                getFragmentManager().beginTransaction().replace(R.id.gallery_container, pager).addToBackStack(null).commit();
            }
        });
        // Registered again each time the view is created.
        activity.addRefreshListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Pending downloads are stopped and the references dropped. Refresh calls that arrive
        // while the pager is shown, or later, then find null and do nothing.
        mAdapter.stopDownloads();
        mAdapter = null;
        mProgressBar = null;
        super.onDestroyView();
    }

    @Override
    public void onRefreshRequested() {
        // the cells load the images that have arrived meanwhile
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFileDownloadFinished() {
        // Remembered for a view that does not exist yet or is rebuilt later.
        mMustShowProgressBar = false;
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
