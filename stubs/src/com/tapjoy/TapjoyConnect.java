// Stand-in for TapjoyConnect (the offer service is not rebuilt): showOffers opens no offer wall,
// it counts the walls asked for the user that was set.
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {
    private static TapjoyConnect instance;
    private String userId;
    private int offersShown;

    public static void requestTapjoyConnect(Context context, String appId, String appKey) {
        instance = new TapjoyConnect();
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void setUserID(String userId) {
        this.userId = userId;
    }

    public String getUserID() {
        return userId;
    }

    public void showOffers() {
        offersShown++;
    }

    public int getOffersShown() {
        return offersShown;
    }
}
