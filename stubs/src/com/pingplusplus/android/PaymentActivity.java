// Stand-in for the Ping++ payment screen: no payment service can be reached, so it answers unpaid.
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra("pay_result", "fail");
        result.putExtra("error_msg", "payment service unavailable");
        result.putExtra("extra_msg", getIntent().getStringExtra("charge"));
        setResult(RESULT_CANCELED, result);
        finish();
    }
}
