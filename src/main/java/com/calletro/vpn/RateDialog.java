package com.calletro.vpn;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.calletro.archievpnfree.go.R;

/** Opens the store page to rate this app, or the promoted app when the config says so. */
public class RateDialog implements View.OnClickListener {
    final Context context;
    final boolean fromRateButton;

    public RateDialog(Context context, boolean fromRateButton) {
        this.context = context;
        this.fromRateButton = fromRateButton;
    }

    @Override
    public void onClick(View v) {
        openMarket();
    }

    public void openMarket() {
        String pkg = AioApplication.instance.getRatePkgName();
        if (!AioApplication.instance.isRateToPromo() || pkg == null) {
            pkg = context.getPackageName();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.market_not_found, Toast.LENGTH_SHORT).show();
        }
    }
}
