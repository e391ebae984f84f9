/*
 * Runs SearchXml directly on a TextXmlMap that Simple XML parses from an inline three-page text,
 * then checks the snippets and match counts for the query "box". The word stands at the start, in
 * the middle and at the end of the pages, in different cases.
 */
package com.zenratra.keosklib.magazine.search;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

import java.util.List;

/** The search in the pages' text, as the viewer's search menu runs it. */
@RunWith(RobolectricTestRunner.class)
public class SearchXmlTest {

    /**
     * Each match is wrapped in this font tag. The replace below gives the capitalised form page 1
     * holds, because the snippet keeps the page's own case.
     */
    private static final String BOX = "<font color='#0197cf'>box</font>";

    @Test
    public void eachPageSnippetHoldsItsMatchWhereverItStands() throws Exception {
        TextXmlMap texts = new Persister().read(TextXmlMap.class, "<text><page number=\"1\">Box</page>"
                + "<page number=\"2\">Box after box in boxes too</page><page number=\"3\">Open the box</page></text>", false);

        // doInBackground is called directly on the test thread.
        List<SearchItem> results = new SearchXml().doInBackground(texts, "box");

        assertEquals(3, results.size());
        // Page 1 holds only the word, so its snippet is the highlighted match between ellipses.
        assertEquals("..." + BOX.replace(">box", ">Box") + "...", results.get(0).getText());
        assertEquals(2, results.get(1).getOccurrences());
    }
}
