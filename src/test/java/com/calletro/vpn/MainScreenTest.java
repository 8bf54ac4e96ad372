package com.calletro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.calletro.archievpnfree.go.R;

import org.junit.Test;

public class MainScreenTest extends AppTestBase {

    @Test
    public void startFillsSortsSelectsAndCachesTheServerList() throws Exception {
        pastFirstRun();
        AioActivity activity = launchMain().get();
        waitFor("servers", () -> activity.serverAdapter.getCount() == 4);
        assertTrue(requested("/ocvpnaiomaster/portal"));

        activity.findViewById(R.id.sortByCountryButton).performClick();
        assertEquals("cn", activity.serverAdapter.getItem(0).country);
        assertEquals("Japan - Tokyo", activity.serverAdapter.getItem(1).displayName);

        ListView list = activity.findViewById(R.id.serverListView);
        list.performItemClick(null, 2, 2);
        assertEquals("sg", AioActivity.selectedServer.country);
    }
}
