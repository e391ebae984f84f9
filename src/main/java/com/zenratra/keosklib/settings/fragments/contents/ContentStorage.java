/*
 * Lists the magazine folders under the app root and sums their sizes recursively for a
 * count-and-megabytes line. On clear, it deletes those folders and the stored download records,
 * tracks an event, then refreshes the line. Both paths go through getMagazineFolders, which turns
 * an unreadable root into an empty list.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Paths;

import java.io.File;
import java.io.FileFilter;

/**
 * Shows how many magazines are downloaded and the space they take, and deletes them all.
 */
public class ContentStorage extends ContentFragment
{
    /**
     * The folders of the downloaded magazines in the app's folder (see Paths.PathType.MAGAZINE).
     */
    private static final FileFilter MAGAZINE_FOLDERS = new FileFilter()
    {
        @Override
        public boolean accept(File file)
        {
            // Only directories whose name begins with magazine_ are counted or deleted; any other
            // files in the app root are left alone.
            return file.isDirectory() && file.getName().startsWith("magazine_");
        }
    };

    /**
     * Set in onCreateView before either call to showDownloadedContent, which writes to it.
     */
    private TextView mContentTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.settings_section_storage, null);
        mContentTextView = (TextView)view.findViewById(R.id.textView_storageContent);

        view.findViewById(R.id.button_clearStorage).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // If getMagazineFolders throws because storage is not mounted, nothing is
                    // deleted, the download records stay and no event is tracked.
                    for (File magazineFolder : getMagazineFolders())
                    {
                        Paths.deleteFilesAndFolders(magazineFolder);
                    }
                    DatabaseFacade.deleteAllDownloads(null, getActivity());
                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_STORAGE_CACHE_DELETED, null, 0);
                }
                catch (Paths.MediaNotMountedException e)
                {
                    e.printStackTrace();
                }
                // Runs after a failure as well, so the line always shows the current state, which
                // is the not-mounted text in that case.
                showDownloadedContent();
            }
        });

        showDownloadedContent();
        return view;
    }

    private File[] getMagazineFolders() throws Paths.MediaNotMountedException
    {
        File[] magazineFolders = new File(Paths.getPath(getActivity(), Paths.PathType.APP_ROOT, null)).listFiles(MAGAZINE_FOLDERS);
        // listFiles returns null when the root is missing or is not a directory; the empty array
        // keeps the loops and the count at zero.
        return magazineFolders != null ? magazineFolders : new File[0];
    }

    private void showDownloadedContent()
    {
        try
        {
            File[] magazineFolders = getMagazineFolders();
            long size = 0;
            for (File magazineFolder : magazineFolders)
            {
                size += sizeOf(magazineFolder);
            }
            // Whole megabytes by integer division: 5,500,000 bytes divided by 1,048,576 gives 5,
            // and anything under 1 MB shows 0.
            mContentTextView.setText(getString(R.string.storage_content, magazineFolders.length, size / (1024 * 1024)));
        }
        catch (Paths.MediaNotMountedException e)
        {
            mContentTextView.setText(R.string.storage_not_mounted);
        }
    }

    private static long sizeOf(File file)
    {
        // A plain file gives its length, and listFiles returns null for it; a folder also adds
        // each child's size recursively, so a folder holding files of 100 and 200 bytes gives its
        // own length plus 300.
        long size = file.length();
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                size += sizeOf(child);
            }
        }
        return size;
    }
}
