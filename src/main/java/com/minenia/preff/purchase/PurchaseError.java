/*
 * Exception for purchase failures that carries an int code and a readable message. The code is
 * either a Play Billing response code or one of the PurchaseErrorCode values. getPurchaseError
 * builds an instance whose message is looked up from that code, and PaymentClient passes such
 * errors to restore listeners.
 */
package com.minenia.preff.purchase;

import com.android.billingclient.api.BillingClient;

public class PurchaseError extends Exception {

    /**
     * Stays PURCHASE_ERROR when the error is built from only a message or a cause.
     */
    private int errorCode = PurchaseErrorCode.PURCHASE_ERROR;
    /**
     * Kept apart from the superclass message so getMessage can tell whether one was given; null
     * for the cause-only constructor.
     */
    private String message = null;

    public PurchaseError(int errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
        this.message = msg;
    }

    public PurchaseError(String message){
        super(message);
        this.message = message;
    }

    public PurchaseError(Throwable cause){
        super(cause);
    }

    public int getErrorCode(){
        return errorCode;
    }

    @Override
    public String getMessage(){
        if (message != null) {
            return message;
        }

        if (getCause() != null) {
            return getCause().getMessage();
        }

        return "Purchase error,try it later";
    }

    /**
     * For example, BillingClient.BillingResponseCode.USER_CANCELED yields that code with the text
     * "User pressed back or canceled a dialog".
     */
    public static PurchaseError getPurchaseError (int errorCode) {
        return new PurchaseError(errorCode, getErrorMessage(errorCode));
    }

    @Override
    public String toString() {
        // Prints the stored field, so an error built from a cause shows message null even though
        // getMessage returns text.
        return "PurchaseError errorCode : " + errorCode + " ,message : " + message;
    }

    private static String getErrorMessage(int errorCode) {
        String errorMessage;
        // Library response codes and the PurchaseErrorCode values share one switch. Duplicate case
        // labels would not compile, so the two sets never overlap.
        switch (errorCode) {
            case BillingClient.BillingResponseCode.USER_CANCELED:
                errorMessage = "User pressed back or canceled a dialog";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                errorMessage = "Network connection is down";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                errorMessage = "Requested product is not available for purchase";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                errorMessage = "Requested feature is not supported by Play Store on the current device";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                errorMessage = "Invalid arguments provided to the API";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                errorMessage = "Fatal error during the API action";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                errorMessage = "Failure to purchase since item is already owned";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                errorMessage = "Failure to consume since item is not owned";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                errorMessage = "Play Store service is not connected now - potentially transient state";
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                errorMessage = "The request has reached the maximum timeout before Google Play responds";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                errorMessage = "Billing API version is not supported for the type requested";
                break;
            case PurchaseErrorCode.NETWORK_NOT_AVAILABLE:
                errorMessage = "Network is not available";
                break;
            case PurchaseErrorCode.GOOGLE_PLAY_SERVICE_NOT_AVAILABLE:
                errorMessage = "Google Play Service is not available";
                break;
            case PurchaseErrorCode.GOOGLE_PLAY_ACCOUNT_NOT_SIGN_IN:
                errorMessage = "Google Play account not sign in";
                break;
            case PurchaseErrorCode.QUERY_SKU_DETAILS_FAILED:
                errorMessage = "Query Product details failed";
                break;
            case PurchaseErrorCode.PURCHASE_REPEATED:
                errorMessage = "Purchased repeated";
                break;
            case PurchaseErrorCode.PURCHASE_SKU_NOT_EXIST:
                errorMessage = "Purchase product is not exist";
                break;
            case PurchaseErrorCode.PURCHASE_STATE_UNSPECIFIED:
                errorMessage = "Purchase with unknown state";
                break;
            case PurchaseErrorCode.PURCHASE_RECORD_LIST_EMPTY:
                errorMessage = "No Purchase Record";
                break;
            case PurchaseErrorCode.PURCHASE_STATE_PENDING:
                errorMessage = "Purchase is waiting for payment completion";
                break;

            case PurchaseErrorCode.PURCHASE_RECOVER_FAILED:
                errorMessage = "Product recover failed";
                break;
            // Covers PURCHASE_ERROR and any unlisted code with the same generic text that
            // getMessage falls back to.
            default:
                errorMessage = "Purchase error,try it later";
                break;
        }
        return errorMessage;
    }

    /**
     * Own codes start at 1000 and are read by getErrorMessage; a new code needs a case there or it
     * gets the generic text.
     */
    public static class PurchaseErrorCode {
        public static final int PURCHASE_ERROR = 1000;

        public static final int NETWORK_NOT_AVAILABLE = 1001;
        public static final int GOOGLE_PLAY_SERVICE_NOT_AVAILABLE = 1002;
        public static final int GOOGLE_PLAY_ACCOUNT_NOT_SIGN_IN = 1003;


        public static final int QUERY_SKU_DETAILS_FAILED = 1004;
        public static final int PURCHASE_REPEATED = 1005;
        public static final int PURCHASE_SKU_NOT_EXIST = 1006;

        public static final int PURCHASE_STATE_UNSPECIFIED = 1007;
        public static final int PURCHASE_STATE_PENDING = 1008;

        public static final int PURCHASE_RECORD_LIST_EMPTY = 1009;
        public static final int PURCHASE_RECOVER_FAILED = 1010;

    }
}
