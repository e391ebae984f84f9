/*
 * Implementers get one call per element and event. objectRendered is typed to MagazineElementPDF,
 * the one event tied to rendering a PDF.
 */
package com.zenratra.keosklib.magazine;

import com.zenratra.keosklib.viewer.elements.MagazineElement;
import com.zenratra.keosklib.viewer.elements.MagazineElementPDF;

/**
 * Told by the elements of a page when one has loaded its content, finished its entry animation or
 * rendered its PDF.
 */
public interface MagazineObjectEventInterface {

    void objectLoaded(MagazineElement element);

    /** element is null for a content box that has opened. */
    void objectAnimated(MagazineElement element);

    void objectRendered(MagazineElementPDF element);
}
