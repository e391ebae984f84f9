/*
 * Declares what a page container offers its page elements: page jumps, scale reset, magazine
 * content, load managers, load progress, sale and path data, the pager position and tap
 * forwarding.
 */
package com.zenratra.keosklib.viewer;

import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.loadprogress.LoadProgressHandler;

/**
 * Must be implemented by the container of the MagazinePage(s)
 */
public interface MagazineContainerInterface {

    boolean jumpToMagazinePage(int pageNumber);

    boolean jumpToPage(int index);

    void resetScale();

    /**
     * Audio elements cast their Context to this interface and read the magazine and owner ids from
     * this content to find their audio files.
     */
    MagazineContent getMagazineContent();

    void onPageSideChanged(boolean isRight);

    LoadManager getLoadManager();

    LoadManager getDecryptPdfLoadManager();

    LoadProgressHandler getLoadProgressHandler();

    boolean getIsForSale();

    String getMagazinePath();

    String getMagazineExternalMagID();

    int getPagerCurrentItem();

    void onSingleTapUp(Object e);

}
