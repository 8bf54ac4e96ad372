/*
 * Background service that rates every configured server with a download speed test and a TCP
 * connect "ping". Both passes start from the same index and wrap around the server list, and they
 * run side by side. The speed pass handles one server at a time in runSingle, where a SpeedTester
 * download races a main-looper timeout; whichever finishes first records the speed and moves on.
 * The ping pass chains one AsyncTask per server. Both passes report through SpeedTestHandler,
 * which updates the activity's list rows and calls finishIfDone; that method saves the servers and
 * ends the run.
 */
package com.calletro.vpn;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calletro.archievpnfree.go.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class SpeedTestService extends Service {

	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	boolean stopRequested = false;
	
	
	
	// overwritten from the app settings by loadSpeedSettings() before each run
    final private static int[] pingCounts = new int[]{3, 5, 8, 10};
    final private static int[] delayOptions = new int[]{3, 5, 8, 10};

    /**
     * These three hold defaults until loadSpeedSettings replaces them; onStartCommand calls it at
     * the start of each run.
     */
    static int pingSendCount = 1;
    static int speedTimeoutSeconds = 1;
    static int speedConnections = 5;
    
	
	/**
	 * Uses the accuracy level from the app settings as an index into both tables, so it must be 0
	 * to 3. Level 2, for example, gives 8 pings and an 8-second speed timeout. The connection
	 * count is copied as read.
	 */
	public static void loadSpeedSettings() {
		int threadLevel = AioApplication.instance.getSpeedTestAccu();
        pingSendCount = pingCounts[threadLevel];
        speedTimeoutSeconds = delayOptions[threadLevel];
        speedConnections = AioApplication.instance.getSpeedTestThreads();
	}
	
	/**
	 * Per-index flag that turns true once a server's speed has been recorded; the timeout and
	 * onSuccess both check it so only one of them advances the pass.
	 */
	Map<Integer, Boolean> serverStatus = new HashMap<Integer, Boolean>();
		
	
	/**
	 * Updates the activity's server rows from messages; it runs on the looper of the thread that
	 * built it.
	 */
	public static class SpeedTestHandler extends Handler {
		
		public SpeedTestHandler(AioActivity act, SpeedTestService _service) {
			activity = act;
			service = _service;
		}
		
		SpeedTestService service;
		
		static void hideView(View v) {
			v.setVisibility(View.GONE);
		}
		
		static void showView(View v) {
			v.setVisibility(View.VISIBLE);
		}
		
		AioActivity activity;

		/**
		 * Posts a message carrying only the server index under "idx", which handleMessage uses to
		 * find the row.
		 */
		public void sendStatus(int idx, int evt) {
			Message msg = new Message();
			msg.what = evt;
			Bundle data = new Bundle(); 
			data.putInt("idx", idx); 
			msg.setData(data);
			
			sendMessage(msg);
		}
		
		/**
		 * Same as sendStatus but also carries a percent under "prog", which handleMessage uses
		 * only when the units digit is 2.
		 */
		public void sendProgress(int idx, int evt, int prog) {
			Message msg = new Message();
			msg.what = evt;
			Bundle data = new Bundle(); 
			data.putInt("idx", idx); 
			data.putInt("prog", prog); 
			msg.setData(data);
			
			sendMessage(msg);
		}
		
		public void sendEvent(int idx, int evt) {
			Message msg = new Message();
			msg.what = evt;
			Bundle data = new Bundle(); 
			data.putInt("idx", idx); 
			msg.setData(data);
			
			sendMessage(msg);
		}
		
		/**
		 * The hundreds digit of the code picks the row (1 speed, 2 ping, 3 or more stable) and the
		 * units digit picks the step (1 spinner, 2 progress, 3 result). Example: 203 shows the
		 * stored ping text, hides the ping bar and calls finishIfDone.
		 */
		public void handleMessage(Message msg) {
	        int idx = msg.getData().getInt("idx");
	        ProgressBar pb; 
	        TextView msgText;
	        if (msg.what < 200) {
	        	pb = (ProgressBar) activity.serverAdapter.getItemView(idx, R.id.speedProgressBar);
	        	msgText = (TextView) activity.serverAdapter.getItemView(idx, R.id.speedValue);
	        } else if (msg.what < 300) {
	        	pb = (ProgressBar) activity.serverAdapter.getItemView(idx, R.id.pingProgressBar);
	        	msgText = (TextView) activity.serverAdapter.getItemView(idx, R.id.pingValue);
	        } else {
	        	pb = (ProgressBar) activity.serverAdapter.getItemView(idx, R.id.stableProgressBar);
	        	msgText = (TextView) activity.serverAdapter.getItemView(idx, R.id.stableValue);
	        }
	           
	        if (msg.what % 100 == 1) {
	        	pb.setIndeterminate(true);
	        	showView(pb);
	        	hideView(msgText);
	        } else if (msg.what % 100 == 2) {
	        	pb.setIndeterminate(false);
	            pb.setProgress(msg.getData().getInt("prog"));
	        } else if (msg.what % 100 == 3) { 
	        	ShadowSocksServer s = ServerConfigManager.servers.get(idx);
	        	if (msg.what / 100 == 1) {
		            s.updateSpeedDisplay(msgText);
		            // After a stop is requested, each row kind's result message sets its own
		            // stopped flag; finishIfDone waits for all three.
		            if (service.stopRequested)
		    			service.speedStopped = true;
	        	} else if (msg.what / 100 == 2) {
		            s.updatePingDisplay(msgText);
		            if (service.stopRequested)
		    			service.pingStopped = true;
	        	} else if (msg.what / 100 == 3) {
		            s.updateStableDisplay(msgText);
		            if (service.stopRequested)
		    			service.stableStopped = true;
	        	}
	        	showView(msgText);
	        	hideView(pb);

				service.finishIfDone();
	        }
	    }

	}
	
	
	/**
	 * Static, so shared by every instance of this service; singleIndex counts up from startIndex
	 * and is reduced modulo the server count when used.
	 */
	static int singleIndex;
	static int retryCount;
	
	SpeedTestHandler uiHandler;
	BroadcastReceiver stopReceiver;
	
	private void markServerDone(int idx) {
		serverStatus.put(idx, true);
	}
	
	/**
	 * Unboxes the stored Boolean, so the index must already have an entry from beginTests.
	 */
	private boolean isServerDone(int idx) {
		return serverStatus.get(idx);
	}
	
	/**
	 * Comes from the "idxStart" extra; each pass covers servers.size() indexes from here.
	 */
	int startIndex = 0;

	/**
	 * Pings one server per call and chains itself: the task pings in the background, then
	 * onPostExecute starts the next server before reporting this one. With 5 servers and
	 * startIndex 3, the order is 3, 4, 0, 1, 2, and the pass ends with pingFinished when pingIndex
	 * reaches 8.
	 */
	private void pingAllServers() {
		if (stopRequested) {
			Log.d("SpeedTestService", "ping all servers done due to stop");
			return;
		}
		
		if (pingIndex >= ServerConfigManager.servers.size() + startIndex) {
			Log.d("SpeedTestService", "ping all servers done");
			pingFinished = true;
			return;
		}
		AsyncTask<String, Integer, Boolean> pingTask = new AsyncTask<String, Integer, Boolean>() {
			// Captured when the task object is built, before doInBackground increments pingIndex,
			// so it stays the index of this run.
			final int idx = pingIndex % ServerConfigManager.servers.size();
			@Override
			protected Boolean doInBackground(String... data) {
				ShadowSocksServer s = ServerConfigManager.servers.get(idx);
				
				// Both the ping and stable rows show spinners, because each ping result also fills
				// the stable row.
				uiHandler.sendEvent(idx, 201);
				uiHandler.sendEvent(idx, 301);

				pingServerTcp(s);
				
				pingIndex++;
				return true;
			}

			@Override
			public void onPostExecute(Boolean b) {
				pingAllServers();

				uiHandler.sendStatus(idx, 303);
				
				uiHandler.sendStatus(idx, 203);
			}

		};
		pingTask.execute();
	}
	
	
	static int pingIndex;

	/**
	 * Times plain TCP connects pingSendCount times, each with a one-second connect timeout. It
	 * uses port 80, or the configured port for servers that isCnServer accepts. Failed attempts
	 * only log. For example, 5 tries with 4 successes totalling 400 ms give ping 100 and
	 * reachRatePercentage 80.0; no success gives ping 999 and a rate of 0.
	 */
	private void pingServerTcp(ShadowSocksServer server) {
		int sendCnt = pingSendCount;
		long totalPing = 0;
		int rcvCnt = 0;
		for (int i = 0; i < pingSendCount; i++) {
			Socket socket= new Socket();
			try {
				Long curTime = System.currentTimeMillis();
				socket.setSoTimeout(1100);
				int port = 80;
				if (AioApplication.instance.isCnServer(server.address)) {
					port = Integer.parseInt(ServerConfigManager.cnSeedPort);
				}
				socket.connect(new InetSocketAddress(server.address, port), 1000);
				socket.close();
				// Each measurement loses a fixed 4 ms and is clamped at zero.
				long timeUse = System.currentTimeMillis() - curTime - 4;
				if (timeUse < 0)
					timeUse = 0;
				
				totalPing += timeUse;
				rcvCnt++;
				
			} catch (IOException e) {
				Log.e("SpeedTestService", String.format("pingTCP IOException %s", server.displayName));
			} catch (Exception e) {
				Log.e("SpeedTestService", String.format("pingTCP Exception %s", server.displayName));
			} finally {
				// Runs whether the connect succeeded, failed or threw; after the close above, a
				// second close does nothing.
				org.apache.commons.io.IOUtils.closeQuietly(socket);
			}
		}
		
		if (rcvCnt == 0) {
			server.ping = 999;
			server.reachRatePercentage = 0;
			Log.d("SpeedTestService", String.format("pingTCP fail s=%s ping=%dms", server.displayName, 999));
		} else {
			server.ping = (int)(totalPing / rcvCnt);
			server.reachRatePercentage = rcvCnt * 100.f / sendCnt;
			Log.d("SpeedTestService", String.format("pingTCP get s=%s ping=%dms send=%d received=%d rate=%s", server.displayName, server.ping
					, pingSendCount, rcvCnt, server.reachRatePercentage));			
		}
	}

    public abstract class SessionBase {
    }
    
	/**
	 * Holds running totals for one server; getSpeed gives bytes per millisecond. durationMs starts
	 * at 1 so the division never meets zero, which adds 1 ms: 2,000,000 bytes over 3999 ms of
	 * sessions gives 500.
	 */
	static class SpeedResult {
		SpeedResult() {
		}
		
		long bytes;
		boolean finished = false;
		Long startTime;
		long durationMs = 1;
		
		double getSpeed() {
			return bytes * 1.0 / durationMs;
		}
	}
	
	/**
	 * Tracks one request and adds its bytes and time into a holder that later requests for the
	 * same server may share.
	 */
	public class SpeedSession extends SessionBase {
		// progress of this single request; added to resultHolder by accumulate()
		final SpeedResult sessionResult = new SpeedResult();
		SpeedResult resultHolder;
		int lastProgress;
		int serverIndex; 
		SpeedTester tester;
		
		void setup(SpeedTester tester, SpeedResult inHolder, int index) {
			this.resultHolder = inHolder;
			this.serverIndex = index;
			this.tester = tester;
		}
		

	    /**
	     * The finished flag makes repeat calls do nothing. Time counts from the first progress
	     * callback. A session that never saw progress sets the duration to the whole timeout,
	     * replacing any summed time, so with a 5 s timeout and no bytes the speed is 0.
	     */
	    void accumulate() {
	    	if (sessionResult.finished)
	    		return;
	    	
			resultHolder.bytes += sessionResult.bytes;
			if (sessionResult.startTime != null) {
				resultHolder.durationMs += System.currentTimeMillis() - sessionResult.startTime; 
			} else {
				resultHolder.durationMs = speedTimeoutSeconds * 1000;
				
			}
			sessionResult.finished = true;
	    }
		
		/**
		 * Reached from the tester's cancel; it stores whatever has arrived so far as the server's
		 * speed.
		 */
		void onCancel() {
			Log.d("SpeedTestService", "speed onCancel " + serverIndex);
			accumulate();
			recordSpeed(serverIndex, this.resultHolder);
		}
		
		void onFail() {
			Log.d("SpeedTestService", "speed fail " + sessionResult.getSpeed());
		}
		
		/**
		 * loadedSize is cumulative, so it replaces the byte count rather than adding to it. A
		 * message goes out only when the whole percent rises: 512 of 2048 bytes gives 25.
		 */
		void onProgress(long loadedSize, long totalSize) {
			if (sessionResult.startTime == null) {
				sessionResult.startTime = System.currentTimeMillis();
			}
			sessionResult.bytes = loadedSize;
			int prog = (int)(loadedSize * 100.f / totalSize);
			if (prog > lastProgress) {
				uiHandler.sendProgress(serverIndex, 102, prog);
			}
			lastProgress = prog;
		}
		
		/**
		 * When retryCount is zero, as runSingle sets it, this marks the server done, records its
		 * speed and starts the next server; the done flag then makes the pending timeout do
		 * nothing. With a negative retryCount on a server not yet done, it counts up and sends
		 * another request into the same holder.
		 */
		void onSuccess() {
			Log.d("SpeedTestService", "onSuccess " + serverIndex + " , " + retryCount);
	    	accumulate();
	    	if (retryCount == 0) {
	    		markServerDone(serverIndex);
	    		recordSpeed(serverIndex, this.resultHolder);
	    		singleIndex++;
	    		runSingle(tester);
	    	} else if (!isServerDone(serverIndex) && retryCount < 0) {
	    		retryCount++;
	        	runSingleThread(tester, this.resultHolder, serverIndex);
	    	}
		}
	}
	
	public abstract class RequestJob {
		abstract void run();
	}
	
	/**
	 * init must run first, since getContext and the jobs use what it stores; cancel records the
	 * current request's partial result and ends it.
	 */
	public abstract class SpeedTester {
		abstract void init(Context appContext);
		abstract void cancel();
		abstract RequestJob createJob(final SpeedTester tester, final String url, final SpeedResult resultHolder, final Integer serverIndex);
		abstract Context getContext();
	}
	
	public class IonSpeedTester extends SpeedTester {
	    /**
	     * Keeps the request in flight and its session so cancel can record and abort them.
	     */
	    com.koushikdutta.async.future.Future<ByteArrayOutputStream> pendingFuture;
	    com.koushikdutta.ion.builder.LoadBuilder<com.koushikdutta.ion.builder.Builders.Any.B> ionClient;
	    SpeedSession currentSession;
	    
	    Context appContext;
	    
	    Context getContext() {
	    	return appContext;
	    }
	    
	    void init(Context appContext) {
	    	this.appContext = appContext;
	    	ionClient = com.koushikdutta.ion.Ion.with(appContext);
	    }
	    
		/**
		 * Clears both after use, so a second cancel does nothing.
		 */
		void cancel() {
			if (currentSession != null) {
				currentSession.onCancel();
				currentSession = null;
			}

			if (pendingFuture != null) {
		    	pendingFuture.cancel(true);
			    pendingFuture = null;
			}
		}
			
		RequestJob createJob(final SpeedTester tester, final String url, final SpeedResult resultHolder, final Integer serverIndex) {
			RequestJob job = new RequestJob() {
				
				void run() {
	    			SpeedSession session = new SpeedSession();
	    			session.setup(tester, resultHolder, serverIndex);
	    			
			        com.koushikdutta.ion.builder.LoadBuilder<com.koushikdutta.ion.builder.Builders.Any.B> builder = ionClient; 
			        com.koushikdutta.ion.builder.Builders.Any.F to;
			        if (AioApplication.instance.isBypassIsp()) {
			        	// With isBypassIsp the request also skips Ion's cache, on top of the
			        	// timestamp query added in runSingleThread.
			        	to = (com.koushikdutta.ion.builder.Builders.Any.F) ((com.koushikdutta.ion.builder.Builders.Any.B) builder.load(url).noCache()).progress(new com.koushikdutta.ion.ProgressCallback() {
							@Override
							public void onProgress(long downloaded, long total) {
								session.onProgress(downloaded, total);
							}
			        	});
			        } else {
			        	to = (com.koushikdutta.ion.builder.Builders.Any.F) builder.load(url).progress(new com.koushikdutta.ion.ProgressCallback() {
							@Override
							public void onProgress(long downloaded, long total) {
								session.onProgress(downloaded, total);
							}
			        	});
			        }
			        // Writes the whole response body into memory; only the progress byte counts
			        // are used.
			        com.koushikdutta.async.future.Future<ByteArrayOutputStream> sf = to.write(new ByteArrayOutputStream());
			        sf.setCallback(new com.koushikdutta.async.future.FutureCallback<ByteArrayOutputStream>() {
						@Override
						public void onCompleted(Exception e, ByteArrayOutputStream result) {
							// A failure only logs, and the speed pass then moves on when
							// runSingle's timeout fires.
							if (e != null) {
								session.onFail();
							} else {
								session.onSuccess();
							}
							
						}
			        });
			        
			        // Stored after the callback is set, so cancel targets the most recent job.
			        currentSession = session;
			        pendingFuture = sf;
				}
			};
			
			return job;
		}
	}
	
	
	/**
	 * Passes the host name, speedTestPort and speedConnections to SpeedTestConnections.connectAll
	 * along with the session that receives its reports.
	 */
	public class HttpSpeedTester extends SpeedTester {
		
		SpeedTestConnections httpLoader;
		SpeedSession currentSession;
		Context context;
		
		Context getContext() {
			return context;
		}
		
		void init(Context _appContext) {
			httpLoader = new SpeedTestConnections();
			context = _appContext;
		}
		
		/**
		 * Keeps currentSession, so a later cancel calls onCancel again; accumulate adds nothing
		 * the second time.
		 */
		void cancel() {
			if (currentSession != null) {
				currentSession.onCancel();
			}
			
			if (httpLoader != null) {
				httpLoader.closeAll();
			}
		}
		
		RequestJob createJob(final SpeedTester tester, final String url
				, final SpeedResult resultHolder, final Integer serverIndex) {
			RequestJob job = new RequestJob() {
		
		
				void run() {
			        SpeedSession session = new SpeedSession();
			        session.setup(tester, resultHolder, serverIndex);
			        httpLoader.connectAll(url, ServerConfigManager.speedTestPort, "", speedConnections, session);
			        currentSession = session;
			        
				}
			};
			
			return job;
		}
	
		
	}
	
	/**
	 * Set by the handler, one for each row kind, when a result arrives after stopRequested.
	 */
	private boolean speedStopped;
	private boolean pingStopped;
	private boolean stableStopped;
	
	/**
	 * Set when each pass runs past its last index.
	 */
	boolean speedFinished = false;
	boolean pingFinished = false;

	/**
	 * Called after every result message. With all three stopped flags set, it refreshes the list,
	 * scrolls to the top, re-enables the button and saves the servers, but does not call stopSelf.
	 * stopRequested is only set in unregisterStopReceiver, on the way to stopping or destroying
	 * the service. Once both passes finish, it does the same, then unregisters the receiver and
	 * stops the service.
	 */
	private void finishIfDone() {
		
	    if (speedStopped && pingStopped && stableStopped) {
	    	Log.d("SpeedTestService", "All test stopped");
	    	AioActivity act = AioApplication.aioActivity;
	    	if (act != null) {
	    		act.refreshServerList();
	    		act.scrollToServer(0);
	    		act.setSpeedTestButton(true);
	    	}
	    	if (ServerConfigManager.servers != null && !ServerConfigManager.servers.isEmpty()) {
	    		AioApplication.instance.saveServers(ServerConfigManager.servers);
	    	}
	        return;
	    }
	    
		if (this.speedFinished && this.pingFinished) {
			Log.d("SpeedTestService", "All test finished");
	    	AioActivity act = AioApplication.aioActivity;
	    	if (act != null) {
	    		act.refreshServerList();
	    		act.scrollToServer(0);
	    		act.setSpeedTestButton(true);
	    	}
	    	if (ServerConfigManager.servers != null && !ServerConfigManager.servers.isEmpty()) {
	    		AioApplication.instance.saveServers(ServerConfigManager.servers);
	    	}
			
			unregisterStopReceiver();
			this.stopSelf();
			return;
		}
	}
	
    @Override
    public void onDestroy() {
    	this.unregisterStopReceiver();
        super.onDestroy();
    }
    
    /**
     * Setting stopRequested ends the ping and speed chains at their next step; the null check lets
     * the receiver, finishIfDone and onDestroy all call this.
     */
    private void unregisterStopReceiver() {
		if (this.stopReceiver != null) {
			this.stopRequested = true;
			this.unregisterReceiver(this.stopReceiver);
			this.stopReceiver = null;
		}
    }
	
    
	/**
	 * Starts one server's download and a timeout of speedTimeoutSeconds on the main looper. With 4
	 * servers and startIndex 2, the order is 2, 3, 0, 1, and the pass ends at singleIndex 6.
	 */
	private void runSingle(SpeedTester tester) {
		Log.d("SpeedTestService", "runSingle " + singleIndex % ServerConfigManager.servers.size());
		Context context = tester.getContext();
		// Cancelling records the partial speed of the request in flight.
		if (stopRequested) {
			tester.cancel();
			
			return;
		}
		
		if (singleIndex >= ServerConfigManager.servers.size() + startIndex) {
			Log.d("SpeedTestService", "Speed test done");
			
			this.speedFinished = true;
			
			if (stopRequested) {
				tester.cancel();
			}
			return;
		}
		final SpeedResult resultHolder = new SpeedResult();
		
		retryCount = 0;
		// The tester's context must be the AioActivity that startTests received, since it is cast
		// to scroll the list.
		final Integer index = singleIndex % ServerConfigManager.servers.size();

		((AioActivity)context).scrollToServer(index);
		uiHandler.sendEvent(index, 101);
		runSingleThread(tester, resultHolder, index);
		
		(new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (!isServerDone(index)) {
					markServerDone(index);
			    	
					// cancel records the partial result through onCancel, and the next line stores
					// the same totals again, because accumulate runs only once.
					tester.cancel();
					
		    		recordSpeed(index, resultHolder);

		    		singleIndex ++;
	        		runSingle(tester);
		    	}
				
			}
		}, speedTimeoutSeconds * 1000);
		
	}
	
	/**
	 * Builds the test URL from the host name and the configured file path, but HttpSpeedTester
	 * receives only the host name. Each call makes a new session that adds into the given holder.
	 */
	private void runSingleThread(SpeedTester tester, SpeedResult resultHolder, Integer index) {
		ShadowSocksServer s = ServerConfigManager.servers.get(index);
		Log.d("SpeedTestService", "runSingleThread " + s.displayName);	
		
        String url = "http://" + s.hostName + AioApplication.instance.getTestFilePath(); 
        if (AioApplication.instance.isBypassIsp()) {
    		// The timestamp query makes each request URL distinct.
    		url = url + "?its=" + System.currentTimeMillis();
        }
		RequestJob job = tester.createJob(tester, tester instanceof HttpSpeedTester ? s.hostName : url, resultHolder, index);
		
		job.run();
		
	}
	
	/**
	 * Truncates bytes per millisecond to an int for the speed field, then sends 103 so the handler
	 * shows it and checks for completion.
	 */
	protected void recordSpeed(Integer idx, SpeedResult resultHolder) {
		int speed = (int)(resultHolder.getSpeed());
	
		Log.d("SpeedTestService", "speed is " + speed + " , " + resultHolder.bytes);
		
		ServerConfigManager.servers.get(idx).speed = speed;
		uiHandler.sendStatus(idx, 103);
	}
	
	/**
	 * Runs on the main thread, so the handler built in startTests binds to the main looper;
	 * AioApplication.aioActivity must be an AioActivity.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	SpeedTestService.loadSpeedSettings();
    	
    	startIndex = intent.getIntExtra("idxStart", 0);
    	
    	this.startTests(AioApplication.aioActivity);

    	// Either the app's close action or device shutdown stops the run.
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("ocvpnaio.close.speed");
    	filter.addAction(Intent.ACTION_SHUTDOWN);
		this.stopReceiver = new BroadcastReceiver() {
	    	
	    	@Override
	    	public void onReceive(Context context, Intent intent) {
	    		unregisterStopReceiver();
	    		stopSelf();
	    	}
	    };
		this.registerReceiver(this.stopReceiver, filter);		

        // a test needs the screen that started it, so the system does not restart it after the process dies
        return START_NOT_STICKY;
    }
    
    /**
     * The handler must exist before beginTests, because runSingle sends its first event right
     * away; the speed and ping passes then run at the same time.
     */
    private void startTests(Context context) {
    	this.uiHandler = new SpeedTestHandler((AioActivity) context, this);
    	this.beginTests(context);
        this.startPing();
    }

    private void startPing() {
    	pingIndex = startIndex;
    	pingAllServers();
    }
    
    /**
     * Every index starts as not done so isServerDone can unbox it. isAntiObstruction selects the
     * multi-connection HttpSpeedTester; otherwise a single Ion download is used.
     */
    public void beginTests(Context context) {
    	singleIndex = startIndex;
    	
		for (int i = 0; i < ServerConfigManager.servers.size(); i++) {
			serverStatus.put(i, false);
		}
		
		SpeedTester tester;
		if (AioApplication.instance.isAntiObstruction()) {
			tester = new HttpSpeedTester();
		} else {
			tester = new IonSpeedTester();
		}
		
    	tester.init(context);
    	runSingle(tester);
	}
	

}
