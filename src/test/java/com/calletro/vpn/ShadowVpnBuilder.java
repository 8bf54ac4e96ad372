package com.calletro.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's VPN builder, which the host cannot run (it parses addresses with Android's own
 * libcore): keeps what the app asks of it and hands out a pipe as the tunnel.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    static final List<String> routes = new ArrayList<>();
    static final List<String> allowed = new ArrayList<>();
    static final List<String> disallowed = new ArrayList<>();
    static String address;
    /** The device gives no tunnel, as establish does when the app is no longer prepared. */
    static boolean refused;

    @RealObject
    VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String ip, int prefix) {
        address = ip + "/" + prefix;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String ip) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String ip, int prefix) {
        routes.add(ip + "/" + prefix);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String pkg) {
        allowed.add(pkg);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String pkg) {
        disallowed.add(pkg);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        return refused ? null : ParcelFileDescriptor.createPipe()[0];
    }

    static void reset() {
        routes.clear();
        allowed.clear();
        disallowed.clear();
        address = null;
        refused = false;
    }
}
