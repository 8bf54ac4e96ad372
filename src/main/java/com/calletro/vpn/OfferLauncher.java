package com.calletro.vpn;

import android.content.Context;
import android.content.Intent;

/** Shows the free-points offer wall through TapjoyService. */
public class OfferLauncher {

    public static void startTapjoyService(Context context) {
        Intent intent = new Intent(context, TapjoyService.class);
        intent.putExtra("offerAction", "showOffers");
        intent.putExtra("userId", AioApplication.instance.getDeviceId());
        context.startService(intent);
    }

    public static void launch(AioActivity activity) {
        startTapjoyService(activity);
    }
}
