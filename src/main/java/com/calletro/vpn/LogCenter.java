/*
 * Collects log entries grouped by type and uploads each group as one JSON batch on a background
 * task. addLog appends to a per-type list, and sendLogs later copies and removes that list under
 * the class lock, then sends it. A type passed to ignoreType stops receiving entries and has its
 * pending entries flushed once. flushLogs sends every type.
 */
package com.calletro.vpn;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LogCenter {

    /**
     * Maps each type to its entries not yet sent. A type's list is removed once it has been handed
     * to a batch.
     */
    static final Map<String, List<JsonConfigDump>> sessionLogs = new ConcurrentHashMap<>();
    /**
     * Membership is checked case-sensitively in addLog.
     */
    static final Set<String> ignoredTypes = new HashSet<>();
    static final Gson gson = new Gson();

    public static void startSession() {
        // Uses the application's stored activity as both the dump source and the context, so that
        // activity must already be set.
        addLog("newSession", new JsonConfigDump(AioApplication.aioActivity));
        sendLogs(AioApplication.aioActivity, "newSession");
    }

    // synchronized with sendLogs' copy and removal of a type's list, so no entry is lost
    public static synchronized void addLog(String type, JsonConfigDump dump) {
        if (ignoredTypes.contains(type)) {
            return;
        }
        List<JsonConfigDump> logs = sessionLogs.get(type);
        // The first entry of a type creates its list. A list removed by sendLogs is created again
        // on the next addLog.
        if (!sessionLogs.containsKey(type)) {
            logs = new ArrayList<JsonConfigDump>();
            sessionLogs.put(type, logs);
        }
        logs.add(dump);
    }

    public static void ignoreType(Context context, String type) {
        // The type is ignored before its pending entries are flushed, so no new entry can join the
        // list after the flush.
        ignoredTypes.add(type);
        sendLogs(context, type);
    }

    public static void addStepLog(String type, int step, String dst, String desc, String extraInfo) {
        JsonConfigDump jsonConfigDump = new JsonConfigDump();
        jsonConfigDump.putInt("STEP", step);
        jsonConfigDump.putString("DST", dst);
        jsonConfigDump.putString("DESC", desc);
        jsonConfigDump.putString("EXTRA", extraInfo);
        addLog(type, jsonConfigDump);
    }

    public static void flushLogs(Context context) {
        sendLogs(context, null);
    }

    public static void sendLogs(Context context, final String type) {
        new AsyncTask<String, String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... strings) {
                // a network call, so it is kept off the UI thread
                StatService2.fetchSpeakConfig(context);
                Log.i("SpeakLogCenter", "checkAndSendLog start " + type);
                // ConcurrentHashMap iterators tolerate concurrent changes, so addLog can run while
                // this loop removes entries.
                Iterator<Map.Entry<String, List<JsonConfigDump>>> it = sessionLogs.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, List<JsonConfigDump>> logsForType = it.next();
                    List<JsonConfigDump> logs = logsForType.getValue();
                    final String keyType = logsForType.getKey();
                    // The filter is case-insensitive, unlike addLog. For example, sendLogs with
                    // "newsession" also sends the entries stored under "newSession".
                    if (type != null && !type.equalsIgnoreCase(keyType)) continue;
                    if (!logs.isEmpty()) {
                        LogBatch batch = new LogBatch();
                        // Copying and removing under the same lock as addLog means an entry is
                        // either in this batch or goes into a new list.
                        synchronized (LogCenter.class) {
                            batch.entries.addAll(logs);
                            it.remove();
                        }
                        // The upload runs outside the lock, so logging is not blocked while
                        // sending.
                        ApiRequests.sendSpeakCommand(keyType, gson.toJson(batch));
                    }
                }
                return true;
            }
        }.execute();
    }
}
