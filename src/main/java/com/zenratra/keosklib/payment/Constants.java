/*
 * Holds the names shared by the payment service and its callers: request action strings, response
 * action strings, and intent extra keys for each kind of response, plus provider and purchase-type
 * enums. Each extras enum wraps a key string equal to its constant name. Each action enum wraps a
 * dotted action string under a fixed prefix. Senders and receivers must use the wrapped strings,
 * through getExtraString or getActionString, because some action strings differ from their enum
 * names.
 */
package com.zenratra.keosklib.payment;

public class Constants {
    /**
     * Fixed request code for the purchase flow; whoever starts the purchase screen and whoever
     * checks the returned request code must use this same value.
     */
    public static final int PURCHASE_INTENT_REQUEST_CODE = 3001;
    public enum PaymentProvider {
        NONE,
        ALL_FREE,
        GOOGLE,
        AMAZON,
        SAMSUNG
    }

    public enum PurchaseType {
        SINGLE_ISSUE,
        SUBSCRIPTION
    }

    /**
     * Sentinel text whose value equals its constant name.
     */
    public static final String MAGAZINE_ID_NOT_FOUND = "MAGAZINE_ID_NOT_FOUND";

    /**
     * Extra keys for the PAYMENT_SYSTEM_USER_ID_RECEIVED response: the id itself or an error
     * message.
     */
    public enum PaymentSystemUserIDExtras {
        PAYMENT_SYSTEM_USER_ID("PAYMENT_SYSTEM_USER_ID"),
        /**
         * The same key text appears in several extras enums, so a receiver tells one response from
         * another by the intent action, not by this key.
         */
        FAILED_WITH_ERROR_MESSAGE("FAILED_WITH_ERROR_MESSAGE");

        private final String mExtra;

        PaymentSystemUserIDExtras(String extra) {
            this.mExtra = extra;
        }

        public String getExtraString() {
            return mExtra;
        }
    }

    /**
     * Extra keys for the PRODUCT_INFOS_RETRIEVED response: results, invalid products and an error
     * message.
     */
    public enum ProductInfoExtras {
        PRODUCT_INFO_RESULTS_ARRAYLIST("PRODUCT_INFO_RESULTS_ARRAYLIST"),
        INVALID_PRODUCTS_SET("INVALID_PRODUCTS_SET"),
        FAILED_WITH_ERROR_MESSAGE("FAILED_WITH_ERROR_MESSAGE");

        private final String mExtra;

        ProductInfoExtras(String extra) {
            this.mExtra = extra;
        }

        public String getExtraString() {
            return mExtra;
        }
    }

    /**
     * Extra keys for the PURCHASE_FINISHED response. Besides the product and magazine ids, the
     * cancelled and already-bought keys report outcomes other than a failure message.
     */
    public enum PurchaseFinishedExtras {
        PRODUCT_ID("PRODUCT_ID"),
        MAGAZINE_ID("MAGAZINE_ID"),
        FAILED_WITH_ERROR_MESSAGE("FAILED_WITH_ERROR_MESSAGE"),
        PURCHASE_CANCELLED("PURCHASE_CANCELLED"),
        ALREADY_BOUGHT("ALREADY_BOUGHT");

        private final String mExtra;

        PurchaseFinishedExtras(String extra) {
            this.mExtra = extra;
        }

        public String getExtraString() {
            return mExtra;
        }
    }

    /**
     * Extra keys for RESTORE_FINISHED: an error message or whether any purchases were found.
     */
    public enum RestoreFinishedExtras {
        FAILED_WITH_ERROR_MESSAGE("FAILED_WITH_ERROR_MESSAGE"),
        HAS_PURCHASES("HAS_PURCHASES");

        private final String mExtra;

        RestoreFinishedExtras(String extra) {
            this.mExtra = extra;
        }

        public String getExtraString() {
            return mExtra;
        }
    }

    /**
     * Only an error key is defined for the synchronization response.
     */
    public enum SynchronizePurchasesExtras {
        FAILED_WITH_ERROR_MESSAGE("FAILED_WITH_ERROR_MESSAGE");

        private final String mExtra;

        SynchronizePurchasesExtras(String extra) {
            this.mExtra = extra;
        }

        public String getExtraString() {
            return mExtra;
        }
    }

    /**
     * Extra keys for BILLING_SUPPORTED_FINISHED: a supported flag, going by its name, or an error
     * message.
     */
    public enum BillingSupportedExtras {
        SUPPORTED_BOOLEAN("SUPPORTED_BOOLEAN"),
        FAILED_WITH_ERROR_MESSAGE("FAILED_WITH_ERROR_MESSAGE");

        private final String mExtra;

        BillingSupportedExtras(String extra) {
            this.mExtra = extra;
        }

        public String getExtraString() {
            return mExtra;
        }
    }

    /**
     * Request actions sent to the payment service. Each string is "com.zenratra.payment.action."
     * followed by the constant name, and intent actions must match exactly.
     */
    public enum PaymentServiceActions {
        GET_PAYMENT_SYSTEM_USER_ID("com.zenratra.payment.action.GET_PAYMENT_SYSTEM_USER_ID"),
        SYNCHRONIZE_PURCHASES("com.zenratra.payment.action.SYNCHRONIZE_PURCHASES"),
        GET_PRODUCT_INFO("com.zenratra.payment.action.GET_PRODUCT_INFO"),
        START_PURCHASE("com.zenratra.payment.action.START_PURCHASE"),
        HANDLE_PURCHASE_INTENT_RESULT("com.zenratra.payment.action.HANDLE_PURCHASE_INTENT_RESULT"),
        START_RESTORE("com.zenratra.payment.action.START_RESTORE"),
        CHECK_BILLING_SUPPORTED("com.zenratra.payment.action.CHECK_BILLING_SUPPORTED");

        private final String mAction;

        PaymentServiceActions(String action) {
            this.mAction = action;
        }

        public String getActionString() {
            return mAction;
        }
    }

    /**
     * Extra keys carried by the requests. The three PURCHASE_INTENT_RESULT keys match the request
     * code, result code and data arguments of handlePurchasIntentResult.
     */
    public enum PaymentServiceExtras {
        PRODUCT_ID("PRODUCT_ID"),
        PURCHASE_TYPE("PURCHASE_TYPE"),
        MAGAZINE_ID("MAGAZINE_ID"),
        EXTERNAL_MAGAZINE_ID("EXTERNAL_MAGAZINE_ID"),
        MAGAZINE_TITLE("MAGAZINE_TITLE"),
        OWNER_ID("OWNER_ID"),
        SUBSCRIPTION_ID("SUBSCRIPTION_ID"),
        PRODUCT_INFO_QUERIES_ARRAYLIST("PRODUCT_INFO_QUERIES_ARRAYLIST"),
        PURCHASE_INTENT_RESULT_REQUEST_CODE("PURCHASE_INTENT_RESULT_REQUEST_CODE"),
        PURCHASE_INTENT_RESULT_CODE("PURCHASE_INTENT_RESULT_CODE"),
        PURCHASE_INTENT_RESULT_DATA("PURCHASE_INTENT_RESULT_DATA");

        private final String mExtra;

        PaymentServiceExtras(String extra) {
            this.mExtra = extra;
        }

        public String getExtraString() {
            return mExtra;
        }
    }

    /**
     * Response actions, all under "com.zenratra.payment.response.". Two strings differ from their
     * names: SYNCHRONIZE_PURCHASES_STARTED sends "...SYNCHRONIZATION_STARTED" and
     * PRODUCT_INFOS_RETRIEVED sends "...PRODUCT_INFO", so receivers must filter on
     * getActionString, not on name().
     */
    public enum PaymentResponseActions {
        SYNCHRONIZE_PURCHASES_STARTED("com.zenratra.payment.response.SYNCHRONIZATION_STARTED"),
        SYNCHRONIZE_PURCHASES_FINISHED("com.zenratra.payment.response.SYNCHRONIZATION_FINISHED"),
        PRODUCT_INFOS_RETRIEVED("com.zenratra.payment.response.PRODUCT_INFO"),
        PURCHASE_INTENT_RECEIVED("com.zenratra.payment.response.PURCHASE_INTENT_RECEIVED"),
        PURCHASE_FINISHED("com.zenratra.payment.response.PURCHASE_FINISHED"),
        RESTORE_STARTED("com.zenratra.payment.response.RESTORE_STARTED"),
        RESTORE_FINISHED("com.zenratra.payment.response.RESTORE_FINISHED"),
        BILLING_SUPPORTED_FINISHED("com.zenratra.payment.response.BILLING_SUPPORTED_FINISHED"),
        PAYMENT_SYSTEM_USER_ID_RECEIVED("com.zenratra.payment.response.PAYMENT_SYSTEM_USER_ID_RECEIVED");

        private final String mAction;

        PaymentResponseActions(String action) {
            this.mAction = action;
        }

        public String getActionString() {
            return mAction;
        }
    }

    /**
     * Extra keys for PURCHASE_INTENT_RECEIVED: the intent to launch and the request code that goes
     * with it.
     */
    public enum PurchaseIntentReceivedExtras {
        PURCHASE_INTENT("PURCHASE_INTENT"),
        REQUEST_CODE("REQUEST_CODE");

        private final String mExtra;

        PurchaseIntentReceivedExtras(String extra) {
            this.mExtra = extra;
        }

        public String getExtraString() {
            return mExtra;
        }
    }
}
