/*
 * Builds a plain-text diagnostic report with one "title: value" line per account, ping, locale,
 * build and device-id field. It writes the report to mail.txt in the app files directory and runs
 * chmod 755 on it through RootShell. The File is returned whenever it was constructed, even if
 * writing it failed.
 */
package com.calletro.vpn;

import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReportUtils {

    public static File createReportFile(AioActivity activity){
        File reportFile = null;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        StringBuilder builder = new StringBuilder();
        appendField(builder, "time", dateFormat.format(new Date()));
        appendField(builder, "user", AioApplication.accountName);
        // The expire line is left out when expireTime is null; other null values are written as
        // "null" by StringBuilder.
        if(AioApplication.expireTime != null){
            appendField(builder, "expire", dateFormat.format(new Date(AioApplication.expireTime)));
        }
        appendField(builder, "points", AioApplication.pingResult);
        appendField(builder, "locale", Locale.getDefault().toString());
        appendField(builder, "model", Build.MODEL);
        appendField(builder, "codename", Build.VERSION.CODENAME);
        appendField(builder, "release", Build.VERSION.RELEASE);
        appendField(builder, "sdk", Build.VERSION.SDK_INT);
        appendField(builder, "androidId", Settings.Secure.getString(activity.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID));
        appendField(builder, "deviceId", CommonUtils.getDeviceId(activity));
        appendField(builder, "did", activity.getAppState().getDeviceId());
        appendField(builder, "version", "222 1.6.22");
        appendField(builder, "packageName", AioApplication.getPackageName());

        try {
            reportFile = new File(SharedUtils.getFilesDirPath(activity) + "/mail.txt");
            org.apache.commons.io.FileUtils.writeStringToFile(reportFile, builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(reportFile != null){
            RootShell.execute("chmod 755 " + reportFile.getAbsolutePath());
        }

        return reportFile;
    }

    /**
     * Example: ("sdk", 30) appends "sdk: 30" and a newline; any object is added through its
     * toString.
     */
    private static void appendField(StringBuilder builder, String title, Object content){
        builder.append(title);
        builder.append(": ");
        builder.append(content);
        builder.append("\n");
    }
}
