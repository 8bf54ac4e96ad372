package com.calletro.vpn;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.google.gson.Gson;
import com.calletro.archievpnfree.go.R;

import java.util.HashSet;
import java.util.Set;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONObject;

public class AioService extends Service {
  static String binDir;
  static ServerConfig config;
  Gson gson;
  String bypassRule = " -t nat -A OUTPUT -p tcp -d 0.0.0.0 -j RETURN\n";
  String redirectRule = " -t nat -A OUTPUT -p tcp -j REDIRECT --to 8123\n";
  String dnatRule = " -t nat -A OUTPUT -p tcp -j DNAT --to-destination 127.0.0.1:8123\n";

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  static String buildSsCommand() {
    return String.format(binDir
            + "ss-local -b 127.0.0.1 -s %s -p \"%d\" -l \"%d\" -k %s -m %s -t 600 -f "+binDir+"shadowsocks.pid",
        shellQuote(config.address), config.port, config.localPort, shellQuote(config.password), shellQuote(config.encryption));
  }

  private static String shellQuote(String value) {
    return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
  }

  static class ServerConfig {
    String address;
    int port;
    int localPort;
    String password;
    String encryption;
    String hostName;
    public boolean proxyUdp = false;
    public boolean proxyAllUids = true;
    public boolean bypassApps = false;
  }

  private void flushDns() {
    String cmd = "ndc resolver flushdefaultif\n"
        + "ndc resolver flushif wlan0\n";
    Shell.runCommand(cmd);
  }

  public AioApplication state() {
    return AioApplication.instance;
  }

  // No separate DNS daemon is started.
  private void startDnsDaemon() {
  }

  @SuppressLint("NewApi")
  private void scheduleDelayedDisconnect(long delay) {
    delay = Math.max(ServerConfigManager.freeLimitMillis, delay);
    long opTime = SystemClock.elapsedRealtime() + delay;
    long lastPersistOpTime = state().getStopServiceTime();
    if (AioApplication.vipState<1 && lastPersistOpTime != 0 && lastPersistOpTime>SystemClock.elapsedRealtime()) {
      Log.d(AioService.class.getSimpleName(), "last persist time found and will be used");
      opTime = lastPersistOpTime;
    } else {
      state().setStopServiceTime(opTime);
    }
    Intent intent = new Intent(AioService.this, DelayedDisconnectReceiver.class);
    intent.setAction("delay.stopaio.service.action");
    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
      alarmManager.set(AlarmManager.ELAPSED_REALTIME, opTime, pendingIntent);
    } else {
      alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, opTime, pendingIntent);
    }
  }

  private void setupIptables() {
    StringBuilder rules = new StringBuilder();
    StringBuilder redirectRules = new StringBuilder();
    rules.append("ulimit -n 4096\n");
    // General rules
    rules.append(Shell.getIptables() + " -t nat -F OUTPUT\n");

    String bypassRule = Shell.getIptables() + this.bypassRule;
    if (!InetAddressUtils.isIPv6Address(config.address)) {
      rules.append(bypassRule.replace("-d 0.0.0.0", "-d " + config.address));
    }
    rules.append(bypassRule.replace("0.0.0.0", "127.0.0.1"));

    if (Shell.hasRedirectSupport()) {
      rules.append(Shell.getIptables() + " -t nat -A OUTPUT -p udp --dport 53 -j REDIRECT --to " + dnsPort + "\n");
    } else {
      rules.append(Shell.getIptables() + " -t nat -A OUTPUT -p udp --dport 53 -j DNAT --to-destination 127.0.0.1:" + dnsPort + "\n");
    }

    if (config.proxyAllUids || config.bypassApps) {
      if (Shell.hasRedirectSupport()) {
        redirectRules.append(Shell.getIptables() + redirectRule);
      } else {
        redirectRules.append(Shell.getIptables() + dnatRule);
      }
    }

    if (!config.proxyAllUids) {
      Set<Integer> apps = new HashSet<>();

      for (Integer uid : apps) {
        if (!config.bypassApps) {
          if (Shell.hasRedirectSupport()) {
            redirectRules.append((Shell.getIptables() + redirectRule).replace("-t nat", "-t nat -m owner --uid-owner " + uid));
          } else {
            redirectRules.append((Shell.getIptables() + dnatRule).replace("-t nat", "-t nat -m owner --uid-owner " + uid));
          }
        } else {
          rules.append(bypassRule.replace("-d 0.0.0.0", "-m owner --uid-owner " + uid));
        }
      }
    }
    Shell.runCommandWithTimeout(rules.toString(), 30000L);
    Shell.runCommand(redirectRules.toString());
  }

  private void startRedsocksDaemon() {
    String cmd = String.format("%sredsocks -p %sredsocks.pid -c %sredsocks.conf", binDir, binDir, binDir);
    Shell.runCommand(cmd);
  }

  public void startShadowsocksDaemon() {
    String cmd = buildSsCommand();
    Shell.runCommand(cmd);
  }

  public void startConnection() {
    binDir = AioActivity.basePath;
    AioActivity.killShadowsocksProcesses();
    ResponseHandler.JsonCallback jsonHandler = new ResponseHandler.JsonCallback() {
      @Override public void onJson(JSONObject json) {
        onConfigReceived(json);
      }
    };
    ResponseHandler.FailureCallback failureCallback = new ResponseHandler.FailureCallback() {
      @Override public void onFailure() {
        Log.d("AioService", "getConnnConfig fail ");
        if (AioApplication.aioActivity !=null) {
          AioApplication.showToastAsync(AioService.this, R.string.cant_conn);
          stopSelf();
          AioApplication.aioActivity.onVpnDisconnected(true);
        }
      }
    };
    ResponseHandler.ExtraCallback apiMarker = new ResponseHandler.ExtraCallback() {
    };
    if (AioActivity.selectedServer.isCn()) {
      ApiRequests.requestConnection(AioActivity.selectedServer, new ResponseHandler(jsonHandler, failureCallback, apiMarker));
    } else {
      ApiRequests.requestRootConnection(AioActivity.selectedServer, new ResponseHandler(jsonHandler, failureCallback, apiMarker));
    }
  }

  int dnsPort = 8153;

  public void onConfigReceived(JSONObject response) {
    // Configuration
    config = new ServerConfig();
    config.address = AioActivity.selectedServer.address;
    config.hostName = AioActivity.selectedServer.hostName;
    config.localPort = 1080;
    state().saveServerDisplay(AioActivity.selectedServer.displayName);

    if (gson == null) gson = new Gson();
    SsConnConfig sc = gson.fromJson(response.toString(), SsConnConfig.class);
    config.port = sc.port;
    config.password = sc.pwd;
    config.encryption = sc.encrep;
    state().saveLastConnection(config.hostName, sc.user);
    AsyncTask<String, Integer, Boolean> startTask = new AsyncTask<String, Integer, Boolean>() {
      @Override protected Boolean doInBackground(String... cmd) {
        Log.w("AioService", "==== setupIptables");
        setupIptables();
        Log.w("AioService", "==== startShadowsocksDaemon");
        startShadowsocksDaemon();
        Log.w("AioService", "==== startDnsDaemon");
        startDnsDaemon();
        Log.w("AioService", "==== startRedsocksDaemon");
        startRedsocksDaemon();
        Log.w("AioService", "==== flushDNS");
        flushDns();
        AioApplication.aioActivity.runOnUiThread(new Runnable() {
          @Override public void run() {
            state().scheduleAlive(config.hostName);
            AioApplication.aioActivity.onVpnConnected(AioService.this);
          }
        });
        return true;
      }
    };
    startTask.execute("");
    Log.w("AioService", "==== runDelayShutDown");
    scheduleDelayedDisconnect(sc.expireDelay);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    state().cancelAliveAlarm();
    startConnection();

    return this.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.ECLAIR ? START_STICKY_COMPATIBILITY : START_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    state().cancelAliveAlarm();
    AioActivity.killShadowsocksProcesses();
    state().reportDisconnect();
  }
}
