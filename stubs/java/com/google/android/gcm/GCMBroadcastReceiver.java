/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver (com.google.android.gcm, gcm.jar),
 * which no registry serves: hands each c2dm REGISTRATION or RECEIVE broadcast on to the app's
 * intent service.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, getGCMIntentServiceClassName(context));
        // The service is started without the wake lock that the library's receiver holds until the
        // service runs.
        context.startService(intent);
    }

    /** The intent service that handles the broadcasts: by default the package's GCMIntentService. */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
