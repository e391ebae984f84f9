/*
 * Requests the purchasable products for one magazine, identified by the cover item's external id,
 * and parses the server's JSON into a MagazineProductsResponse. The cover item given to the
 * constructor is kept and attached to the parsed response, so the listener receives both the
 * products and the magazine they belong to. The nested classes mirror the JSON: the response holds
 * product items plus optional promo code and extsub blocks, whose getters turn the literal text
 * "null" into a real null for some fields. createGoogleStaticTestProducts builds the same response
 * shape locally from Google Play's reserved static test product ids.
 */
package com.zenratra.keosklib.serverapi.payment;

import android.content.Context;

import com.google.gson.Gson;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

import java.util.ArrayList;
import java.util.Locale;

public class MagazineProductsApiCall extends AbstractGenericAPICall<MagazineProductsApiCall.MagazineProductsResponse> {

    /**
     * Set onto each response this class produces, both in onResponseReceived and in
     * createGoogleStaticTestProducts.
     */
    private final CoverItem mCoverItem;

    public MagazineProductsApiCall(final Context context, final CoverItem coverItem) {
        super(context);
        mCoverItem = coverItem;
        // coverItem must be non-null, as its external id is read right away; e.g. an external id
        // abc gives a URL ending in /clientapi/v1/magazines/abc/products.
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/magazines/" + coverItem.getMagazineExternalId() + "/products");
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onResponseReceived(final String response, int statusCode) {
        // Unlike the purchases call, the body is parsed without an empty check; for a null or
        // empty body Gson returns null, and that null is still passed on to the listener.
        final Gson gson = new Gson();
        MagazineProductsResponse magazineProductsResponse = gson.fromJson(response, MagazineProductsResponse.class);
        // The requesting cover item is attached only to a real parsed object, since a null result
        // has nowhere to hold it.
        if (magazineProductsResponse != null) {
            magazineProductsResponse.setCoverItem(mCoverItem);
        }
        if (getGenericListener() != null) {
            // This method reports -1 as the status code rather than the statusCode it received.
            getGenericListener().onCallFinished(getUrlString(), magazineProductsResponse, -1);
        }
    }

    /**
     * Builds four products, one per reserved test id (purchased, canceled, refunded,
     * item_unavailable), each with quantity 1 and type single; price and tier run 1 to 4 in list
     * order, e.g. the refunded item has price "3.0" and tier 3.
     */
    private MagazineProductsResponse createGoogleStaticTestProducts() {
        ArrayList<MagazineProductItem> products = new ArrayList<>();

        // First: Google Play static test product - purchased
        MagazineProductItem googleStaticPurchasedProduct = new MagazineProductItem();
        googleStaticPurchasedProduct.setName("android.test.purchased");
        googleStaticPurchasedProduct.setPrice("1.0");
        googleStaticPurchasedProduct.setPrice_tier(1);
        googleStaticPurchasedProduct.setProduct_id("android.test.purchased");
        googleStaticPurchasedProduct.setQuantity(1);
        googleStaticPurchasedProduct.setType("single");
        products.add(googleStaticPurchasedProduct);

        // Second: Google Play static test product - canceled
        MagazineProductItem googleStaticCancelledProduct = new MagazineProductItem();
        googleStaticCancelledProduct.setName("android.test.canceled");
        googleStaticCancelledProduct.setPrice("2.0");
        googleStaticCancelledProduct.setPrice_tier(2);
        googleStaticCancelledProduct.setProduct_id("android.test.canceled");
        googleStaticCancelledProduct.setQuantity(1);
        googleStaticCancelledProduct.setType("single");
        products.add(googleStaticCancelledProduct);

        // Third: Google Play static test product - refunded
        MagazineProductItem googleStaticRefundedProduct = new MagazineProductItem();
        googleStaticRefundedProduct.setName("android.test.refunded");
        googleStaticRefundedProduct.setPrice("3.0");
        googleStaticRefundedProduct.setPrice_tier(3);
        googleStaticRefundedProduct.setProduct_id("android.test.refunded");
        googleStaticRefundedProduct.setQuantity(1);
        googleStaticRefundedProduct.setType("single");
        products.add(googleStaticRefundedProduct);

        // Fourth: Google Play static test product - not available
        MagazineProductItem googleStaticNotAvailableProduct = new MagazineProductItem();
        googleStaticNotAvailableProduct.setName("android.test.item_unavailable");
        googleStaticNotAvailableProduct.setPrice("4.0");
        googleStaticNotAvailableProduct.setPrice_tier(4);
        googleStaticNotAvailableProduct.setProduct_id("android.test.item_unavailable");
        googleStaticNotAvailableProduct.setQuantity(1);
        googleStaticNotAvailableProduct.setType("single");
        products.add(googleStaticNotAvailableProduct);

        MagazineProductsResponse magazineProductsResponse = new MagazineProductsResponse();
        magazineProductsResponse.setProducts(products);
        magazineProductsResponse.setCoverItem(mCoverItem);
        return magazineProductsResponse;
    }

    public static class MagazineProductsResponse {
        /**
         * Field names are the JSON keys Gson reads by default; a key absent from the body leaves
         * its field null, products included.
         */
        private String abo_type;
        private String abo_param;
        private ArrayList<MagazineProductItem> products;
        /**
         * Set by this class after parsing rather than taken from the response body.
         */
        private CoverItem coverItem;
        private String error;
        private MagazineProductExtsub extsub;
        /**
         * Exposed through getPromoCode and setPromoCode while the field keeps the JSON key name
         * promotion_code.
         */
        private MagazineProductPromoCode promotion_code;

        public String getAbo_type() {
            return abo_type;
        }

        public void setAbo_type(String abo_type) {
            this.abo_type = abo_type;
        }

        public String getAbo_param() {
            return abo_param;
        }

        public void setAbo_param(String abo_param) {
            this.abo_param = abo_param;
        }

        public ArrayList<MagazineProductItem> getProducts() {
            return products;
        }

        public void setProducts(ArrayList<MagazineProductItem> products) {
            this.products = products;
        }

        public CoverItem getCoverItem() {
            return coverItem;
        }

        public void setCoverItem(CoverItem coverItem) {
            this.coverItem = coverItem;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

        public MagazineProductExtsub getExtsub() {
            return extsub;
        }

        public void setExtsub(MagazineProductExtsub extsub) {
            this.extsub = extsub;
        }

        public MagazineProductPromoCode getPromoCode() {
            return promotion_code;
        }

        public void setPromoCode(MagazineProductPromoCode promotion_code) {
            this.promotion_code = promotion_code;
        }
    }

    public static class MagazineProductItem {

        /**
         * Values come from the subscription_type string through getSubscriptionType, so each
         * constant name must equal the upper-cased server value.
         */
        public enum SubscriptionType {
            SINGLE,
            VOLUME,
            TIME

        }

        public static final String TYPE_SUBSCRIPTION = "subscription";
        public static final String TYPE_AUTORENEWABALE_SUBSCRIPTION = "autorenewable-subscription";

        private String product_id;
        private String type;
        private int quantity;
        /**
         * Kept as the server's string, e.g. "1.0" in the test products, not as a number.
         */
        private String price;
        private int price_tier;
        private String name;
        private int subscription_id;
        /**
         * Raw server string, converted to SubscriptionType only when read.
         */
        private String subscription_type;


        public int getSubscriptionId() {
            return subscription_id;
        }

        /**
         * Getter and setter are camelCase while the field keeps the snake_case name, so Gson still
         * maps the subscription_id key.
         */
        public void setSubscriptionId(int subscriptionId) {
            this.subscription_id = subscriptionId;
        }

        public SubscriptionType getSubscriptionType() {
            return subscription_type != null ? SubscriptionType.valueOf(subscription_type.toUpperCase(Locale.US)) : null;
        }

        public void setSubscriptionType(String subscriptionType) {
            this.subscription_type = subscriptionType;
        }

        public String getProduct_id() {
            // Surrounding whitespace is trimmed, so " abc " comes back as "abc"; product_id must
            // be set before this is called, because trim is invoked on it directly.
            return product_id.trim();
        }

        public void setProduct_id(String product_id) {
            this.product_id = product_id;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public int getPrice_tier() {
            return price_tier;
        }

        public void setPrice_tier(int price_tier) {
            this.price_tier = price_tier;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

    }

    public static class MagazineProductPromoCode {
        private String code_name;
        private String headline;
        private String button_label;
        private String description;
        private String code_param_name;

        public String getCodeParamName() {
            // The literal text "null" is returned as a Java null, so callers need only one null
            // check; any other value, e.g. "promo", passes through unchanged.
            return "null".equals(code_param_name) ? null : code_param_name;
        }

        public void setCodeParamName(String code_param_name) {
            this.code_param_name = code_param_name;
        }

        public String getCodeName() {
            return code_name;
        }

        public void setCodeName(String code_name) {
            this.code_name = code_name;
        }

        public String getHeadline() {
            return headline;
        }

        public void setHeadline(String headline) {
            this.headline = headline;
        }

        public String getButtonLabel() {
            return button_label;
        }

        public void setButtonLabel(String button_label) {
            this.button_label = button_label;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }

    /**
     * Carries the same promo fields as MagazineProductPromoCode plus name and four web_ fields,
     * all plain strings filled by Gson under their JSON key names.
     */
    public static class MagazineProductExtsub {
        private String code_name;
        private String headline;
        private String button_label;
        private String description;
        private String code_param_name;
        private String name;
        private String button_label_text;
        private String web_button_label;
        private String web_button;
        private String web_description;
        private String web_button_url;

        public String getCodeName() {
            return code_name;
        }

        public void setCodeName(String code_name) {
            this.code_name = code_name;
        }

        public String getHeadline() {
            return headline;
        }

        public void setHeadline(String headline) {
            this.headline = headline;
        }

        public String getButtonLabel() {
            return button_label;
        }

        public void setButtonLabel(String button_label) {
            this.button_label = button_label;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getCodeParamName() {
            // Like the promo code class, the literal text "null" is mapped to a Java null.
            return "null".equals(code_param_name) ? null : code_param_name;
        }

        public void setCodeParamName(String code_param_name) {
            this.code_param_name = code_param_name;
        }

        public String getName() {
            // name gets the same "null" text mapping; the remaining getters in this class return
            // their stored values unchanged.
            return "null".equals(name) ? null : name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getButtonLabelText() {
            return button_label_text;
        }

        public void setButtonLabelText(String button_label_text) {
            this.button_label_text = button_label_text;
        }

        public String getWebButtonLabel() {
            return web_button_label;
        }

        public void setWebButtonLabel(String web_button_label) {
            this.web_button_label = web_button_label;
        }

        public String getWebButton() {
            return web_button;
        }

        public void setWebButton(String web_button) {
            this.web_button = web_button;
        }

        public String getWebDescription() {
            return web_description;
        }

        public void setWebDescription(String web_description) {
            this.web_description = web_description;
        }

        public String getWebButtonUrl() {
            return web_button_url;
        }

        public void setWebButtonUrl(String web_button_url) {
            this.web_button_url = web_button_url;
        }
    }
}
