package com.calletro.vpn;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calletro.archievpnfree.go.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Rows of the server list. Its positions are the indexes of ServerConfigManager.servers, which
 * applySortMode sorts in place, so the speed test can find a server's row by its index.
 */
public class ServerListAdapter extends ArrayAdapter<ShadowSocksServer>
        implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
    static final int SORT_GROUP = 0;
    static final int SORT_COUNTRY = 1;
    // the speed-test spinner's positions follow these: speed, ping, stability
    static final int SORT_SPEED = 2;

    AioActivity activity;
    int selectedPosition = 0;
    boolean resLoaded;
    private final int resource;
    private boolean spinnerShown;

    public ServerListAdapter(AioActivity activity, int resource) {
        super(activity, resource);
        this.activity = activity;
        this.resource = resource;
    }

    public void setActivity(AioActivity activity) {
        this.activity = activity;
    }

    public void scheduleRefresh() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void applySortMode(int mode) {
        AioApplication.instance.setSortType(mode);
        Comparator<ShadowSocksServer> comparator =
                mode == SORT_GROUP ? new ShadowSocksServer.GroupComparator(false)
                : mode == SORT_COUNTRY ? new ShadowSocksServer.CountryComparator(true)
                : mode == SORT_SPEED + 1 ? new ShadowSocksServer.PingComparator()
                : mode == SORT_SPEED + 2 ? new ShadowSocksServer.StabilityComparator()
                : new ShadowSocksServer.SpeedComparator();
        synchronized (ServerConfigManager.servers) {
            if (AioApplication.instance.isOnlyShowCn()) {
                Iterator<ShadowSocksServer> it = ServerConfigManager.servers.iterator();
                while (it.hasNext()) {
                    if (!it.next().isCn()) {
                        it.remove();
                    }
                }
            }
            Collections.sort(ServerConfigManager.servers, comparator);
            clear();
            addAll(ServerConfigManager.servers);
        }
    }

    /** The view with viewId in the row of server index; a detached row when that row is off screen. */
    public View getItemView(int index, int viewId) {
        ListView listView = (ListView) activity.findViewById(R.id.serverListView);
        View row = listView.getChildAt(index - listView.getFirstVisiblePosition());
        if (row == null) {
            row = LayoutInflater.from(activity).inflate(resource, listView, false);
        }
        return row.findViewById(viewId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        ShadowSocksServer server = getItem(position);
        TextView name = (TextView) row.findViewById(R.id.serverName);
        name.setText(server.displayName);
        name.setTypeface(AioApplication.instance.getTypeface());
        server.updateSpeedDisplay((TextView) row.findViewById(R.id.speedValue));
        server.updatePingDisplay((TextView) row.findViewById(R.id.pingValue));
        server.updateStableDisplay((TextView) row.findViewById(R.id.stableValue));
        row.setBackgroundColor(position == selectedPosition && AioActivity.selectedServer != null ? 0xFFB3E5FC : 0x00000000);
        return row;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedPosition = position;
        activity.setServer(getItem(position));
        notifyDataSetChanged();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // the spinner reports its first position when it is laid out; that keeps the saved sort
        if (!spinnerShown) {
            spinnerShown = true;
            return;
        }
        applySortMode(SORT_SPEED + position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    class ServerSortClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            applySortMode(v.getId() == R.id.sortByGroupButton ? SORT_GROUP : SORT_COUNTRY);
        }
    }
}
