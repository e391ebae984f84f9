/* Part of the stand-in for the app's kiosk server (stubs/server), which cannot be had here. */
package com.zenratra.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zenratra.stubserver.Dispatcher.Reply;
import com.zenratra.stubserver.Dispatcher.Request;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Part of the kiosk server stand-in: the app tokens (tokens.json: an expiry date, or a number of
 * days from today, per token) and the devices with their App IDs (devices.json: UUID to App ID).
 * Serves the device and App ID authentication and the attaching and detaching of App IDs.
 */
public class AuthArea {

    /** Header that carries the app token on calls that have none in their path. */
    public static final String APP_TOKEN_HEADER = "X-App-Token";

    private static final String UUID_PATTERN = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

    private final Map<String, LocalDate> mTokens = new HashMap<>();
    private final int mWarningDays;
    private final String mContractLink;
    /** The App ID attached to each device. */
    private final Map<String, String> mDevices = new HashMap<>();
    /** Every App ID the server has issued. */
    private final Set<String> mAppIds = new HashSet<>();
    private final Random mRandom = new Random();

    public AuthArea(File dataDir) throws IOException {
        JsonObject tokens = Dispatcher.readJson(new File(dataDir, "tokens.json"));
        mWarningDays = tokens.get("warning_days").getAsInt();
        mContractLink = tokens.get("contract_link").getAsString();
        for (Map.Entry<String, JsonElement> token : tokens.getAsJsonObject("tokens").entrySet()) {
            JsonPrimitive expires = token.getValue().getAsJsonPrimitive();
            mTokens.put(token.getKey(), expires.isNumber()
                    ? LocalDate.now().plusDays(expires.getAsInt()) : LocalDate.parse(expires.getAsString()));
        }
        for (Map.Entry<String, JsonElement> device : Dispatcher.readJson(new File(dataDir, "devices.json")).entrySet()) {
            mDevices.put(device.getKey(), device.getValue().getAsString());
            mAppIds.add(device.getValue().getAsString());
        }
    }

    public void register(Dispatcher dispatcher) {
        dispatcher.add("GET", "/clientapi/v1/auth/app/{appToken}/udid/{uuid}", this::authentificateUUID);
        dispatcher.add("GET", "/clientapi/v1/auth/app/{appToken}/udid/{uuid}/key/{appId}", this::authentificateAppID);
        dispatcher.add("PUT", "/clientapi/v1/auth/udid/{uuid}/key/{appID}", this::attach);
        dispatcher.add("DELETE", "/clientapi/v1/auth/udid/{uuid}/key/{appID}", this::detach);
    }

    /** The App ID attached to a device, or null. */
    public String getAppId(String uuid) {
        return mDevices.get(uuid);
    }

    /** The reply that refuses an app token (403 unknown, 410 expired), or null if it may be used. */
    public Reply refuseToken(String token) {
        LocalDate expires = token == null ? null : mTokens.get(token);
        if (expires == null) {
            return Reply.error(403, "Unknown app token");
        }
        if (expires.isBefore(LocalDate.now())) {
            Map<String, String> body = new LinkedHashMap<>();
            body.put("expire_date", expires.toString());
            body.put("expired_link", mContractLink);
            body.put("message", "The contract of this app ended on " + expires);
            return Reply.json(410, body);
        }
        return null;
    }

    private Reply authentificateUUID(Request request) {
        Reply refused = checkDevice(request);
        if (refused != null) {
            return refused;
        }
        String uuid = request.path.get("uuid");
        if (!mDevices.containsKey(uuid)) {
            mDevices.put(uuid, newAppId());
        }
        Map<String, String> body = new LinkedHashMap<>();
        body.put("key", mDevices.get(uuid));
        addWarning(body, request.path.get("appToken"));
        return Reply.json(200, body);
    }

    private Reply authentificateAppID(Request request) {
        Reply refused = checkDevice(request);
        if (refused != null) {
            return refused;
        }
        if (!request.path.get("appId").equals(mDevices.get(request.path.get("uuid")))) {
            return Reply.error(404, "App ID not attached to this device");
        }
        Map<String, String> body = new LinkedHashMap<>();
        addWarning(body, request.path.get("appToken"));
        return body.isEmpty() ? Reply.empty(204) : Reply.json(200, body);
    }

    private Reply attach(Request request) {
        Reply refused = refuseToken(request.header(APP_TOKEN_HEADER));
        if (refused != null) {
            return refused;
        }
        String uuid = request.path.get("uuid");
        if (!mDevices.containsKey(uuid)) {
            return Reply.error(404, "Unknown device");
        }
        if (!mAppIds.contains(request.path.get("appID"))) {
            return Reply.error(404, "Unknown App ID");
        }
        mDevices.put(uuid, request.path.get("appID"));
        return Reply.empty(204);
    }

    private Reply detach(Request request) {
        Reply refused = refuseToken(request.header(APP_TOKEN_HEADER));
        if (refused != null) {
            return refused;
        }
        String uuid = request.path.get("uuid");
        if (!request.path.get("appID").equals(mDevices.get(uuid))) {
            return Reply.error(404, "App ID not attached to this device");
        }
        String key = newAppId();
        mDevices.put(uuid, key);
        Map<String, String> body = new LinkedHashMap<>();
        body.put("udid", uuid);
        body.put("key", key);
        return Reply.json(200, body);
    }

    /** 400 for a malformed UUID or device detail, else the token's refusal, if any. */
    private Reply checkDevice(Request request) {
        if (!request.path.get("uuid").matches(UUID_PATTERN)) {
            return Reply.error(400, "Malformed udid");
        }
        String resolution = request.query.get("resolution");
        if (resolution == null || !resolution.matches("\\d+x\\d+")) {
            return Reply.error(400, "Malformed resolution");
        }
        for (String name : new String[] {"device_type", "language", "client_os"}) {
            if (request.query.get(name) == null || request.query.get(name).isEmpty()) {
                return Reply.error(400, "Missing " + name);
            }
        }
        return refuseToken(request.path.get("appToken"));
    }

    /** Adds the expiry warning when the token ends within the warning period. */
    private void addWarning(Map<String, String> body, String token) {
        LocalDate expires = mTokens.get(token);
        if (!expires.isAfter(LocalDate.now().plusDays(mWarningDays))) {
            body.put("warning_date", expires.toString());
            body.put("warning_link", mContractLink);
            body.put("message", "The contract of this app ends on " + expires);
        }
    }

    private String newAppId() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        String appId;
        do {
            StringBuilder id = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                id.append(chars.charAt(mRandom.nextInt(chars.length())));
            }
            appId = id.toString();
        } while (!mAppIds.add(appId));
        return appId;
    }
}
