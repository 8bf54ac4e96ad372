/*
 * Shows a purchase screen with four subscription rows and hands purchases to the shared
 * BillingHelper singleton. onCreate registers this activity with the helper, inflates the four
 * rows into items in order and adds an info banner. onResume fills the rows from the helper's
 * cached inventory, or asks the helper to query one. showDetails binds rows by index to fixed
 * SKUs, so onCreate must have built all four rows first.
 */
package com.calletro.vpn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calletro.archievpnfree.go.R;

import billing.store.iab.util.model.ConfigCallbacks;
import billing.store.iab.util.model.ConfigDetails;

import java.util.ArrayList;
import java.util.List;

public class GoogleWalletActivity extends Activity {
    /**
     * Set after the first binding so later resumes and repeated showDetails calls do not bind the
     * rows again.
     */
    private boolean detailsLoaded;
    Typeface typeface;
    List<ItemHolder> items = new ArrayList<>(3);

    /**
     * When the SKU is missing from the inventory, the row keeps its layout defaults and gets no
     * click listener, so it cannot start a purchase.
     */
    private void bindItem(ConfigCallbacks inventory, ItemHolder item, String sku) {
        ConfigDetails details = inventory.getDetails(sku);
        if (details == null) {
            Log.e("HermesActivity", "HERMES: hermes details can not be found " + sku);
            return;
        }
        item.descView.setText(details.getDescription());
        item.buyButton.setText(details.getPrice());
        item.buyButton.setOnClickListener(new PurchaseClickListener(sku, details.getDescription()));
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * A null inventory is ignored without setting detailsLoaded, so a later call with real data
     * can still bind the rows.
     */
    public void showDetails(final ConfigCallbacks inventory) {
        if (!detailsLoaded && inventory != null) {
            // Index order must match the row order from onCreate; for example, the second row
            // (index 1) shows the three-month SKU.
            bindItem(inventory, items.get(0), "vip_all_1_month");
            bindItem(inventory, items.get(1), "vip_all_3_month");
            bindItem(inventory, items.get(2), "vip_all_6_month");
            bindItem(inventory, items.get(3), "vip_all_12_month");
            detailsLoaded = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results carrying the helper's request code are passed on; other results stop here.
        if (requestCode == BillingHelper.RequestCodes.requestCode) {
            BillingHelper.getInstance().handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("HermesActivity", "onCreate");
        this.typeface = FontUtils.getTypeface(this);
        FontUtils.applyActionBarTypeface(this, this.typeface);
        super.onCreate(savedInstanceState);
        // Registered before setContentView and initHelper, so the helper already refers to this
        // activity while it initialises.
        BillingHelper.getInstance().activity = this;
        setContentView(R.layout.buy_layout);
        BillingHelper.getInstance().initHelper(this, getIntent());
        LinearLayout banner = (LinearLayout) findViewById(R.id.buyLayoutParent);
        // Exactly four rows are created, matching the four indices that showDetails reads.
        for (int i = 0; i < 4; i++) {
            RelativeLayout line = (RelativeLayout) getLayoutInflater().inflate(R.layout.buy_item, banner, false);
            ItemHolder item = new ItemHolder();
            item.descView = (TextView) line.findViewById(R.id.buyItemDesc);
            item.descView.setTypeface(this.typeface);
            item.buyButton = (Button) line.findViewById(R.id.buyItemButton);
            banner.addView(line);
            this.items.add(item);
        }
        View line2 = getLayoutInflater().inflate(R.layout.buy_banner, banner, false);
        TextView line1_tv = (TextView) line2.findViewById(R.id.buyInfo1);
        line1_tv.setTypeface(this.typeface);
        TextView line2_tv = (TextView) line2.findViewById(R.id.buyInfo2);
        line2_tv.setTypeface(this.typeface);
        banner.addView(line2);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!this.detailsLoaded) {
            BillingHelper helper = BillingHelper.getInstance();
            // Read from a static field, so an inventory loaded during an earlier visit is reused
            // without a new query.
            ConfigCallbacks cachedInventory = BillingHelper.inventory;
            if (cachedInventory != null) {
                showDetails(cachedInventory);
            } else {
                // Only starts the query; this method binds nothing itself.
                helper.queryInventory();
            }
        }
    }

    public static class ItemHolder {
        TextView descView;
        Button buyButton;
    }

    class PurchaseClickListener implements View.OnClickListener {
        String sku;

        /**
         * desc is accepted but not stored; only the SKU reaches the purchase.
         */
        public PurchaseClickListener(String sku2, String desc) {
            this.sku = sku2;
        }

        @Override
        public void onClick(View v) {
            // Delegates to the helper's own listener with a null view, passing the SKU and the
            // arguments parsed from the intent that opened this screen.
            BillingHelper.getInstance().new PurchaseClickListener(this.sku, IntentArgs.fromIntent(GoogleWalletActivity.this.getIntent())).onClick(null);
        }
    }
}
