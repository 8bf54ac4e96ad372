/*
 * Records the time of each search-box edit and posts a DelayedSearch 1100 ms later; lastChangeTime
 * is shared with those runs so only the last run in a burst filters.
 */
package com.calletro.vpn;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

class SearchWatcher implements TextWatcher {
    final AioSettingActivity.PrefFragment.ProxySettingsDialog dialog;

    SearchWatcher(AioSettingActivity.PrefFragment.ProxySettingsDialog dialog) {
        this.dialog = dialog;
    }

    long lastChangeTime;
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        lastChangeTime = System.currentTimeMillis();
        // new Handler() binds to the calling thread's looper; these callbacks run on the UI
        // thread, so the rebuild runs there too.
        Handler h = new Handler();
        h.postDelayed(new DelayedSearch(this, editable), 1100);
    }

}
