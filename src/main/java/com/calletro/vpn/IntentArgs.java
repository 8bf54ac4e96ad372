package com.calletro.vpn;

import android.content.Intent;

/** The extras PayActivity puts on a pay intent and the pay screens read back. */
public class IntentArgs {
    static final String PAYLOAD = "payload";
    static final String USER_NAME = "userName";
    static final String ROOT_URL = "rootUrl";
    static final String PACKAGE_NAME = "packageName";
    static final String VERSION = "appVCode";
    static final String PAY_URL = "payUrl";
    static final String PUBLIC_KEY = "publicKey";
    static final String PURCHASE_URL = "purchaseUrl";
    static final String VERIFY_URL = "verifyUrl";
    static final String PAYLOADS_URL = "payloadsUrl";
    static final String COUPON_CODE = "couponCode";
    static final String ITEM = "payItem";
    static final String PAY_TYPE = "payType";

    public static void putIdentity(Intent intent, String payload) {
        intent.putExtra(PAYLOAD, payload);
    }

    public static String getPayload(Intent intent) {
        return intent.getStringExtra(PAYLOAD);
    }

    public static void putAccountName(Intent intent, String name) {
        intent.putExtra(USER_NAME, name);
    }

    public static String getUserName(Intent intent) {
        return intent.getStringExtra(USER_NAME);
    }

    public static void putBaseUrl(Intent intent, String url) {
        intent.putExtra(ROOT_URL, url);
    }

    public static String getRootUrl(Intent intent) {
        return intent.getStringExtra(ROOT_URL);
    }

    public static void putAppName(Intent intent, String packageName) {
        intent.putExtra(PACKAGE_NAME, packageName);
    }

    public static String getPackageName(Intent intent) {
        return intent.getStringExtra(PACKAGE_NAME);
    }

    public static void putVersion(Intent intent, String version) {
        intent.putExtra(VERSION, version);
    }

    public static String getAppVersionCode(Intent intent) {
        return intent.getStringExtra(VERSION);
    }

    public static void putPingppUrl(Intent intent, String url) {
        intent.putExtra(PAY_URL, url);
    }

    public static String getPayUrl(Intent intent) {
        return intent.getStringExtra(PAY_URL);
    }

    public static void putGoogleWalletKey(Intent intent, String key) {
        intent.putExtra(PUBLIC_KEY, key);
    }

    public static String getPublicKey(Intent intent) {
        return intent.getStringExtra(PUBLIC_KEY);
    }

    public static void putPayloadUrl(Intent intent, String url) {
        intent.putExtra(PURCHASE_URL, url);
    }

    public static String getPurchaseUrl(Intent intent) {
        return intent.getStringExtra(PURCHASE_URL);
    }

    public static void putConsumeUrl(Intent intent, String url) {
        intent.putExtra(VERIFY_URL, url);
    }

    public static String getVerifyUrl(Intent intent) {
        return intent.getStringExtra(VERIFY_URL);
    }

    public static void putConsumeMultiUrl(Intent intent, String url) {
        intent.putExtra(PAYLOADS_URL, url);
    }

    public static String getPayloadUrl(Intent intent) {
        return intent.getStringExtra(PAYLOADS_URL);
    }

    public static void putCouponCode(Intent intent, String code) {
        intent.putExtra(COUPON_CODE, code);
    }

    public static String fromIntent(Intent intent) {
        return intent.getStringExtra(COUPON_CODE);
    }

    public static void putItem(Intent intent, AioPayItem item) {
        intent.putExtra(ITEM, item);
    }

    public static AioPayItem getPayItem(Intent intent) {
        return (AioPayItem) intent.getSerializableExtra(ITEM);
    }

    public static void putPayType(Intent intent, int payType) {
        intent.putExtra(PAY_TYPE, payType);
    }

    public static int getPayType(Intent intent) {
        return intent.getIntExtra(PAY_TYPE, -1);
    }

    public static void putCallbackUrl(Intent intent, String url) {
        intent.putExtra("callbackUrl", url);
    }

    public static void putFortumoServiceId(Intent intent, String id) {
        intent.putExtra("fortumoServiceId", id);
    }

    public static void putFortumoSecret(Intent intent, String secret) {
        intent.putExtra("fortumoSecret", secret);
    }

    public static void putPaypalUrl(Intent intent, String url) {
        intent.putExtra("paypalUrl", url);
    }
}
