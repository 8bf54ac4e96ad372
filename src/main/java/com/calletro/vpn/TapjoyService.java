/*
 * Service that opens the TapjoyConnect offer wall for a user id given in its start intent,
 * connecting to TapjoyConnect the first time it is needed.
 */
package com.calletro.vpn;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.tapjoy.TapjoyConnect;

public class TapjoyService extends Service {
    private boolean tapjoyConnected = false;
    @Override
    public IBinder onBind(Intent arg0) {
	return null;
    }

    /**
     * Connects and sets the user id only when not yet connected or no instance exists; later calls
     * reuse that connection and its first user id.
     */
    public void showOffersForUser(String userId) {
	if (!tapjoyConnected
		|| TapjoyConnect.getTapjoyConnectInstance() == null) {
	    // connect when users click an offer wall for first time
	    TapjoyConnect
		    .requestTapjoyConnect(this, AppConfig.appId, AppConfig.appKey);
	    TapjoyConnect.getTapjoyConnectInstance().setUserID(userId);
	    tapjoyConnected = true;
	}
	TapjoyConnect.getTapjoyConnectInstance().showOffers();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
	// A sticky restart delivers a null intent, which is ignored; otherwise the "offerAction" extra
	// must be present.
	if (intent != null) {
	    String offerAction = intent.getStringExtra("offerAction");
	    if (offerAction.equalsIgnoreCase("showOffers")) {
		String userID = intent.getStringExtra("userId");
		showOffersForUser(userID);
	    }
	}
	// Asks to be restarted after being killed, using the compatibility constant for apps that
	// target releases before Eclair.
	return (getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.ECLAIR) ? Service.START_STICKY_COMPATIBILITY
		: Service.START_STICKY;
    }
}
