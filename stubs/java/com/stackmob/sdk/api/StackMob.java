/*
 * Stand-in for the StackMob SDK's StackMob client (a defunct backend service, served by no
 * registry): it sends nothing; a push registration is refused without an API key and secret,
 * else recorded in pushTokens (registration id to user name).
 */
package com.stackmob.sdk.api;

import com.stackmob.sdk.callback.StackMobCallback;
import com.stackmob.sdk.exception.StackMobException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StackMob {
    public enum OAuthVersion { One }

    public static final Map<String, String> pushTokens = new ConcurrentHashMap<String, String>();

    private final String mApiKey;
    private final String mApiSecret;

    public StackMob(OAuthVersion oauthVersion, int apiVersion, String apiKey, String apiSecret, String userObjectName) {
        // Only the key and secret are kept; oauthVersion, apiVersion and userObjectName are
        // ignored, though the SDK uses them for its requests.
        mApiKey = apiKey;
        mApiSecret = apiSecret;
    }

    public void registerForPushWithUser(String username, String registrationId, StackMobCallback callback) {
        if (mApiKey == null || mApiSecret == null) {
            callback.failure(new StackMobException("No API key and secret"));
            return;
        }
        pushTokens.put(registrationId, username);
        callback.success("{\"" + username + "\":\"" + registrationId + "\"}");
    }
}
