/*
 * Key names for stored subscription query data: the last query time and order id, the state update
 * interval and server purchase info. Holds only constants.
 */
package com.minenia.preff.purchase;

public class PurchasePreferenceConstants {

    public static final String KEY_SUBSCRIPTION_QUERY_LAST_TIME = "key_subscription_query_last_time";
    public static final String KEY_SUBSCRIPTION_STATE_UPDATE_INTERVAL = "key_subscription_state_update_interval";
    public static final String KEY_SUBSCRIPTION_PURCHASE_SERVER_INFO = "key_subscription_purchase_server_info";
    public static final String KEY_SUBSCRIPTION_QUERY_ORDER_ID = "key_subscription_query_last_order_id";

}
