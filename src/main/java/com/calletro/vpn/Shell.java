package com.calletro.vpn;

import java.io.File;

/** The iptables side of RootShell. */
public class Shell {

    public static String runCommand(String command) {
        return RootShell.exec(command);
    }

    public static String runCommandWithTimeout(String command, long timeoutMillis) {
        return RootShell.run(command, timeoutMillis);
    }

    public static String getIptables() {
        return new File(RootShell.binDir(), "iptables").getAbsolutePath();
    }

    /** Whether the device's iptables takes a REDIRECT target. */
    public static boolean hasRedirectSupport() {
        String output = runCommand(getIptables() + " -t nat -A OUTPUT -p udp --dport 54 -j REDIRECT --to 8154\n"
                + getIptables() + " -t nat -D OUTPUT -p udp --dport 54 -j REDIRECT --to 8154");
        return output != null && !output.contains("No chain/target/match");
    }
}
