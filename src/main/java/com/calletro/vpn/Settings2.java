/*
 * A plain holder for VPN preference flags and two package-name sets, both starting empty.
 */
package com.calletro.vpn;

import java.util.HashSet;
import java.util.Set;

public class Settings2 {
    public boolean vpnAutoStart;
    public boolean notificationsEnabled;
    public boolean debugMode;
    public Set<String> allowedPackages = new HashSet<>();
    public Set<String> blockedPackages = new HashSet<>();

}
