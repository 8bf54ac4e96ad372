package com.calletro.vpn;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.calletro.archievpnfree.go.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * main vpn service entry
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AioVpnService extends VpnService {

	/**
	 * Folder for the tun2socks socket file, the stats file and the pid file; set in startVpn and
	 * read statically by the launch and send methods.
	 */
	static String cacheDir;
	/**
	 * Settings for the current session, rebuilt by every startProxy call and read by both daemon
	 * launchers and setupVpn.
	 */
	static ProxyConfig config;
	ParcelFileDescriptor vpnInterface;
	/**
	 * Address of the tun interface itself; with the /30 prefix used in setupVpn it shares a subnet
	 * with dnsAddress.
	 */
	static String vpnAddress = "10.100.0.1";
	static String dnsAddress = "10.100.0.2";//tun2socks will intercepte traffic to this address's 53 port
	/**
	 * Kept so an earlier receiver can be unregistered before a new one replaces it, and nulled in
	 * stopAll so it is not unregistered twice.
	 */
	BroadcastReceiver stopReceiver;

	/**
	 * Logs instead of throwing when the builder rejects a prefix, so one bad route does not abort
	 * the route loop in setupVpn.
	 */
	private void addRouteSafe(Builder builder, String ip, int prefixLength) {
		try {
			builder.addRoute(ip, prefixLength);
		} catch (Exception e) {
			Log.e("AioVpnService", "Add route error " + ip + " , " + prefixLength);
		}
	}

    /**
     * When routesBypassed is true and the server is IPv4, setupVpn adds no per-block routes, only
     * the two /32 routes.
     */
    static class ProxyConfig {
        public boolean routesBypassed = false;
        String serverAddress;
        String hostName;
        int serverPort;
        String password;
        String encryptMethod;
        int localPort;
    }

    Gson gson;
    
	@SuppressLint("NewApi")
	private void runDelayedShutDown(long delayMillis) {
		// The alarm is never set earlier than freeLimitMillis; a zero expireDelay, for example,
		// falls back to that limit.
		delayMillis = Math.max(ServerConfigManager.freeLimitMillis, delayMillis);
		long stopTimeStamp = SystemClock.elapsedRealtime() + delayMillis;
		long persistTimeStamp = getAppState().getStopServiceTime();
		// For a non-VIP user (vipState below 1), a stored stop time still in the future is reused,
		// so a restart keeps the earlier deadline instead of pushing it out; otherwise the new
		// time is stored.
		if (AioApplication.vipState < 1
				&& persistTimeStamp != 0
				&& persistTimeStamp > SystemClock.elapsedRealtime()) {
			Log.d("AioVpnService", "last persist time found and will be used");
			stopTimeStamp = persistTimeStamp;
		} else {
			// save stop time
			getAppState().setStopServiceTime(stopTimeStamp);
		}
		Intent stopIntent = new Intent(this, DelayedDisconnectReceiver.class);
		stopIntent.setAction("delay.stopaio.service.action");
		// Same action and request code 0 with FLAG_UPDATE_CURRENT give the same PendingIntent each
		// time, so a new alarm replaces the previous one.
		PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0,
				stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager amanager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// 只执行一次闹钟
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			amanager.set(AlarmManager.ELAPSED_REALTIME, stopTimeStamp,
					stopPendingIntent);
		} else {
			amanager.setExact(AlarmManager.ELAPSED_REALTIME,
					stopTimeStamp, stopPendingIntent);
		}
	}

	// hands the tun descriptor to tun2socks over its unix socket, retrying up to 20 times
	private void sendFileDescriptor(final FileDescriptor fd) {
		// Each attempt sleeps 50 ms first, giving tun2socks, launched on another thread just
		// before, time to create its socket; 20 attempts cap the wait near one second plus connect
		// time, and after the last failure the method returns without reporting it.
		int c = 0;
		for (c = 0; c < 20; c++) {
			{
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.d("AioVpnService", "sendFd c=" + c);

			LocalSocket s = new LocalSocket();
			try {
				// Connects to the file named npvfd in cacheDir, the same name passed to tun2socks
				// as --sock-path.
				File remote = new File(cacheDir, "npvfd");
				LocalSocketAddress socketAddress = new LocalSocketAddress(
						remote.getAbsolutePath(),
						LocalSocketAddress.Namespace.FILESYSTEM);
				s.connect(socketAddress);
				// The descriptor is attached to the next write, so the single byte written is what
				// carries it; a successful write ends the loop.
				s.setFileDescriptorsForSend(new FileDescriptor[] { fd });
				s.getOutputStream().write(42);
				break;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The socket is closed after every attempt, successful or not, before the next
				// retry.
				org.apache.commons.io.IOUtils.closeQuietly(s);
			}
		}
	}

	/**
	 * Applies only when vpnAutoStart is set: notificationsEnabled selects allow-list mode over
	 * allowedPackages, otherwise debugMode selects block-list mode over blockedPackages; with
	 * neither, no per-app rule is added. A package the builder rejects is skipped without stopping
	 * the rest.
	 */
	private void applyUserAppSettings(Builder builder) {
		Settings2 set = AioApplication.instance.loadObject(Settings2.class);
		if (!set.vpnAutoStart) return;
		try {
			// configAppProxy
			if (set.notificationsEnabled) {// whitelist mode
				for (String p : set.allowedPackages) {
					try {
						builder.addAllowedApplication(p);
					} catch (Exception ignored) {
						ignored.printStackTrace();
					}
				}

			} else if (set.debugMode) {
				for (String p : set.blockedPackages) {
					try {
						builder.addDisallowedApplication(p);
					} catch (Exception ignored) {
						ignored.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the AsyncTask worker from startProxy: builds and establishes the tun interface,
	 * launches tun2socks and passes it the descriptor; on failure it stops the service and resets
	 * the screen, and startProxy checks vpnInterface for null afterwards.
	 */
	private void setupVpn() throws UnknownHostException {
		Builder builder = new Builder();
		builder.setSession(getString(R.string.app_name));
		builder.setMtu(1500);
		builder.addAddress(vpnAddress, 30);
		builder.addDnsServer(dnsAddress);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
			builder.setMetered(false);
		}

		String serverIp = config.serverAddress;
		boolean isIp6 = InetAddressUtils.isIPv6Address(serverIp);
		// route bypass local network
		if (isIp6) {
			builder.addRoute("0.0.0.0", 0);
		} else if (!config.routesBypassed) {
			String privateIpAddress = "";
			for (int i = 1; i <= 223; i++) {
				if (i == 10) {
					continue;
				}
				if (i == 127) {
					continue;
				}

				privateIpAddress = i + ".0.0.0/8";
				if (new SubnetUtils(privateIpAddress).getInfo()
						.isInRange(serverIp)) {
					// split the /8 holding the server into /16 routes, skipping the server's own block
					for (int j = 0; j <= 255; j++) {
						privateIpAddress = i + "." + j + ".0.0/16";
						if (!new SubnetUtils(privateIpAddress).getInfo()
								.isInRange(serverIp)) {
							// Site-local /16 bases, 172.16 to 172.31 and 192.168, are left out as
							// well.
							if(!InetAddress.getByName(i + "." + j + ".0.0")
									.isSiteLocalAddress()){
								addRouteSafe(builder, i + "." + j + ".0.0", 16);
							}

						}
					}

				} else {
					if(!InetAddress.getByName(i + ".0.0.0").isSiteLocalAddress()){
						addRouteSafe(builder, i + ".0.0.0", 8);
					}
				}
			}
		}

		// These two /32 routes are added in every branch, including with routesBypassed set or
		// when their /8 was skipped.
		builder.addRoute("8.8.8.8", 32);
		builder.addRoute("1.1.1.1", 32);
		
		// Per-app allow and block lists need Lollipop.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			applyUserAppSettings(builder);
		}
		try {
			// establish returns null instead of throwing when the app has not been prepared for
			// VPN use, so both the exception and the null check below end the session.
			vpnInterface = builder.establish();
		} catch (Exception e) {
			// not start error
			Log.e("AioVpnService", "establish vpn error");
			e.printStackTrace();
			// The stop and screen reset are posted to the UI thread because this runs on the
			// background task.
			AioApplication.aioActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					stopSelf();
					AioApplication.aioActivity.onVpnDisconnected(true);					
				}
			});
			return;
		}

		// Begin translate IP packets
		if (vpnInterface == null) {
			// error
			stopSelf();
			Log.w("AioVpnService", "establish fd is null");
			AioApplication.aioActivity.runOnUiThread(() -> AioApplication.aioActivity.onVpnDisconnected(true));
			return;
		}
		vpnInterface.getFd();
		String prog = "libtun2socks.so";
		File exec = new File(getApplicationInfo().nativeLibraryDir, prog);
		final String cmd = TextUtils.join(" ", new String[] {
				exec.getAbsolutePath(),
				String.format("--netif-ipaddr %s", dnsAddress),
				String.format("--dnsgw %s", "127.0.0.1:1053"),
				String.format("--socks-server-addr 127.0.0.1:%d",
						config.localPort),
				String.format("--tunmtu %d", 1500),
				"--loglevel 2",
				String.format("--sock-path %s",
						"npvfd"), "--enable-udprelay",
						"--logger syslog"
		});
		// The command runs on its own thread so this method can go straight on to
		// sendFileDescriptor, whose retry loop waits for the socket to appear.
		new Thread() {
			public void run() {
				RootShell.runCommand(cmd);
			}
		}.start();
		sendFileDescriptor(vpnInterface.getFileDescriptor());
	}

	/**
	 * 停止所有程序
	 */
	public void stopAll() {
		// Order: cancel the keep-alive alarm, kill the daemon processes, unregister the receiver,
		// close the interface, report the disconnect. A second call, as when the stop receiver's
		// stopAll is followed by stopSelf and then onDestroy, skips the receiver and interface but
		// kills processes and reports again.
		AioApplication state = getAppState();
		if (state != null) {
			state.cancelAliveAlarm();
		}

		AioActivity.killShadowsocksProcesses();

		if (stopReceiver != null) {
			unregisterReceiver(stopReceiver);
			stopReceiver = null;
		}
		
		if (vpnInterface != null) {
			try {
				vpnInterface.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			vpnInterface = null;
		}
		if (state != null) {
			state.reportDisconnect();
		}
	}

	/**
	 * Builds the proxy config from the connection reply and starts the daemons and the tunnel.
	 */
	public void startProxy(JSONObject conn) {
		// Address and host come from the selected server, port, password and method from the
		// reply, and the local SOCKS port is fixed at 1080.
		config = new ProxyConfig();
		config.serverAddress = AioActivity.selectedServer.address;
		config.hostName = AioActivity.selectedServer.hostName;
        config.localPort = 1080;
		getAppState().saveServerDisplay(AioActivity.selectedServer.displayName);
		if (gson == null) {
			gson = new Gson();
		}
		SsConnConfig connConfig = gson.fromJson(conn.toString(),
				SsConnConfig.class);
		config.serverPort = connConfig.port;
		config.password = connConfig.pwd;
		config.encryptMethod = connConfig.encrep;
		getAppState().saveLastConnection(config.hostName, connConfig.user);
		// The daemons are started before setupVpn, so they have been launched before tun2socks
		// begins forwarding to port 1080 and the DNS gateway.
		new AsyncTask<String, Integer, Boolean>() {
			
			@Override
			protected Boolean doInBackground(String... arg0) {
				Log.w("AioVpnService", "==== startShadowsocksDaemon");
				startShadowsocksDaemon();
				Log.w("AioVpnService", "==== startDnsDaemon");
				startDnsDaemon();
				Log.w("AioVpnService", "==== startVPN");
		    	try {
		    		setupVpn();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
				// setupVpn has already stopped the service and reset the screen when it failed
				if (vpnInterface == null) {
					return false;
				}
		    	
		    	// Keep-alive scheduling and the connected callback happen only once the interface
		    	// is non-null.
		    	AioApplication.aioActivity.runOnUiThread(new Runnable() {
		    		
		    		@Override
		    		public void run() {						
		    			getAppState().scheduleAlive(config.hostName);
		    			AioApplication.aioActivity.onVpnConnected(AioVpnService.this);
		    		}
		    	});
		    	
				return true;
			}
		}.execute("");
		
		

		Log.w("AioVpnService", "==== runDelayShutDown");
		// The alarm is armed right after the task is queued, without waiting for the tunnel to
		// come up.
		runDelayedShutDown(connConfig.expireDelay);

	}

	public AioApplication getAppState() {
		return AioApplication.instance;
	}

	public void startVpn() {

		// cacheDir must be set before the daemons and sendFileDescriptor build paths from it.
		cacheDir = AioActivity.basePath;
        IntentFilter filter = new IntentFilter();
        filter.addAction("ocvpnaio.close");
		filter.addAction(Intent.ACTION_SHUTDOWN);
		// Dropping an earlier receiver first keeps a repeated start command from leaving two
		// registered.
		if (stopReceiver != null) {
			unregisterReceiver(stopReceiver);
		}
        stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopAll();
                stopSelf();
            }
        };
		registerReceiver(stopReceiver, filter);

		// Daemon processes left from an earlier session are killed before new ones start.
		AioActivity.killShadowsocksProcesses();

		ResponseHandler.JsonCallback connCallback = new ResponseHandler.JsonCallback() {

			@Override
			public void onJson(JSONObject json) {
				// A reply without a non-blank pwd is treated as a failed connection: toast, stop,
				// and reset the screen.
				String pwd = null;
				try {
					pwd = json.getString("pwd");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				if (pwd != null && !pwd.trim().equals("")) {
					startProxy(json);
				} else {
					AioApplication.showToastAsync(AioVpnService.this,
							R.string.cant_conn);
					stopSelf();
					AioApplication.aioActivity.onVpnDisconnected(true);
				}
			}
		};
		ResponseHandler.FailureCallback connFailureCallback = new ResponseHandler.FailureCallback() {

			@Override
			public void onFailure() {
				Log.d("AioVpnService", "getConnnConfig fail ");
				// The toast, stop and reset only happen while an activity is registered.
				if (AioApplication.aioActivity != null) {
					AioApplication.showToastAsync(AioVpnService.this,
							R.string.cant_conn);
					stopSelf();
					AioApplication.aioActivity.onVpnDisconnected(true);
				}
			}

		};

		// Without a selected server the start ends before any network request.
		if (AioActivity.selectedServer == null) {
			AioApplication.showToastAsync(AioVpnService.this,
					R.string.select_server_first);
			stopSelf();
			// a sticky restart after the process died has no screen to reset
			if (AioApplication.aioActivity != null) {
				AioApplication.aioActivity.onVpnDisconnected(true);
			}
			return;
		}

		// isCn picks which of the two connection requests is sent; both use the same callbacks.
		if (AioActivity.selectedServer.isCn()) {
			ApiRequests.requestConnection(AioActivity.selectedServer,
					new ResponseHandler(connCallback, connFailureCallback,
							new ResponseHandler.ExtraCallback() {
							}));
		} else {
			ApiRequests.requestRootConnection(AioActivity.selectedServer,
					new ResponseHandler(connCallback, connFailureCallback,
							new ResponseHandler.ExtraCallback() {
							}));
		}
	}

	/**
	 * Copies the DNS config files and starts the overture DNS daemon.
	 */
	public void startDnsDaemon() {
		// Only the path of ov-config.json is put on the command line; the other assets are copied
		// beside it.
		final String confPath = SharedUtils
				.copyAssetToFiles(this, "ov-config.json");
		SharedUtils.copyAssetToFiles(this, "domain_alternative_sample");
		SharedUtils.copyAssetToFiles(this, "domain_primary_sample");
		SharedUtils.copyAssetToFiles(this, "domain_ttl_sample");
		SharedUtils.copyAssetToFiles(this, "hosts_sample");
		SharedUtils.copyAssetToFiles(this, "ip_network_alternative_sample");
		SharedUtils.copyAssetToFiles(this, "ip_network_primary_sample");
		final String[] cmd = { new File(getApplicationInfo().nativeLibraryDir,
				"liboverture.so").getAbsolutePath(), "-c", confPath };
		// Started on its own thread so the caller goes on to setupVpn without waiting.
		new Thread() {
			public void run() {
				RootShell.runArgs(cmd);
			}
		}.start();
	}

	/**
	 * Adds the server to the bypass ACL and starts the local shadowsocks daemon.
	 */
	public void startShadowsocksDaemon() {
		File exec = new File(getApplicationInfo().nativeLibraryDir,
				"libss-local.so");
		String udpAcl = SharedUtils.copyAssetToFiles(this,
				"bypass-lan.acl.txt");
		
		// The server's own address is added to the copied ACL as a /32 entry before launch; a read
		// or write failure is only printed and the daemon starts with the ACL as copied.
		try {
			List<String> oldList = FileUtils.readLines(new File(udpAcl));
			oldList.add(config.serverAddress+"/32");
			FileUtils.writeLines(new File(udpAcl), oldList);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		String shadowBin = exec.getAbsolutePath();
		Log.d("AioVpnService", "startShadowsocksDaemonNew path=" + shadowBin
				+ ", exist=" + exec.exists());
		RootShell.runArgs(new String[] {shadowBin,
				"-u", "-b", "127.0.0.1",
				"-s", config.serverAddress,
				"-p", config.serverPort + "",
				"-l", config.localPort + "",
				"-k", config.password,
				"-m", config.encryptMethod,
				"-S", new File(cacheDir, "aiostat").getAbsolutePath(),
				"-t", "600",
				"-f", cacheDir + "ss-local.pid",
				"--acl", udpAcl
				});
	}

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        stopAll();
        super.onDestroy();
    }
    
    @Override
    public void onLowMemory() {
    	Log.d("AioVpnService", "============= onLowMemory");
    }

    @Override
    public void onRevoke() {
    	Log.d("AioVpnService", "onRevoke");
        // Revocation, such as another VPN taking over, tears down through onDestroy and then
        // resets the activity on its UI thread.
        onDestroy();
        if (AioApplication.aioActivity != null) {
        	Log.d("AioVpnService", "onRevoke succuesDisconnected");
            AioApplication.aioActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					AioApplication.aioActivity.onVpnDisconnected(true);
				}
			});
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

		// The keep-alive alarm is cancelled first; startProxy schedules a new one once the tunnel
		// is up.
		if (getAppState() != null) {
			getAppState().cancelAliveAlarm();
		}
		startVpn();
        // START_STICKY asks the system to restart the service after its process is killed; the
        // compatibility value is used only for apps targeting below Eclair.
        return getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.ECLAIR ? Service.START_STICKY_COMPATIBILITY : Service.START_STICKY;
    }
}
