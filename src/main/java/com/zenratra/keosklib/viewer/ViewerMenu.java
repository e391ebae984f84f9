/*
 * Builds the viewer's options menu and opens what each item names: the thumbnails screen, or the
 * index, the search or the bookmarks dialog. Every choice leads to a page, either through the
 * thumbnails screen's result or through goTo, which closes the dialog and jumps the viewer there.
 * The search and bookmarks dialogs share one layout with a text field, a button and a list. The
 * field and list helpers look up its views again on each call, so they only work once the dialog
 * has been shown.
 */
package com.zenratra.keosklib.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.download.AbstractXmlDownloader;
import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.index.IndexItem;
import com.zenratra.keosklib.index.IndexListView;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.bookmarks.BookmarkListAdapter;
import com.zenratra.keosklib.magazine.search.SearchItem;
import com.zenratra.keosklib.magazine.search.SearchListAdapter;
import com.zenratra.keosklib.magazine.search.SearchXml;
import com.zenratra.keosklib.magazine.search.TextXmlMap;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.thumbnail.ThumbnailActivity;
import com.zenratra.keosklib.tracking.TrackingManager;

import database.Bookmark;

import java.io.InputStream;
import java.util.List;

import org.simpleframework.xml.core.Persister;

/**
 * The viewer's options menu: the thumbnails screen, and the index, the search in the magazine's
 * text and the bookmarks, each in a dialog. Each goes to the page chosen.
 */
class ViewerMenu {
    /**
     * The four item ids run from 1 to 4 with no gaps, because select accepts an id only when it
     * lies between THUMBNAILS and BOOKMARKS; an item added outside that range is refused.
     */
    static final int THUMBNAILS = 1;
    static final int INDEX = 2;
    static final int SEARCH = 3;
    static final int BOOKMARKS = 4;
    /** The request code of the thumbnails screen, which returns the page chosen in the extra "page". */
    static final int REQUEST_THUMBNAILS = 1;

    /**
     * The viewer is the context for the menu's dialogs, intents, toasts and database calls, and it
     * supplies the magazine and the page shown.
     */
    private final MagazineViewerActivity mViewer;

    ViewerMenu(MagazineViewerActivity viewer) {
        mViewer = viewer;
    }

    void create(Menu menu) {
        // The items are added in this order, each with its id as the item id and a string resource
        // as its title.
        menu.add(Menu.NONE, THUMBNAILS, Menu.NONE, R.string.thumbnails);
        menu.add(Menu.NONE, INDEX, Menu.NONE, R.string.index);
        menu.add(Menu.NONE, SEARCH, Menu.NONE, R.string.search);
        menu.add(Menu.NONE, BOOKMARKS, Menu.NONE, R.string.bookmarks);
    }

    /** Opens what the item names; false for another item, or before the magazine is shown. */
    boolean select(int itemId) {
        MagazineContent content = mViewer.getMagazineContent();
        // Before the magazine is shown the content is null, so every item returns false and opens
        // nothing; ids outside 1 to 4 are left for the caller to handle.
        if (content == null || itemId < THUMBNAILS || itemId > BOOKMARKS) {
            return false;
        }
        if (itemId == THUMBNAILS) {
            // The page chosen does not come back here; the platform delivers it to the viewer's
            // onActivityResult under REQUEST_THUMBNAILS.
            mViewer.startActivityForResult(new Intent(mViewer, ThumbnailActivity.class)
                    .putExtra("ownerId", content.getOwnerId())
                    .putExtra("magId", content.getMagId())
                    .putExtra("mNumPages", content.getPageList().size())
                    .putExtra("page", mViewer.getShownPageNumber())
                    .putExtra("startWith2Pages", content.getSettings().startsWith2Pages()), REQUEST_THUMBNAILS);
        } else if (itemId == INDEX) {
            showIndex(content.getMagId());
        } else if (itemId == SEARCH) {
            showSearch(content);
        } else {
            // The page shown is read now, so a bookmark added in the dialog marks the page that
            // was shown when the menu was used, even if the viewer moves on meanwhile.
            showBookmarks(content.getMagId(), mViewer.getShownPageNumber());
        }
        return true;
    }

    private void showIndex(String magId) {
        final IndexListView list = new IndexListView(mViewer);
        // show() returns a dialog that is already on screen, so the listeners below are attached
        // to a visible dialog.
        final Dialog dialog = new AlertDialog.Builder(mViewer).setTitle(R.string.index).setView(list).show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Any way of closing the dialog (a row tap, back or an outside tap) cancels the
                // downloads the index list still has running.
                list.cancelAllDownloads();
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row's view carries its IndexItem as a tag, and getFrom gives the page the
                // entry starts on.
                goTo(dialog, ((IndexItem) view.getTag()).getFrom());
            }
        });
        Util.startLoadingAnimation(mViewer);
        // A response-time tracking event is started for the page index and handed to the list with
        // the load.
        list.loadIndexList(magId, TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.PAGE_INDEX, null));
    }

    /** Shows a dialog with a text field, a button and a list; the caller sets what they do. */
    private Dialog showListDialog(int title, int button) {
        // The view is inflated with no parent; the dialog becomes its parent through setView.
        View layout = LayoutInflater.from(mViewer).inflate(R.layout.viewer_list_dialog_layout, null);
        ((Button) layout.findViewById(R.id.list_dialog_button)).setText(button);
        return new AlertDialog.Builder(mViewer).setTitle(title).setView(layout).show();
    }

    private void goTo(Dialog dialog, int page) {
        // The dialog is closed before the jump, so the page change happens with no dialog left
        // over it.
        dialog.dismiss();
        mViewer.jumpToMagazinePage(page);
    }

    private void showSearch(final MagazineContent content) {
        final Dialog dialog = showListDialog(R.string.search_in_magazine, R.string.search);
        final ListView list = list(dialog);
        dialog.findViewById(R.id.list_dialog_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The word is read when the button is tapped, so each tap searches for whatever
                // the field holds at that moment.
                final String word = field(dialog).getText().toString();
                // the page texts, kept in the cache for searching offline
                new AbstractXmlDownloader<TextXmlMap>(mViewer.getCacheDir(), -1, false) {
                    @Override
                    protected TextXmlMap deserializeFromInputStream(InputStream is) throws Exception {
                        // With strict set to false, Simple XML skips elements and attributes in
                        // text.xml that TextXmlMap does not map, instead of failing.
                        return new Persister().read(TextXmlMap.class, is, false);
                    }
                }.downloadXml(Util.getContentFilePathUrl(content.getOwnerId(), content.getMagId()) + "text.xml", new BaseDataDownloadListener<TextXmlMap>() {
                    @Override
                    public void onDownloadComplete(TextXmlMap texts, boolean fromMemoryCache) {
                        // SearchXml runs the search off the main thread; onPostExecute runs back
                        // on the main thread and replaces the list's adapter, so every new search
                        // discards the previous results.
                        new SearchXml() {
                            @Override
                            protected void onPostExecute(List<SearchItem> results) {
                                list.setAdapter(new SearchListAdapter(mViewer, results, content.getMagId()));
                            }
                        }.executeOnThreadPool(texts, word);
                    }

                    @Override
                    public void onDownloadAbort(boolean cancelled, String errorMessage) {
                        // Any abort shows the same toast, whether it was cancelled or failed, and
                        // the list keeps its earlier results.
                        Toast.makeText(mViewer, R.string.download_failed, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                goTo(dialog, ((SearchItem) view.getTag()).getPageNumber());
            }
        });
    }

    /** The bookmarks of the magazine; the text field filters them by title and titles the one the button adds for the page shown. */
    private void showBookmarks(final String magId, final int page) {
        final Dialog dialog = showListDialog(R.string.bookmarks, R.string.add_bookmark);
        dialog.findViewById(R.id.list_dialog_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is trimmed, and an empty title falls back to the bookmark_page string
                // for the page. For page 12 with an empty field the bookmark gets that default
                // title, and its image is "page_12".
                String title = field(dialog).getText().toString().trim();
                DatabaseFacade.addBookmark(null, mViewer, magId, title.isEmpty() ? mViewer.getString(R.string.bookmark_page, page) : title, "page_" + page);
                // The list is rebuilt from the database so the new bookmark appears, still
                // filtered by the field text.
                showBookmarkList(dialog, magId);
            }
        });
        list(dialog).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The page is parsed back out of the bookmark's image: "page_12" drops the five
                // characters of "page_" and leaves 12.
                goTo(dialog, Integer.parseInt(((Bookmark) view.getTag()).getImage().substring("page_".length())));
            }
        });
        // The same field serves two purposes: it titles a new bookmark and it filters the list.
        field(dialog).setHint(R.string.bookmark_title_hint);
        field(dialog).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ((BookmarkListAdapter) list(dialog).getAdapter()).filterBookmarks(s.toString());
            }
        });
        showBookmarkList(dialog, magId);
    }

    private static EditText field(Dialog dialog) {
        return (EditText) dialog.findViewById(R.id.list_dialog_field);
    }

    private static ListView list(Dialog dialog) {
        return (ListView) dialog.findViewById(R.id.list_dialog_list);
    }

    /** Shows the magazine's bookmarks whose title holds the text of the field. */
    private void showBookmarkList(Dialog dialog, String magId) {
        // Bookmarks are read from the database again on every call, so the list reflects the
        // additions made in this dialog.
        BookmarkListAdapter adapter = new BookmarkListAdapter(mViewer, DatabaseFacade.getBookmarks(null, mViewer, magId), magId);
        // The filter is applied before the adapter is attached, so the list never shows bookmarks
        // that do not match the field text.
        adapter.filterBookmarks(field(dialog).getText().toString());
        list(dialog).setAdapter(adapter);
    }
}
