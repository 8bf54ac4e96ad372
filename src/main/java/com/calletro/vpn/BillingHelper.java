/*
 * Connects a purchase helper object to the app's backend through a single shared instance. A click
 * first fetches a payload from a server URL and passes it to the helper. Reported items are sent
 * to the verify or payload URLs, and the four SKU ids are queried. Every method reads helper, so
 * initHelper must run first. Server URLs and the user name come from the intent of the activity
 * field, and results of queries are stored in the static inventory and shown on that activity.
 */
package com.calletro.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calletro.archievpnfree.go.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper implements f.a.a.a.b.d.g_2, f.a.a.a.b.d.h_2, f.a.a.a.b.d.f_2, f.a.a.a.b.d.d_2, f.a.a.a.b.d.e_2 {

    /**
     * Created lazily by getInstance and returned on every later call, so all callers share one
     * helper, activity and SKU list.
     */
    static BillingHelper instance;

    GoogleWalletActivity activity;
    f.a.a.a.b.d helper;

    /**
     * Static, so the last successful query result outlives any one BillingHelper or activity; only
     * e assigns it.
     */
    static f.a.a.a.b.f_2 inventory;

    /**
     * Fixed list of four SKU ids, filled by the constructor and passed to helper.v by
     * queryInventory.
     */
    final List<String> skus = new ArrayList<>();
    /**
     * Read by d before querying; while it is false, every successful result passed to d starts
     * queryInventory again.
     */
    boolean ready;

    public BillingHelper(){
        skus.add("vip_all_1_month");
        skus.add("vip_all_3_month");
        skus.add("vip_all_6_month");
        skus.add("vip_all_12_month");
    }

    public static BillingHelper getInstance(){
        if(instance != null){
            return instance;
        }else {
            return (instance = new BillingHelper());
        }
    }

    /**
     * When result.c() is true, only a code of 1 is logged; the item is ignored. Otherwise the same
     * info goes straight back into startPurchase, so helper.d is called with it again.
     */
    @Override
    public void a(f.a.a.a.b.e_2 result, f.a.a.a.b.g_2 info) {
        Log.d("Hermes", "HERMES: new hermes result: " + result + ", info: " + info);

        if (result.c()) {
            if (result.b() == 1) {
                Log.d("Hermes", "HERMES: new hermes canceled");
            }
        } else {
            startPurchase(info);
        }
    }

    /**
     * The result is only logged; the item is reported through reportPurchase whatever the result
     * holds.
     */
    @Override
    public void b(f.a.a.a.b.g_2 purchase, f.a.a.a.b.e_2 result) {
        Log.d("Hermes", "HERMES: hermes piggy result: " + result + ", info: " + purchase);
        reportPurchase(purchase, activity);
    }

    /**
     * Same as b for a list: the results are only logged and every item is reported in one
     * reportMultiPurchase request.
     */
    @Override
    public void c(List<f.a.a.a.b.g_2> list, List<f.a.a.a.b.e_2> results) {
        Log.d("Hermes", "HERMES: hermes piggy multi result: " + results + ", info: " + list);
        reportMultiPurchase(list, activity);
    }

    /**
     * On success this calls queryInventory, which may still return early on its own helper checks;
     * on failure only the message from result.a() is logged.
     */
    @Override
    public void d(f.a.a.a.b.e_2 result) {
        if(result.d()){
            Log.d("Hermes", "HERMES: setup success " + result.a());
            if(!ready){
                queryInventory();
            }
        }else {
            Log.d("Hermes", "HERMES: setup failed " + result.a());
        }
    }

    /**
     * On success, each item whose c() is 0 is collected and inv.c is called with its d() id.
     * Example: three items with c() values 0, 1, 0 give a list of two, which is passed to helper.e
     * after 5 seconds. A failed result changes nothing, so inventory keeps its earlier value.
     */
    @Override
    public void e(f.a.a.a.b.e_2 result, f.a.a.a.b.f_2 inv) {
        Log.d("Hermes", "HERMES: query res " + result.a()+" , inv: " + inv);
        if (result.d()) {
            final List<f.a.a.a.b.g_2> unconsumed = new ArrayList<>();
            for(f.a.a.a.b.g_2 product : inv.e()){
                Log.d("Hermes", "HERMES: onQueryInventoryFinished single " + product.d());

                if(product.c() == 0){
                    unconsumed.add(product);
                    inv.c(product.d());
                }
            }

            if(unconsumed.size() > 0){
                // consume the collected purchases after a delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        helper.e(unconsumed, BillingHelper.this);
                    }
                }, 5000);
            }

            // Stored whether or not an activity is attached; showDetails is called only when one
            // is.
            inventory = inv;
            if(activity != null){
                activity.showDetails(inv);
            }
        }
    }

    /**
     * A key carried by the intent wins. Without one, other packages load AppConfig and use
     * AppConfig.group as the key, while the one listed package only assigns AppConfig.group.
     */
    public void initHelper(Context context, Intent intent){
        String publicKey = IntentArgs.getPublicKey(intent);
        if(publicKey == null){
            if(context.getApplicationContext().getPackageName().equals("com.calletro.ocvpnaio.allpay")){
                AppConfig.group = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
            }else{
                AppConfig.loadConfig(context);
                publicKey = AppConfig.group;
            }
        }

        helper = new f.a.a.a.b.d(context, publicKey);
        helper.y(this);
    }

    /**
     * While helper.m() is true this shows a toast and returns false. It needs the activity field
     * set, since the toast goes through it.
     */
    public boolean canPurchase(){
        if(helper.m()){
            activity.showToast(R.string.purchase_in_async);
            return false;
        }else {
            return true;
        }
    }

    public void startPurchase(f.a.a.a.b.g_2 info){
        Log.d("Hermes", "HERMES: start piggy one "+ info+" , "+info.e()+" , "+info.d());
        helper.d(info, this);
    }

    /**
     * Each item becomes a() + "_ocvpnaio_" + e(); for example "p1" and "t1" give "p1_ocvpnaio_t1".
     * The strings are sent as one JSON array under payloads, using setRetry(10, 1000), and the
     * reply is ignored. URL and userName come from the field activity's intent and packageName
     * from the parameter.
     */
    public void reportMultiPurchase(List<f.a.a.a.b.g_2> purchases, final Activity activity) {
        AioHttp.RequestBuilder aioHttp = AioHttp.builder();
        aioHttp.setRetry(10, 1000);

        Map<String, String> params = new HashMap<>();
        // The anonymous TypeToken subclass keeps the List<String> generic type, which Gson needs
        // to serialize the list as a JSON string array.
        final Type lt = new TypeToken<List<String>>() {}.getType();
        List<String> payloads = new ArrayList<>();
        for(f.a.a.a.b.g_2 purchase : purchases){
            payloads.add(purchase.a() + "_ocvpnaio_" + purchase.e());
        }

        params.put("payloads", new Gson().toJson(payloads, lt));
        params.put("userName", IntentArgs.getUserName(this.activity.getIntent()));
        params.put("packageName", activity.getApplicationContext().getPackageName());

        aioHttp.getAsyncWithParams(IntentArgs.getPayloadUrl(this.activity.getIntent()), params, new ResponseHandler(new ResponseHandler.JsonCallback() {
            @Override
            public void onJson(JSONObject jsonObject) {

            }
        }));
    }

    /**
     * Sends a() as payload and e() as token to the verify URL with setRetry(10, 2000) and ignores
     * the reply. As in reportMultiPurchase, the two activity references supply different fields.
     */
    public void reportPurchase(f.a.a.a.b.g_2 purchase, final Activity activity) {
        AioHttp.RequestBuilder aioHttp = AioHttp.builder();
        Map<String, String> params = new HashMap<>();

        aioHttp.setRetry(10, 2000);

        params.put("payload", purchase.a());
        params.put("token", purchase.e());
        params.put("userName", IntentArgs.getUserName(this.activity.getIntent()));
        params.put("packageName", activity.getApplicationContext().getPackageName());

        aioHttp.getAsyncWithParams(IntentArgs.getVerifyUrl(this.activity.getIntent()), params, new ResponseHandler(new ResponseHandler.JsonCallback() {
            @Override
            public void onJson(JSONObject jsonObject) {

            }
        }));
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
        return helper.l(requestCode, resultCode, data);
    }

    /**
     * 955 is passed to helper.o on each click. It is a mutable static, so a change here affects
     * every later purchase request.
     */
    static class RequestCodes{
        public static int requestCode = 955;
    }

    /**
     * Bound to one sku and optional bonus code. A click returns silently when helper is null or
     * canPurchase refuses. Otherwise it fetches a payload from the server and hands it to helper.o
     * with the sku, request code and this BillingHelper. A reply without payload only prints the
     * stack trace.
     */
    public class PurchaseClickListener implements View.OnClickListener{

        String sku;
        String bonusCode;

        public PurchaseClickListener(String sku, String bonusCode) {
            this.sku = sku;
            this.bonusCode = bonusCode;
        }

        @Override
        public void onClick(View v) {
            if (helper == null) return;

            if(!canPurchase()){
                return;
            }

            requestPurchaseToken(sku, bonusCode, new ResponseHandler(new ResponseHandler.JsonCallback() {
                @Override
                public void onJson(JSONObject jsonObject) {
                    try {
                        helper.o(activity, sku, RequestCodes.requestCode, BillingHelper.this, jsonObject.getString("payload"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }));
        }
    }

    /**
     * Returns without querying when helper.n() is false or helper.m() is true. Only then are the
     * four SKUs passed to helper.v with true and this object as the listener.
     */
    public void queryInventory(){
        if(!helper.n()){
            return;
        }

        if(helper.m()){
            return;
        }

        helper.v(true, skus, BillingHelper.this);
    }

    /**
     * The sku and userName are always sent; bonusCode is added only when it is non-null and
     * non-empty. The given callback receives the server's reply.
     */
    public void requestPurchaseToken(String sku, String bonusCode, ResponseHandler calllback){
        AioHttp.RequestBuilder aioHttp = AioHttp.builder();
        Map<String, String> params = new HashMap<>();
        params.put("sku", sku);

        if(bonusCode != null && !bonusCode.equals("")){
            params.put("bonusCode", bonusCode);
        }

        params.put("userName", IntentArgs.getUserName(this.activity.getIntent()));

        aioHttp.getAsyncWithParams(IntentArgs.getPurchaseUrl(this.activity.getIntent()), params, calllback);
    }
}
