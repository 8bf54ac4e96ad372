package com.calletro.vpn;

import android.util.Log;

import java.io.File;
import java.io.OutputStream;

/**
 * Runs commands in the device's shell: its su when the device has one, else its sh. The commands
 * go to the shell's standard input. The device's bin folder is Android's own unless the
 * "device.bin" setting names another.
 */
public class RootShell {

    static File binDir() {
        return new File(System.getProperty("device.bin", "/system/bin"));
    }

    public static boolean isRooted() {
        return new File(binDir(), "su").canExecute() || new File("/system/xbin/su").canExecute();
    }

    /** Runs the commands and waits at most timeoutMillis; returns what they printed. */
    static String run(String commands, long timeoutMillis) {
        File shell = new File(binDir(), isRooted() ? "su" : "sh");
        try {
            Process process = new ProcessBuilder(shell.getAbsolutePath()).redirectErrorStream(true).start();
            OutputStream in = process.getOutputStream();
            in.write((commands + "\nexit\n").getBytes("UTF-8"));
            in.close();
            String output = org.apache.commons.io.IOUtils.toString(process.getInputStream(), "UTF-8");
            if (!process.waitFor(timeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                process.destroy();
            }
            return output;
        } catch (Exception e) {
            Log.e("RootShell", "run error " + shell, e);
            return null;
        }
    }

    public static String exec(String command) {
        return run(command, 60 * 1000);
    }

    public static String execute(String command) {
        return exec(command);
    }

    public static String runCommand(String command) {
        return exec(command);
    }

    public static String runArgs(String[] args) {
        StringBuilder command = new StringBuilder();
        for (String arg : args) {
            command.append(command.length() == 0 ? "" : " ").append("'").append(arg.replace("'", "'\\''")).append("'");
        }
        return exec(command.toString());
    }
}
