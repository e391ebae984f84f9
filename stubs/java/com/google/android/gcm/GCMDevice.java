/*
 * Stand-in for the device side of Google Cloud Messaging (the Google services on a phone), which
 * cannot be had here: it answers a registration request with the REGISTRATION broadcast to the
 * app, carrying a registration id derived from the app's package and the sender ids, or the error
 * INVALID_SENDER when no sender id is given.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

final class GCMDevice {

    private GCMDevice() {}

    static void register(Context context, String... senderIds) {
        Intent reply = new Intent(GCMRegistrar.ACTION_REGISTRATION).setPackage(context.getPackageName());
        String senders = TextUtils.join(",", senderIds);
        if (senders.isEmpty()) {
            reply.putExtra(GCMRegistrar.EXTRA_ERROR, "INVALID_SENDER");
        } else {
            String key = context.getPackageName() + ":" + senders;
            // A name-based UUID, so the same package and senders always give the same id, where
            // GCM's own ids come from its servers.
            reply.putExtra(GCMRegistrar.EXTRA_REGISTRATION_ID, UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString());
        }
        context.sendBroadcast(reply);
    }
}
