/*
 * Checks OWATracking against the static committed list of SpringMobileOEWA. An event tracked while
 * disabled must never be committed, and one tracked while enabled must be committed once, with its
 * title transliterated into the event flag and the content path.
 */
package com.zenratra.keosklib.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenratra.keosklib.TestSupport;

import de.spring.mobile.oewa.SpringMobileOEWA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OWATrackingTest {

    @Test
    public void reportsEventsWithTheEncodedTitleOnlyWhenEnabled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OWATracking tracking = OWATracking.getInstance();
        // The list is static, so it is cleared to drop entries that other tests left behind.
        SpringMobileOEWA.committed.clear();

        tracking.setEnabled(false);
        tracking.trackEvent(OWATracking.OWATrackingEvent.MAGAZINE_OPENED, "Heft", context);
        tracking.setEnabled(true);
        tracking.trackEvent(OWATracking.OWATrackingEvent.MAGAZINE_DOWNLOADED, "Ärzte heute", context);
        TestSupport.waitFor(() -> !SpringMobileOEWA.committed.isEmpty());
        // The short pause gives a late second commit time to arrive, so the size check below would
        // also catch the disabled event.
        Thread.sleep(50);

        assertEquals(1, SpringMobileOEWA.committed.size());
        Map<String, Object> flags = SpringMobileOEWA.committed.get(0);
        // "Ä" becomes "Ae" and the space becomes an underscore, so "Ärzte heute" is sent as
        // "Aerzte_heute".
        assertEquals("Aerzte_heute", flags.get("magazine_downloaded"));
        // The content path wraps the same title between epstart and epend, after a fixed category
        // path.
        assertEquals("RedCont/Gesundheit/Medizin/epstart/Aerzte_heute/epend", flags.get("cp"));
        assertTrue(flags.size() == 2);
    }
}
