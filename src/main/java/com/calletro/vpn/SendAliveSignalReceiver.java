/*
 * Handles a repeating broadcast that reports the session and then schedules itself again. Each
 * time, it sends either an alive signal or a login report using the address, user name and
 * password in the intent. It then sets an alarm that rebroadcasts the same intent after the
 * interval the intent carries.
 */
package com.calletro.vpn;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

public class SendAliveSignalReceiver extends BroadcastReceiver {
    @Override
    @SuppressLint("NewApi")
	public void onReceive(final Context context, final Intent intent) {
    	Log.i("SendAliveSignalReceiver", "start");
    	
        // Addresses that isCnServer accepts get sendAlive; all others get reportLogin, with the
        // same three extras.
        if(AioApplication.instance.isCnServer(intent.getStringExtra("address"))) {
        	ApiRequests.sendAlive(intent.getStringExtra("address"), intent.getStringExtra("userName"), intent.getStringExtra("password"));
        }
        else {
        	ApiRequests.reportLogin(intent.getStringExtra("address"), intent.getStringExtra("userName"), intent.getStringExtra("password"));
        }
       
        // Wrapping the received intent keeps its extras, so the next broadcast repeats the same
        // report.
        PendingIntent operation =
                PendingIntent.getBroadcast(context, 0, intent, 0);
         AlarmManager manager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // ALIVE_RATE_MS overrides the default from ServerConfigManager; for example, 60000
        // schedules the next run one minute of elapsed time from now. With this non-wakeup type,
        // the alarm fires when the device is next awake.
        long nextWakeUpTime =
                SystemClock.elapsedRealtime() + intent.getLongExtra("ALIVE_RATE_MS", ServerConfigManager.aliveIntervalMillis);
        
        // From KitKat on, set may be batched, so setExact is used to keep the interval precise.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            manager.set(AlarmManager.ELAPSED_REALTIME, nextWakeUpTime, operation);
        } else {
            manager.setExact(AlarmManager.ELAPSED_REALTIME, nextWakeUpTime, operation);
        }
    }
}
