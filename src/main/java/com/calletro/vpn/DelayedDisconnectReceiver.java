/*
 * Fires on the alarm set by AioVpnService.runDelayedShutDown and ends the session: it broadcasts
 * the close action the service's stop receiver listens for, stops both services, kills the daemon
 * processes, cancels the keep-alive alarm and resets the activity when one is registered.
 */
package com.calletro.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DelayedDisconnectReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("DelayedDisconnectReceiver", "onReceive");
		context.sendBroadcast(new Intent("ocvpnaio.close"));
        
		context.stopService(new Intent(context, AioService.class));
		context.stopService(new Intent(context, AioVpnService.class));
        
        AioActivity.killShadowsocksProcesses();
        AioApplication.instance.cancelAliveAlarm();
        if (AioApplication.aioActivity != null) {
			AioApplication.aioActivity.onVpnDisconnected(true);
		}
	}

}
