/*
 * Takes a payment through the Ping++ SDK. onCreate calls startPayment, which builds a charge
 * request from the intent's extras and sends it to the intent's pay URL. The JSON reply is then
 * passed as a string to Pingpp.createPayment. The SDK's outcome comes back in onActivityResult,
 * where a 'success' result shows a success toast. Errors show a toast with a code prefixed 'AP-'
 * and leave the screen through onBackPressed.
 */
package com.calletro.vpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.calletro.archievpnfree.go.R;
import com.pingplusplus.android.Pingpp;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PingppActivity extends Activity {
	/**
	 * For example, code '020' is shown as 'AP-020' inside the pay_error text.
	 */
	private void showError(String code) {
		Toast.makeText(getApplicationContext(), 
        		String.format(getString(R.string.pay_error), "AP-"+code), Toast.LENGTH_LONG).show();
        this.onBackPressed();
	}
	
	private void showSuccess() {
		Toast.makeText(getApplicationContext(), 
				R.string.pay_success, Toast.LENGTH_LONG).show();

       PingppActivity.this.onBackPressed();
	}	
	
    /**
     * Collects the payload, user name, channel, product text, package name and root URL from the
     * intent and sends them asynchronously to the pay URL. The reply goes to the given callback. A
     * missing pay item gives AP-020 and sends no request.
     */
    public void requestCharge( ResponseHandler callback ) {
    	
    	Intent intent = this.getIntent();
    	
		AioPayItem payItem = IntentArgs.getPayItem(intent);
		if(payItem == null) {
			showError("020");
			return;
		}
		
    	// Pay type 2 maps to 'alipay', 4 to 'upacp' and 8 to 'wx'. Any other value leaves channel
    	// null, and that null is still put into the parameters.
    	String channel = null;
    	int payType = IntentArgs.getPayType(intent);
    	if( payType == 2 ) {
    		channel = "alipay";
    	}
    	else if( payType == 4 ) {
    		channel = "upacp";
    	}
    	else if( payType == 8 ) {
    		channel = "wx";
    	}    	
    	
		AioHttp.RequestBuilder requestBuilder = AioHttp.builder();
		
		Map<String, String> params = new HashMap<>();
		// Unlike the PayPal requests, this one sets no timeout and uses different retry values.
		requestBuilder.setRetry(3, 1000);
		params.put("payloadId", IntentArgs.getPayload(intent));
		params.put("userName", IntentArgs.getUserName(intent));
		params.put("channel", channel);
		// payItem.desc fills both the product name and the product description.
		params.put("productName", payItem.desc);
		params.put("productDesc", payItem.desc);
		params.put("packageName", IntentArgs.getPackageName(intent));
		params.put("rootUrl", IntentArgs.getRootUrl(intent));
		
		// Sent only when present, so the request may arrive without appVCode.
		String appVCode = IntentArgs.getAppVersionCode(intent);
		if( appVCode != null ) {
			params.put("appVCode", appVCode);
		}
		
		requestBuilder.getAsyncWithParams(IntentArgs.getPayUrl(intent), 
				params, 
				callback);
    }

    public void startPayment() {
    	// The whole JSON reply is passed on as a string. If createPayment throws, the exception is
    	// only printed, the screen stays open and no toast appears.
    	requestCharge( new ResponseHandler(new ResponseHandler.JsonCallback() {
			
			@Override
			public void onJson(JSONObject jsonObj) {
				try {
					String resStr = jsonObj.toString();
	        		Log.d("PingppActivity", "res=" + jsonObj.toString());
	        		Pingpp.createPayment(PingppActivity.this, resStr);				
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new ResponseHandler.FailureCallback() {
			
			@Override
			public void onFailure() {
				// AP-010 means the charge request failed.
				showError("010");	
			}
		}))   	;
    }
    
    /**
     * Reads pay_result, error_msg and extra_msg from the returned extras and logs them. Only a
     * pay_result of "success", in any case, shows the success toast; any other result leaves
     * without one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //支付页面返回处理
        if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
            String result = data.getExtras().getString("pay_result");
            String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
            String extraMsg = data.getExtras().getString("extra_msg");
            Log.d("PINGPP onActivityResult", String.format("result=%s err=%s extra=%s", result, errorMsg, extraMsg));
            if( result != null && result.equalsIgnoreCase("success") ) {
            	showSuccess();
            }
        }
        
        // finish
        PingppActivity.this.onBackPressed();
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_proxy);
        ((TextView)findViewById(R.id.buy_title)).setTypeface(FontUtils.getTypeface(this));
        ((TextView)findViewById(R.id.prepareText)).setTypeface(FontUtils.getTypeface(this));        
        ((ProgressWheel)findViewById(R.id.progressWheelBuy)).spin();
        
        this.startPayment();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}    
}
