/*
 * Field names used as keys when building server requests: app and product identity, purchase token
 * and order id, and client device, version, channel and UUID details. Only constants, with no
 * logic.
 */
package com.minenia.preff.purchase;

/**
 * Description: key strings of the server request.
 */

public class ServerRequestParams {

    public static final String PACKAGE_NAME = "packageName";
    public static final String PRODUCT = "product";
    public static final String PRODUCT_ID = "productId";

    public static final String PURCHASE_TOKEN = "purchaseToken";
    public static final String DEVICE = "device";
    public static final String ORDER_ID = "orderId";

    public static final String APP_VERSION = "app_version";

    public static final String CHANNEL = "channel";
    public static final String SYSTEM_VERSION = "system_version";
    public static final String UUID = "UUID";
}
