/*
 * Runnable posted by SearchWatcher that rebuilds the proxy dialog's app list with the typed text
 * as its filter, but only when no later edit has happened.
 */
package com.calletro.vpn;

import android.text.Editable;

class DelayedSearch implements Runnable {
    final SearchWatcher watcher;
    final Editable editable;

    DelayedSearch(SearchWatcher watcher, Editable editable) {
        this.watcher = watcher;
        this.editable = editable;
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        long diff = now - watcher.lastChangeTime;
        // skip if the text changed again since this run was scheduled
        if (diff >= 1100) {
            AioSettingActivity.PrefFragment.AppListData data = watcher.dialog.buildAppList();
            data.filter = editable.toString();
            watcher.dialog.bindAdapter(data);
        }
    }
}
