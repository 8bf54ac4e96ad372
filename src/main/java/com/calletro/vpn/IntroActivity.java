/*
 * Shows a full-screen intro page whose image is chosen by a manifest meta-data value, and opens
 * AioActivity when the start button is tapped. Any pause of this screen records that the first run
 * has happened.
 */
package com.calletro.vpn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calletro.archievpnfree.go.R;

public class IntroActivity extends Activity {
    private void launchAioActivity() {
        startActivity(new Intent(getApplication(), AioActivity.class));
    }
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_intro);
        String packageName = getResources().getResourcePackageName(R.string.app_name);
        // The intro drawable name comes from the "IntroImg" meta-data entry
        String imgName = ServerConfigManager.readMetaData(this, "IntroImg");
        // getIdentifier returns 0 when no drawable has that name, which leaves the image view
        // without a background.
        int imgID = getResources().getIdentifier(imgName, "drawable", packageName);
        ImageView imageView = (ImageView) findViewById(R.id.appIntroIcon);
        imageView.setBackgroundResource(imgID);
        Button clickBut = (Button) findViewById(R.id.startNowButton);
        clickBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View src) {
                // Back handling runs first, which by default finishes this activity, so the intro
                // is not left under AioActivity in the back stack.
                IntroActivity.this.onBackPressed();
                launchAioActivity();
            }
        });
        Typeface typeface = AioApplication.instance.getTypeface();
        TextView textView = (TextView) findViewById(R.id.introAppDesc);
        textView.setTypeface(typeface);
        textView = (TextView) findViewById(R.id.introSignup);
        textView.setTypeface(typeface);
        TextView but = (TextView) findViewById(R.id.startNowButton);
        // Upper-cased in code so the label shows in capitals whatever case the string resource
        // uses.
        but.setText(getString(R.string.start_now).toUpperCase());
        but.setTypeface(typeface);
        // Hides the navigation and status bars while keeping a stable full-screen layout;
        // immersive mode lets a swipe bring the bars back for a while.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }
    @Override
    public void onPause() {
        Log.d("IntroActivity", "IntroActivity onStop");
        // Runs on every pause, not only after the button is tapped, so leaving the app from the
        // intro also marks the first run as done.
        AioApplication.instance.markFirstRun();
        super.onPause();
    }
}
