/* Part of the stand-in for the app's kiosk server (stubs/server), which cannot be had here. */
package com.zenratra.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenratra.stubserver.Dispatcher.Reply;
import com.zenratra.stubserver.Dispatcher.Request;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the kiosk server stand-in: the magazines' products (products.json: per external magazine
 * id, its magazine id, title and products) and each App ID's purchases (purchases.json: App ID to
 * product ids). Serves a magazine's product list, the purchase verification, which records the
 * purchase for the App ID of the calling device, and the list of the magazines bought.
 */
public class PaymentArea {

    /** Header that carries the calling device's UUID. */
    public static final String DEVICE_HEADER = "X-Device-UUID";

    private final AuthArea mAuth;
    private final Map<String, JsonObject> mMagazines = new LinkedHashMap<>();
    /** The product ids bought with each App ID. */
    private final Map<String, Set<String>> mPurchases = new HashMap<>();

    public PaymentArea(File dataDir, AuthArea auth) throws IOException {
        mAuth = auth;
        for (Map.Entry<String, JsonElement> magazine : readJson(new File(dataDir, "products.json")).entrySet()) {
            mMagazines.put(magazine.getKey(), magazine.getValue().getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> purchases : readJson(new File(dataDir, "purchases.json")).entrySet()) {
            for (JsonElement productId : purchases.getValue().getAsJsonArray()) {
                purchases(purchases.getKey()).add(productId.getAsString());
            }
        }
    }

    public void register(Dispatcher dispatcher) {
        dispatcher.add("GET", "/clientapi/v1/magazines/purchased", this::purchased);
        dispatcher.add("GET", "/clientapi/v1/magazines/{externalId}/products", this::products);
        dispatcher.add("PUT", "/clientapi/v1/products/{productId}/{store}", this::verify);
    }

    private Reply purchased(Request request) {
        String appId = mAuth.getAppId(request.header(DEVICE_HEADER));
        Reply refused = refuse(request, appId);
        if (refused != null) {
            return refused;
        }
        Set<String> externalIds = new LinkedHashSet<>();
        for (String productId : purchases(appId)) {
            externalIds.add(magazineOf(productId));
        }
        List<Map<String, String>> magazines = new ArrayList<>();
        for (String externalId : externalIds) {
            Map<String, String> magazine = new LinkedHashMap<>();
            magazine.put("magazine_id", mMagazines.get(externalId).get("magazine_id").getAsString());
            magazine.put("magazine_external_id", externalId);
            magazine.put("magazine_title", mMagazines.get(externalId).get("magazine_title").getAsString());
            magazines.add(magazine);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("magazines", magazines);
        body.put("subscriptions", new ArrayList<>());
        return Reply.json(200, body);
    }

    private Reply products(Request request) {
        Reply refused = mAuth.refuseToken(request.header(AuthArea.APP_TOKEN_HEADER));
        if (refused != null) {
            return refused;
        }
        JsonObject magazine = mMagazines.get(request.path.get("externalId"));
        return magazine == null ? Reply.error(404, "Unknown magazine") : Reply.json(200, magazine);
    }

    /** Amazon sends purchase_token and user_id, Google json_data and signature: 204 records the purchase, 461 refuses it. */
    private Reply verify(Request request) {
        String appId = mAuth.getAppId(request.header(DEVICE_HEADER));
        Reply refused = refuse(request, appId);
        if (refused != null) {
            return refused;
        }
        String[] receipt;
        switch (request.path.get("store")) {
            case "amazon":
                receipt = new String[] {"purchase_token", "user_id"};
                break;
            case "google":
                receipt = new String[] {"json_data", "signature"};
                break;
            default:
                return Reply.error(404, "Unknown store");
        }
        for (String name : receipt) {
            if (request.form.get(name) == null || request.form.get(name).isEmpty()) {
                return Reply.error(461, "Missing " + name);
            }
        }
        String productId = request.path.get("productId");
        if (magazineOf(productId) == null) {
            return Reply.error(461, "Unknown product");
        }
        purchases(appId).add(productId);
        return Reply.empty(204);
    }

    /** The token's refusal, else 403 for a device the server does not know. */
    private Reply refuse(Request request, String appId) {
        Reply refused = mAuth.refuseToken(request.header(AuthArea.APP_TOKEN_HEADER));
        return refused != null || appId != null ? refused : Reply.error(403, "Unknown device");
    }

    /** The external id of the magazine that sells productId, or null. */
    private String magazineOf(String productId) {
        for (Map.Entry<String, JsonObject> magazine : mMagazines.entrySet()) {
            for (JsonElement product : magazine.getValue().getAsJsonArray("products")) {
                if (product.getAsJsonObject().get("product_id").getAsString().equals(productId)) {
                    return magazine.getKey();
                }
            }
        }
        return null;
    }

    private Set<String> purchases(String appId) {
        return mPurchases.computeIfAbsent(appId, id -> new LinkedHashSet<>());
    }

    /** The file's object; a data folder without it has no products or purchases. */
    private static JsonObject readJson(File file) throws IOException {
        return !file.exists() ? new JsonObject() : Dispatcher.readJson(file);
    }
}
