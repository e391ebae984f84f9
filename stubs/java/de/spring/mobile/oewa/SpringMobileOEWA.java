/*
 * Stand-in for the spring mobile OEWA (Austrian web analytics) SDK, which no registry serves.
 * It sends nothing and records each committed set of flags in committed.
 */
package de.spring.mobile.oewa;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpringMobileOEWA {
    public static final List<Map<String, Object>> committed = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    public SpringMobileOEWA(String siteName, String applicationName, Context context) {
    }

    /** Nothing is sent, so there is no debug output to switch. */
    public void setDebug(boolean debug) {
    }

    public void commit(Map<String, Object> trackingFlags) {
        committed.add(new HashMap<String, Object>(trackingFlags));
    }
}
