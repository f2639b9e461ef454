/*
 * Holds the purchase fields exchanged with a server, with constant tables for server response
 * codes, Google Play payment states and the source of an update. The fields are public and mutable
 * and are read and set directly. The constants are compile-time ints, so the two nested classes
 * are only namespaces.
 */
package com.minenia.preff.purchase;

public class BaseServerInfo {

    public class ServerResponseCode {
        /** 成功**/
        public static final int SUCCESS = 0;
        /** 参数校验失败**/
        public static final int PARAMETER_VERIFICATION_FAILED = -1;
        /** GooglePlay校验失败**/
        public static final int GOOGLE_PLAY_SERVER_VERIFY_FAILED = 5000;
        /** GooglePlay开发者API错误**/
        public static final int GOOGLE_PLAY_DEVELOP_API_ERROR = 4000;
    }

    public class GpStateCode {
        /** 未赋值**/
        public static final int UNSPECIFIED_STATE = -1;

        /** 延期支付**/
        public static final int GP_PAYMENT_STATE_PENDING = 0;
        /** 试用**/
        public static final int GP_PAYMENT_STATE_TRIAL = 1;
        /** 已支付**/
        public static final int GP_PAYMENT_STATE_PAID = 2;
        /** 未自动续费**/
        public static final int GP_AUTO_RENEW_FALSE = 3;
    }

    /**
     * 1：表示本次更新来自本地数据；2：表示本次更新来自服务器数据
     **/
    public int updateFrom;
    /**
     * These four fields identify one Play purchase. purchaseToken is the value the billing
     * client's acknowledge and consume calls take.
     */
    public String orderId;
    public String packageName;
    public String productId;
    public String purchaseToken;

    /**
     * Valid values for updateFrom: 1 when the data came from the local copy and 2 when it came
     * from the server.
     */
    public static final int UPDATE_FORM_LOCAL = 1;
    public static final int UPDATE_FORM_SERVER = 2;
}
