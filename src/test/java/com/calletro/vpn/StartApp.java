package com.calletro.vpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.calletro.archievpnfree.go.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The app's start on its host, Robolectric (not part of the test run): boots AioActivity from its
 * launcher intent with the stand-in server, lets the main looper run until the servers are listed,
 * and saves target/start/main.png and the status line in target/start/status.txt.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        pastFirstRun();
        AioActivity activity = launchMain().get();
        waitFor("the server list", () -> activity.serverAdapter.getCount() > 0);
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start");
        out.mkdirs();
        try (FileOutputStream png = new FileOutputStream(new File(out, "main.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        String status = ((TextView) activity.findViewById(R.id.connectStats)).getText().toString();
        Files.write(new File(out, "status.txt").toPath(), (status + "\n").getBytes(StandardCharsets.UTF_8));
        System.out.println("status line: " + status + "; screen saved in target/start/main.png");
    }
}
