/*
 * Stand-in for the Amazon In-App Purchasing SDK's PurchasingManager, which no registry serves. It
 * plays the store on this device: its user and its catalogue (SKU to item type and price) come
 * from store.json in the stubs data folder (system property stubs.data, else stubs/data), and it
 * answers each request on the main thread through the registered observer. It answers unpaid: a
 * purchase fails unless a test has called setPaid for its SKU; the user owns what was bought here
 * and what a test gave with setEntitled.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager {

    /** Receipts per page of purchase updates. */
    public static final int PAGE_SIZE = 2;

    private static PurchasingObserver sObserver;
    private static JsonObject sStore;
    private static int sRequests;
    private static final Set<String> sPaid = new HashSet<>();
    /** The receipt of each SKU the user owns, in the order they were bought. */
    private static final Map<String, Receipt> sOwned = new LinkedHashMap<>();

    private PurchasingManager() {
    }

    /** Test hook: the user pays for the next purchase of sku. */
    public static synchronized void setPaid(String sku) {
        sPaid.add(sku);
    }

    /** Test hook: the user already owns sku, bought before (e.g. on another device). */
    public static synchronized void setEntitled(String sku) {
        sOwned.put(sku, new Receipt(sku, UUID.randomUUID().toString()));
    }

    /** Test hook: nothing paid, nothing owned. */
    public static synchronized void reset() {
        sPaid.clear();
        sOwned.clear();
    }

    public static synchronized void registerObserver(PurchasingObserver observer) {
        sObserver = observer;
        // Always reports sandbox mode (true), where the SDK passes whether it actually runs in
        // sandbox mode.
        answer((o, id) -> o.onSdkAvailable(true));
    }

    public static synchronized String initiateGetUserIdRequest() {
        String userId = store().get("user_id").getAsString();
        // Always SUCCESSFUL with the catalogue's user, where the SDK can also answer FAILED.
        return answer((o, id) -> o.onGetUserIdResponse(new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, userId)));
    }

    public static synchronized String initiateItemDataRequest(Set<String> skus) {
        Map<String, Item> items = new HashMap<>();
        HashSet<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            Item item = item(sku);
            if (item != null) {
                items.put(sku, item);
            } else {
                unavailable.add(sku);
            }
        }
        HashSet<String> unavailableSkus = unavailable.isEmpty() ? null : unavailable;
        return answer((o, id) -> o.onItemDataResponse(new ItemDataResponse(items, unavailableSkus)));
    }

    public static synchronized String initiatePurchaseRequest(String sku) {
        PurchaseResponse.PurchaseRequestStatus status;
        if (item(sku) == null) {
            status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
        } else if (sOwned.containsKey(sku)) {
            status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
        } else if (sPaid.remove(sku)) {
            setEntitled(sku);
            status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
        } else {
            status = PurchaseResponse.PurchaseRequestStatus.FAILED;
        }
        Receipt receipt = status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL ? sOwned.get(sku) : null;
        return answer((o, id) -> o.onPurchaseResponse(new PurchaseResponse(id, status, receipt)));
    }

    public static synchronized String initiatePurchaseUpdatesRequest(Offset offset) {
        List<Receipt> owned = new ArrayList<>(sOwned.values());
        int end = Math.min(offset.mIndex + PAGE_SIZE, owned.size());
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(
                new HashSet<>(owned.subList(Math.min(offset.mIndex, end), end)), end < owned.size(), new Offset(end));
        return answer((o, id) -> o.onPurchaseUpdatesResponse(response));
    }

    private interface Answer {
        void to(PurchasingObserver observer, String requestId);
    }

    /** Hands the answer to the observer on the main thread, as the store's broadcasts arrive; returns its request id. */
    private static String answer(Answer answer) {
        PurchasingObserver observer = sObserver;
        String requestId = String.valueOf(++sRequests);
        new Handler(Looper.getMainLooper()).post(() -> answer.to(observer, requestId));
        return requestId;
    }

    private static Item item(String sku) {
        JsonElement item = store().getAsJsonObject("items").get(sku);
        // ItemType.valueOf throws for a type this stub's enum lacks, such as CONSUMABLE, which the
        // SDK knows.
        return item == null ? null : new Item(sku, Item.ItemType.valueOf(item.getAsJsonObject().get("type").getAsString()),
                item.getAsJsonObject().get("price").getAsString());
    }

    private static JsonObject store() {
        if (sStore == null) {
            File file = new File(System.getProperty("stubs.data", "stubs/data"), "store.json");
            try {
                sStore = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException e) {
                throw new IllegalStateException("store catalogue not readable: " + file, e);
            }
        }
        return sStore;
    }
}
