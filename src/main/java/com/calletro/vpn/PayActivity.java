/*
 * Shows a purchase screen with four plan rows and a set of pay-type buttons, then hands a chosen
 * plan to a separate payment app through explicit intents. At create time the pay-type flags
 * (static, so shared by every instance for the process lifetime) are set from a stored JSON config
 * or a comma-separated metadata string, and setupPayTypes turns them into buttons. Plan data is
 * fetched once into the static payItems list and bound to the rows on every resume. Tapping a pay
 * type checks for a newer bundled payment app, asks for confirmation and a coupon, requests a
 * server payload, and dispatches by the button's tag. When the payment app cannot be resolved, the
 * user is sent to a store page or to installing the bundled package.
 */
package com.calletro.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calletro.archievpnfree.go.R;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends Activity {

    /**
     * Loaded once by getTypeface and reused for every row and pay-type label.
     */
    Typeface typeface;
    /**
     * One holder per inflated plan row, in row order. The position in this list is the index used
     * against payItems in bindItemViews and getSelectedItem.
     */
    List<PayItemHolder> itemHolders = new ArrayList<>();

    /**
     * These flags start true and stay true unless a config parse or the metadata flag string
     * overwrites them. Being static, a value set by one instance is still in effect for the next
     * one.
     */
    static boolean googleWalletEnabled = true;
    static boolean paypalEnabled = true;
    static boolean alipayEnabled = true;
    static boolean tenpayEnabled = true;
    static boolean bankPayEnabled = true;
    static boolean cardPayEnabled = true;
    static boolean fortumoEnabled = true;
    static boolean wapsWalletEnabled = true;
    /**
     * Cached plan list shared across instances. It stays null until the first fetch succeeds, and
     * a null value makes refreshPayItems and showBuyConfirm start a fetch.
     */
    static List<AioPayItem> payItems;
    /**
     * Created in onCreate before setupPayTypes runs, because createPayTypeView attaches it to
     * every pay-type view.
     */
    PayTypeClickListener payTypeListener;

    /**
     * Store id used by openMarket. It is set only by parsePayConfigJson. While it is null or
     * blank, the install dialog installs the bundled package instead.
     */
    String downloadSource = null;
    /**
     * When true, the install dialog skips the store even if downloadSource is set.
     */
    boolean sourceLocal = false;

    private static final String PAY_PACKAGE = "com.calletro.ocvpnaio.allpay.archie";

    /**
     * Row views plus the sku last bound to that row. The sku is filled by bindItemViews and is
     * null until then.
     */
    public static class PayItemHolder {
        RadioButton radio;
        Button price;
        TextView priceOrg;
        String sku;
    }

    /**
     * Maps the four known sku ids to localized titles. Any other sku is returned unchanged and
     * shown as its raw id.
     */
    private String localizeSku(String sku) {
        if (sku.equals("vip_all_1_month")) return getString(R.string.vip_all_1_month);
        if (sku.equals("vip_all_3_month")) return getString(R.string.vip_all_3_month);
        if (sku.equals("vip_all_6_month")) return getString(R.string.vip_all_6_month);
        if (sku.equals("vip_all_12_month")) return getString(R.string.vip_all_12_month);
        return sku;
    }

    private void hidePointsPay() {
        ((TextView) findViewById(R.id.pointsPayTitle)).setVisibility(View.GONE);
        LinearLayout moneyWrap = (LinearLayout) findViewById(R.id.pointsPayContent);
        moneyWrap.setVisibility(View.GONE);
    }

    private void hideMoneyPay() {
        ((TextView) findViewById(R.id.moneyPayTitle)).setVisibility(View.GONE);
        LinearLayout pointsWrap = (LinearLayout) findViewById(R.id.moneyPayContent);
        pointsWrap.setVisibility(View.GONE);
    }

    /**
     * The rows are not in a RadioGroup, so mutual exclusion comes from ExclusiveCheckListener.
     * Each radio's id is replaced with its row index 0 to 3, and that index is what the listener
     * compares.
     */
    private void initItemViews() {
        ((RadioButton) findViewById(R.id.buyPointsRadio)).setChecked(true);

        LinearLayout itemsWrap = (LinearLayout) findViewById(R.id.payItemsWrap);
        ExclusiveCheckListener listener = new ExclusiveCheckListener();

        // Exactly four rows are built, so bindItemViews can bind at most four items.
        for(int i = 0; i < 4; i++) {
            RelativeLayout item = (RelativeLayout) getLayoutInflater().inflate(R.layout.pay_item, itemsWrap, false);
            PayItemHolder holder = new PayItemHolder();
            holder.radio = (RadioButton) item.findViewById(R.id.payItemDesc);
            holder.radio.setOnCheckedChangeListener(listener);
            holder.radio.setId(i);
            holder.radio.setTypeface(typeface);

            holder.price = (Button) item.findViewById(R.id.itemPrice);
            holder.price.setTypeface(typeface);
            holder.priceOrg = (TextView) item.findViewById(R.id.itemPriceOrg);
            holder.priceOrg.setTypeface(typeface);
            // The original price is drawn struck through, next to the displayed price.
            holder.priceOrg.setPaintFlags(holder.priceOrg.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);

            itemsWrap.addView(item);
            itemHolders.add(holder);
        }
        // The fourth row (index 3) starts selected. Checking it fires the listener, which unchecks
        // the other rows.
        itemHolders.get(3).radio.setChecked(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("PayActivity", "onCreate");

        // Without an application instance the screen shows only the install notice, with both pay
        // sections hidden, and skips all config and item loading.
        if (AioApplication.instance == null) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_pay);

            hideMoneyPay();
            hidePointsPay();
            findViewById(R.id.ensurePayApkInstallTitle).setVisibility(View.VISIBLE);
            return;
        }

        // The application must be initialised before getTypeface, isChinaRegion and the pref reads
        // below use it.
        AioApplication.init(getApplication());
        typeface = getTypeface();
        AioApplication.payActivity = this;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        payTypeListener = new PayTypeClickListener();
        initItemViews();

        // The points section starts hidden; setupPayTypes shows it again only when the tag-6 pay
        // type is enabled.
        hidePointsPay();

        String configStr;
        // The stored config has a separate key per region. If no config is stored, the metadata
        // flag string is used instead, and downloadSource then stays null.
        if (AioApplication.instance.isChinaRegion()) {
            configStr = AioApplication.instance.getPrefString("paymentCfgCn", null);
        } else {
            configStr = AioApplication.instance.getPrefString("paymentCfg", null);
        }
        if (configStr != null) {
            parsePayConfigJson(configStr);
        } else {
            setPayFlagByConfig(ServerConfigManager.readMetaData(this, "paymentFlags"));
        }

        // Runs after the flags are final, because each flag is read only here when the buttons are
        // added.
        setupPayTypes();
    }

    public Typeface getTypeface() {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-Regular.ttf");
        }
        return typeface;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so rows are rebound with the current single-coupon percentage
        // after returning from the payment app.
        refreshPayItems();
    }

    public void refreshPayItems() {
        if (payItems == null) {
            loadPayItems();
        } else {
            applyPayItems(payItems);
        }
    }

    /**
     * Each item gets its localized title and a price multiplier of 1 when there is no single
     * coupon, otherwise that coupon's percentage. Only after that are the rows rebound.
     */
    public void applyPayItems(List<AioPayItem> items) {
        for (AioPayItem item : items) {
            item.init(localizeSku(item.sku),
                    AioApplication.singleCoupon == null ? 1 : AioApplication.singleCoupon.pricePercentage);
        }
        bindItemViews(items);
    }

    /**
     * Items map to rows by position, so the list must hold no more items than the four rows. Rows
     * past the end of a shorter list keep their earlier text and sku.
     */
    private void bindItemViews(List<AioPayItem> items) {
        int i = 0;
        for (AioPayItem item : items) {
            PayItemHolder holder = itemHolders.get(i);
            holder.sku = item.sku;
            holder.radio.setText(item.desc);
            holder.price.setText(item.getPriceForDisplay());
            holder.priceOrg.setText(item.getPriceOrg());
            i++;
        }
    }

    /**
     * Each button is tagged with its pay-type code (0 to 7). Buttons are added in this order, not
     * in tag order. requestPayload and showBuyConfirm dispatch on these tags.
     */
    private void setupPayTypes() {
        LinearLayout payTypeWrap = (LinearLayout) findViewById(R.id.payTypeWrap);
        if (googleWalletEnabled) {
            payTypeWrap.addView(createPayTypeView(payTypeWrap, 0, R.drawable.pay_wallet, R.string.pay_google));
        }
        if (alipayEnabled) {
            payTypeWrap.addView(createPayTypeView(payTypeWrap, 2, R.drawable.pay_logo_alipay, R.string.pay_alipay));
        }
        if (paypalEnabled) {
            payTypeWrap.addView(createPayTypeView(payTypeWrap, 1, R.drawable.pay_paypal, R.string.pay_paypal));
        }
        if (cardPayEnabled) {
            payTypeWrap.addView(createPayTypeView(payTypeWrap, 5, R.drawable.pay_logo_cardpay, R.string.pay_cardpay));
        }
        if (tenpayEnabled) {
            payTypeWrap.addView(createPayTypeView(payTypeWrap, 3, R.drawable.pay_logo_tenpay, R.string.pay_tenpay));
        }
        if (bankPayEnabled) {
            payTypeWrap.addView(createPayTypeView(payTypeWrap, 4, R.drawable.pay_logo_bankpay, R.string.pay_bankpay));
        }
        if (wapsWalletEnabled) {
            payTypeWrap.addView(createPayTypeView(payTypeWrap, 7, R.drawable.pay_wapswallet, R.string.pay_wapswallet));
        }

        // Tag 6 goes into the separate points section and makes that section visible again,
        // undoing the hidePointsPay call in onCreate.
        if (fortumoEnabled) {
            LinearLayout pointsPayTypeWrap = (LinearLayout) findViewById(R.id.pointsPayTypeWrap);
            pointsPayTypeWrap.addView(createPayTypeView(pointsPayTypeWrap, 6, R.drawable.pay_fortumo, R.string.mobile_billing));
            ((TextView) findViewById(R.id.pointsPayTitle)).setVisibility(View.VISIBLE);
            LinearLayout pointsWrap = (LinearLayout) findViewById(R.id.pointsPayContent);
            pointsWrap.setVisibility(View.VISIBLE);
        }
    }

    public View createPayTypeView(LinearLayout parent, int payType, int resIdIcon, int resIdText) {
        View payTypeView = this.getLayoutInflater().inflate(R.layout.pay_type_item, parent, false);
        // The tag is boxed as an Integer. showBuyConfirm reads it back by parsing its string form.
        payTypeView.setTag(payType);
        payTypeView.setOnClickListener(payTypeListener);
        ((ImageView)payTypeView.findViewById(R.id.payTypeIcon)).setBackgroundResource(resIdIcon);
        ((TextView)payTypeView.findViewById(R.id.payTypeText)).setText(resIdText);
        TextView go = (TextView) payTypeView.findViewById(R.id.payGo);
        go.setTypeface(getTypeface());
        return payTypeView;
    }

    public boolean canResolveIntent(Intent intent) {
        // Because the callers set an explicit package, this succeeds only when the payment package
        // is installed and declares an activity for the action.
        List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo != null && !resolveInfo.isEmpty();
    }

    /**
     * Each start method follows the same pattern: set an action and the payment package on the
     * prepared intent, add server URLs built from rootUrl and metadata keys, then launch it or
     * offer the install dialog.
     */
    private void startGoogleWalletPay(Intent intent) {
        intent.setAction("com.calletro.ocvpnaio.pay.googlewallet");
        intent.setPackage(PAY_PACKAGE);
        IntentArgs.putConsumeUrl(intent, ServerConfigManager.rootUrl + "/consume");
        IntentArgs.putConsumeMultiUrl(intent, ServerConfigManager.rootUrl + "/consumemulti");
        IntentArgs.putGoogleWalletKey(intent, ServerConfigManager.readMetaData(this, "GoogleWalletKey"));
        if (canResolveIntent(intent)) {
            startActivity(intent);
        } else {
            showInstallDialog();
        }
    }

    private void startFortumoPay(Intent intent) {
        intent.setAction("com.calletro.ocvpnaio.pay.fortumo");
        intent.setPackage(PAY_PACKAGE);
        IntentArgs.putIdentity(intent, AioApplication.instance.getDeviceId());
        IntentArgs.putCallbackUrl(intent, ServerConfigManager.rootUrl + "/fortumoclient");
        IntentArgs.putFortumoServiceId(intent, ServerConfigManager.readMetaData(this, "FortumoServiceId"));
        IntentArgs.putFortumoSecret(intent, ServerConfigManager.readMetaData(this, "FortumoAppSecret"));
        if (canResolveIntent(intent)) {
            startActivity(intent);
        } else {
            showInstallDialog();
        }
    }

    private void startPaypalPay(Intent intent) {
        intent.setAction("com.calletro.ocvpnaio.pay.paypal");
        intent.setPackage(PAY_PACKAGE);
        IntentArgs.putPaypalUrl(intent, ServerConfigManager.rootUrl + "/paypal");
        if (canResolveIntent(intent)) {
            startActivity(intent);
        } else {
            showInstallDialog();
        }
    }

    private void startWapsPay(Intent intent) {
        intent.setAction("com.calletro.ocvpnaio.pay.wapspay");
        intent.setPackage(PAY_PACKAGE);
        IntentArgs.putCallbackUrl(intent, ServerConfigManager.rootUrl + "/wapspaycallback");
        if (canResolveIntent(intent)) {
            startActivity(intent);
        } else {
            showInstallDialog();
        }
    }

    /**
     * Unlike the other start methods, an unresolved intent here falls back to startWapsPay. That
     * call overwrites the action and adds the wapspay callback URL, and it shows the install
     * dialog only if that action also cannot be resolved.
     */
    private void startPingppPay(Intent intent) {
        intent.setAction("com.calletro.ocvpnaio.pay.pingpppay");
        intent.setPackage(PAY_PACKAGE);
        IntentArgs.putPingppUrl(intent, ServerConfigManager.rootUrl + "/pingppcharge");
        if (canResolveIntent(intent)) {
            // Failures during launch are only logged, so the user sees nothing happen.
            try {
                startActivity(intent);
            } catch (Exception e) {
                Log.e("PayActivity", "checkAndStartPingppPay startActivity err", e);
                e.printStackTrace();
            }
        } else {
            startWapsPay(intent);
        }
    }

    /**
     * Only ActivityNotFoundException is turned into false; any other exception from startActivity
     * propagates.
     */
    private boolean tryStartActivity(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException anf) {
            return false;
        }
    }

    /**
     * Tries the store app's market: URI first, then the web details page for the same id, and
     * shows a toast if neither can be opened.
     */
    private void openMarket() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + downloadSource));
        if (!tryStartActivity(intent)) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + downloadSource));
            if (!tryStartActivity(intent)) {
                Toast.makeText(this, R.string.market_not_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showInstallDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage(R.string.payment_install_msg);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A blank or null source, or sourceLocal set to true, sends the user to installing
                // the bundled package instead of the store.
                if (!sourceLocal && downloadSource != null && !downloadSource.trim().equals("")) {
                    openMarket();
                } else {
                    requestInstallPermission();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns true only when it has shown the update prompt, which then takes over the flow. A
     * false result lets onClick go straight to the buy confirmation.
     */
    private boolean checkPayApkUpdate() {
        try {
            String versionFilePath = "paybin.info";
            InputStream isVerStream = this.getAssets().open(versionFilePath, 3);
            if (isVerStream == null) return false;
            // Lines starting with '#' are skipped. Other lines are split on ':' with the package
            // name in field 1 and the version code in field 2, for example "x:pkg:12" gives 12.
            List<String> lines = org.apache.commons.io.IOUtils.readLines(isVerStream);

            int versionCode = 0;
            for(String line : lines) {
                if (line.trim().startsWith("#")) {
                    continue;
                }

                String[] parts = line.split(":");
                String pkgName = parts[1].trim();
                if (pkgName.equalsIgnoreCase("com.calletro.ocvpnaio.allpay.archie")) {
                    // parts[2] is not trimmed, so a trailing space makes parseInt throw. The catch
                    // below then returns false and no update is offered.
                    versionCode = Integer.parseInt(parts[2]);
                    break;
                }
            }

            // If the payment package is not installed, getPackageInfo throws
            // NameNotFoundException, which is caught and yields false. Installation is then
            // handled later by the install dialog.
            PackageInfo packageInfo =
                    getApplicationContext().getPackageManager().getPackageInfo("com.calletro.ocvpnaio.allpay.archie", PackageManager.GET_GIDS);
            if (packageInfo == null) {
                return false;
            }

            int existsCode = packageInfo.versionCode;
            // If no line matched, versionCode stays 0 and no update prompt appears for any
            // installed version. Cancel continues to the buy confirmation and OK starts the
            // install.
            if(versionCode > existsCode) {
                new AlertDialog.Builder(this).setMessage(R.string.pay_apk_update_message).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        payTypeListener.showBuyConfirm();
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestInstallPermission();
                    }
                }).show();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Expects entries like "GW-on, PP-off". That string gives GW to "on" and PP to "off", so PP is
     * disabled and every other code stays enabled. An entry with no '-' or a null string throws,
     * and the catch turns every flag back on.
     */
    private void setPayFlagByConfig(String payFlags) {
        try {
            Map<String, String> payFlagsMap = new HashMap<>();
            for (String option : payFlags.split(",")) {
                payFlagsMap.put(option.trim().split("-")[0].trim(), option.trim().split("-")[1].trim());
            }
            googleWalletEnabled = isFlagEnabled("GW", payFlagsMap);
            paypalEnabled = isFlagEnabled("PP", payFlagsMap);
            alipayEnabled = isFlagEnabled("AP", payFlagsMap);
            tenpayEnabled = isFlagEnabled("TP", payFlagsMap);
            bankPayEnabled = isFlagEnabled("BK", payFlagsMap);
            cardPayEnabled = isFlagEnabled("CD", payFlagsMap);
            fortumoEnabled = isFlagEnabled("FM", payFlagsMap);
            wapsWalletEnabled = isFlagEnabled("WW", payFlagsMap);
        } catch (Exception e) {
            googleWalletEnabled = alipayEnabled = paypalEnabled = tenpayEnabled =
                    bankPayEnabled = cardPayEnabled = fortumoEnabled = wapsWalletEnabled = true;
            e.printStackTrace();
            Log.e("PayActivity", "setPayFlagByConfig err");
        }
    }

    /**
     * Missing keys count as enabled. Only the value "off", in any letter case, disables a key.
     */
    private boolean isFlagEnabled(String key, Map<String, String> payFlags) {
        if (!payFlags.containsKey(key)) {
            return true;
        }
        String value = payFlags.get(key);
        return !"off".equalsIgnoreCase(value);
    }

    /**
     * Bundles everything the payment app needs: the payload identity from the server, the item,
     * the pay-type tag, the typed coupon, server URLs, the account name and this app's resource
     * package name.
     */
    private Intent buildPayIntent(int payType, String identity, AioPayItem item, String couponCode) {
        Intent intent = new Intent();
        IntentArgs.putIdentity(intent, identity);
        IntentArgs.putItem(intent, item);
        IntentArgs.putPayType(intent, payType);
        IntentArgs.putCouponCode(intent, couponCode);
        IntentArgs.putPayloadUrl(intent, ServerConfigManager.rootUrl + "/payload");
        IntentArgs.putAccountName(intent, AioApplication.accountName);
        IntentArgs.putAppName(intent, this.getResources().getResourcePackageName(R.string.app_name));
        IntentArgs.putBaseUrl(intent, ServerConfigManager.rootUrl);
        IntentArgs.putVersion(intent, "222-1.6.22");
        return intent;
    }

    /**
     * Sends the sku, the typed coupon and any single-coupon code. On a JSON reply the spinner
     * dialog is dismissed before the payload is read, so a reply without "payload" closes the
     * dialog and launches nothing.
     */
    private void requestPayload(final AlertDialog dialog, final String couponCode,
                                final AioPayItem item, final int payType) {
        String singleCouponCode = AioApplication.singleCoupon == null ? null : AioApplication.singleCoupon.couponCode;
        ApiRequests.requestPayload(item.sku, couponCode, singleCouponCode, new ResponseHandler(new ResponseHandler.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                Log.d("PayActivity", "requestPayload success");
                try {
                    dialog.dismiss();
                    String identity = json.getString("payload");
                    Intent intent = buildPayIntent(payType, identity, item, couponCode);
                    // pay type codes are the tags set in setupPayTypes
                    if (payType == 4 || payType == 3
                            || payType == 5 || payType == 7) {
                        startWapsPay(intent);
                    } else if (payType == 0) {
                        startGoogleWalletPay(intent);
                    } else if (payType == 1) {
                        startPaypalPay(intent);
                    } else if (payType == 2) {
                        startPingppPay(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    /**
     * Below Android O no runtime permission is needed. From O on, the user is sent to the
     * unknown-sources settings screen with request code 1001 if this app may not yet install
     * packages.
     */
    private void requestInstallPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            installPayPackage();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!getPackageManager().canRequestPackageInstalls()) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())), 1001);
                return;
            }
        }
        installPayPackage();
    }

    private void installPayPackage() {
        // From Android N a content URI from the FileProvider is used, since that needs an
        // authority of package name plus ".fileprovider"; older versions get a plain file URI.
        boolean suggestUseContentProvider = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        File apkFile = null;
        try {
            // The encrypted asset is copied into app storage and decrypted to a separate file.
            // Errors are only logged, leaving apkFile null for the URI step.
            String inputFilePath = SharedUtils.copyAssetToFiles(this, "pay.eapk");
            ApkDecryptor decryptor = new ApkDecryptor("ARCFOUR", inputFilePath);
            apkFile = decryptor.decryptToFile();
        }
        catch(IOException ex) {
            Log.e("PayActivity", "installPayPackage IOException", ex);
        }
        catch(Exception ex) {
            Log.e("PayActivity", "installPayPackage Exception", ex);
        }
        Uri apkUri;
        if (suggestUseContentProvider) {
            apkUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
        }
        else {
            apkUri = Uri.fromFile(apkFile);
        }
        installIntent.setData(apkUri);
        // Lets the installer read the content URI, which it could not open otherwise.
        installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(installIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings request from requestInstallPermission is handled. Any result other
        // than RESULT_OK asks again, reopening settings while the permission is still missing.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                installPayPackage();
            }
            else {
                requestInstallPermission();
            }
        }
    }

    /**
     * Every pay type is ANDed with the install-age check, so all of them stay off until
     * isInstallOlderThan passes. Any JSONException stops parsing at that point and keeps the
     * values set so far.
     */
    private void parsePayConfigJson(String json) {
        try {
            JSONObject config = new JSONObject(json);
            // The key's value is passed unchanged to isInstallOlderThan.
            int validDays = config.getInt("validSecondsSinceInstall");
            boolean validTime = AioApplication.instance.isInstallOlderThan(validDays);
            googleWalletEnabled = getBooleanOr(config, "googleWalletOn", true) && validTime;
            alipayEnabled = getBooleanOr(config, "alipayOn", true) && validTime;
            paypalEnabled = getBooleanOr(config, "paypalOn", true) && validTime;
            cardPayEnabled = getBooleanOr(config, "cardOn", true) && validTime;
            tenpayEnabled = getBooleanOr(config, "tenpayOn", true) && validTime;
            bankPayEnabled = getBooleanOr(config, "bankOn", true) && validTime;
            fortumoEnabled = getBooleanOr(config, "fortumoOn", true) && validTime;
            wapsWalletEnabled = getBooleanOr(config, "wapsWalletOn", true) && validTime;

            // A missing payDownloadSource throws here after all flags have been set, leaving
            // downloadSource and sourceLocal unchanged.
            downloadSource = config.getString("payDownloadSource");
            sourceLocal = config.getBoolean("paySourceLocal") && validTime;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing key or a value that getBoolean cannot convert returns the default instead of
     * failing the whole config.
     */
    private boolean getBooleanOr(JSONObject json, String key, boolean dft) {
        try {
            return json.getBoolean(key);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("AioApplication", "getBoolean err " + key);
            return dft;
        }
    }

    /**
     * Holds state across one purchase flow. onClick records the tapped view, and showBuyConfirm
     * reads its tag later, including when it is called back from the update prompt's cancel
     * button.
     */
    class PayTypeClickListener implements View.OnClickListener {
        View clickedView;
        AioPayItem selectedItem;

        public void showBuyConfirm() {
            final int payType = Integer.parseInt(clickedView.getTag().toString());

            // Tag 6 skips plan selection and the payload request and launches its flow with an
            // empty intent.
            if (payType == 6) {
                Intent intent = new Intent();
                startFortumoPay(intent);
                return;
            }

            // Without a loaded plan list nothing is shown; the fetch starts and the user must tap
            // again once it arrives.
            if (payItems == null) {
                loadPayItems();
                return;
            }

            selectedItem = getSelectedItem();

            AlertDialog.Builder builder = new AlertDialog.Builder(PayActivity.this);
            builder.setTitle(R.string.buy_confirm);
            View dialogContent = getLayoutInflater().inflate(R.layout.dialog_buy_confirm, null);

            TextView descItem = (TextView) dialogContent.findViewById(R.id.buyItemTitle);
            descItem.setTypeface(AioApplication.instance.getTypeface());
            descItem.setText(selectedItem.desc);

            final EditText couponCode = (EditText) dialogContent.findViewById(R.id.couponCodeBuy);
            couponCode.setTypeface(AioApplication.instance.getTypeface());

            final ProgressWheel progressWheelBuy = (ProgressWheel) dialogContent.findViewById(R.id.progressWheelBuy);
            progressWheelBuy.setVisibility(View.GONE);

            builder.setView(dialogContent);

            builder.setCancelable(true);
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.setPositiveButton(R.string.buy_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.show();
            // The positive button's listener is replaced after show() so that tapping it does not
            // close the dialog. The dialog stays open with a spinner and hidden buttons until
            // requestPayload dismisses it.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    couponCode.setVisibility(View.GONE);

                    // This is the same EditText as couponCode, now hidden, and its text is still
                    // read as the typed coupon.
                    final EditText couponCodeField = (EditText) dialog.findViewById(R.id.couponCodeBuy);

                    final ProgressWheel progressWheel = (ProgressWheel) dialog.findViewById(R.id.progressWheelBuy);
                    progressWheel.setVisibility(View.VISIBLE);
                    progressWheel.spin();

                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);

                    requestPayload(dialog, couponCodeField.getText().toString(), selectedItem, payType);
                }
            });
        }

        @Override
        public void onClick(final View view) {
            clickedView = view;
            // When the update prompt is shown, its buttons decide the next step, so nothing more
            // happens here.
            if (checkPayApkUpdate()) {

            } else {
                showBuyConfirm();
            }
        }
    }

    class ExclusiveCheckListener implements RadioButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Checking one row unchecks all the others. Those unchecks call back here with
            // isChecked false, which does nothing, so the listener does not recurse.
            if (isChecked) {
                for (PayItemHolder holder : itemHolders) {
                    if (holder.radio.getId() != compoundButton.getId()) {
                        holder.radio.setChecked(false);
                    }
                }
            }
        }
    }

    /**
     * Returns the plan at the checked row's index, or the first plan if no row is checked. The
     * checked index must exist in payItems.
     */
    private AioPayItem getSelectedItem() {
        int i = 0;
        for (PayItemHolder holder : itemHolders) {
            if (holder.radio.isChecked()) {
                return payItems.get(i);
            }
            i++;
        }
        return payItems.get(0);
    }

    interface PayItemsCallback {
        void onItemsLoaded(List<AioPayItem> items);
    }

    private void fetchPayItems(final PayItemsCallback callback) {
        ApiRequests.requestPayItems(new ResponseHandler(new ResponseHandler.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                // Gson needs a TypeToken to build a typed List from the JSON array, which is
                // stored as a string under "payItems".
                Type itemListType = new TypeToken<List<AioPayItem>>(){}.getType();
                List<AioPayItem> newPayItems = null;
                try {
                    newPayItems = new Gson().fromJson(json.getString("payItems"), itemListType);
                    // The callback runs before applyPayItems, so the static cache is set before
                    // the rows are bound. A parse failure leaves the cache unchanged.
                    callback.onItemsLoaded(newPayItems);
                    applyPayItems(newPayItems);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    /**
     * Stores the fetched list in the static cache shared by all instances; later resumes reuse it
     * without fetching again.
     */
    private void loadPayItems() {
        fetchPayItems(new PayItemsCallback() {
            @Override
            public void onItemsLoaded(List<AioPayItem> items) {
                PayActivity.payItems = items;
            }
        });
    }
}
