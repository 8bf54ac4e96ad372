/*
 * Runs a PayPal checkout through the Braintree SDK on a screen that shows a spinner and a status
 * line. onCreate asks the server at the intent's root URL for a client token. startBraintree then
 * uses that token to set up the SDK and start a request for the intent's pay item. The resulting
 * nonce goes back to the server through submitNonce. Errors show a toast with a code prefixed
 * 'PP-' and leave the screen through onBackPressed, and so does a successful server reply.
 */
package com.calletro.vpn;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.calletro.archievpnfree.go.R;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaypalActivity extends Activity{

	/**
	 * Created in startBraintree from the client token; the three callback objects below are handed
	 * to it before the payment request starts.
	 */
	com.braintreepayments.api.b braintreeFragment;
	/**
	 * Set only by the client-token response, and read by startBraintree straight afterwards.
	 */
	String clientToken;
	
	/**
	 * Formats pay_error with the code prefixed 'PP-' and shows it as a long toast; for example,
	 * '010' becomes 'PP-010'. It then backs out of the screen.
	 */
	private void showError(String code) {
		Toast.makeText(getApplicationContext(), 
        		String.format(getString(R.string.pay_error), "PP-"+code), Toast.LENGTH_LONG).show();
        this.onBackPressed();
	}
	
	private TextView getPrepareText(){
		return (TextView) this.findViewById(R.id.prepareText);
	}
	
	private void fetchClientToken() {
		AioHttp.RequestBuilder requestBuilder = AioHttp.builder();
		
		// Stays empty, because the token request carries no parameters.
		Map<String, String> params = new HashMap<>();
		// submitNonce uses the same retry and timeout settings.
		requestBuilder.setRetry(2, 1500);
		requestBuilder.setTimeout(30000);
		requestBuilder.getAsyncWithParams(IntentArgs.getRootUrl(getIntent()) +  "/braintree/clienttoken", 
				params, 
				new ResponseHandler(new ResponseHandler.JsonCallback() {
			
			@Override
			public void onJson(JSONObject jsonObj) {
				try {
					// A reply without 'clientToken' throws JSONException and ends in PP-010. That
					// is the same code as a failed request, so the user sees no difference between
					// the two.
					clientToken = jsonObj.getString("clientToken");
					startBraintree();
				} catch (JSONException e) {
					e.printStackTrace();
					showError("010");
				}
			}
		}, new ResponseHandler.FailureCallback() {
			
			@Override
			public void onFailure() {
				showError("010");	
			}
		}));
	}
	
	private void startBraintree() {
		
		// All setup steps share one try block, so a failure here gives PP-020, the same code as a
		// missing pay item.
		try {
			getPrepareText().setText(R.string.pay_connect_gateway);
			braintreeFragment = com.braintreepayments.api.b.z(this, clientToken);
			
			// The first callback takes the returned PaymentMethodNonce and passes its string to
			// submitNonce, which reports the outcome to the server.
			braintreeFragment.n(new com.braintreepayments.api.o.l() {
			    @Override
			    public void a(PaymentMethodNonce paymentMethodNonce) {
					String nonce = paymentMethodNonce.c();
					
					submitNonce(nonce);
			    }
			});
			
			// The second callback leaves the screen with no error toast.
			braintreeFragment.n(new com.braintreepayments.api.o.b() {
			    @Override
			    public void b(int requestCode) {
					PaypalActivity.this.onBackPressed();
			    }
			});
			
			// The third callback turns any exception into PP-040.
			braintreeFragment.n(new com.braintreepayments.api.o.c(){
				@Override
				public void e(Exception exception) {
					showError("040");
				}				
			});
			
			// The pay item is read after the callbacks are handed over, so a missing item still
			// stops the flow before any request starts.
			AioPayItem payItem = IntentArgs.getPayItem(getIntent());
			if(payItem == null) {
				showError("020");
				return;
			}
			
			// The price becomes text by concatenation, so 4.99 becomes "4.99". The 'price'
			// parameter in submitNonce is built the same way, so both requests carry the same
			// text.
			PayPalRequest request = new PayPalRequest("" + payItem.paypalPrice);
			request.a(payItem.paypalCurrency);
			request.m("authorize");
			
			com.braintreepayments.api.i_2.u(braintreeFragment, request);
		} catch (com.braintreepayments.api.exceptions.h_2 e) {
			e.printStackTrace();
			showError("020");
		}
	}
	
	/**
	 * Posts the nonce to the receivenonce endpoint together with the currency, price, payload and
	 * user name. Only a 'res' of "ok", in any case, counts as success.
	 */
	private void submitNonce(String nonce) {
		getPrepareText().setText(R.string.pay_process_gateway);
		AioHttp.RequestBuilder requestBuilder = AioHttp.builder();
		
		Map<String, String> params = new HashMap<>();
		requestBuilder.setRetry(2, 1500);
		requestBuilder.setTimeout(30000);
		params.put("paymentMethodNonce", nonce);
		
		// The pay item is read from the intent again; if it is missing here, the code is PP-030
		// rather than the PP-020 used in startBraintree.
		AioPayItem payItem = IntentArgs.getPayItem(getIntent());
		if(payItem == null) {
			showError("030");
			return;
		}		
		params.put("currency", payItem.paypalCurrency);
		params.put("price", ""  + payItem.paypalPrice);
		params.put("payload", IntentArgs.getPayload(getIntent()));
		params.put("userName", IntentArgs.getUserName(getIntent()));
		requestBuilder.getAsyncWithParams(IntentArgs.getRootUrl(getIntent()) + "/braintree/receivenonce", 
				params, 
				new ResponseHandler(new ResponseHandler.JsonCallback() {
			
			@Override
			public void onJson(JSONObject jsonObj) {
				try {
					// "OK" and "ok" both pass. Any other value gives PP-035, and a missing 'res'
					// key gives PP-034.
					if( jsonObj.getString("res").equalsIgnoreCase("ok") ) {
						getPrepareText().setText(R.string.pay_success);
						PaypalActivity.this.finishWithSuccess();
					}
					else {
						showError("035");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showError("034");
				}
			}
		}, new ResponseHandler.FailureCallback() {
			
			@Override
			public void onFailure() {
				// PP-033 means the request itself failed, not that the server refused the payment.
				showError("033");	
			}
		}));
	}
	
	/**
	 * Shows pay_success as a toast and leaves the screen; the caller has already put the same
	 * string in the status text.
	 */
	private void finishWithSuccess() {
        Toast.makeText(getApplicationContext(), 
        		R.string.pay_success, Toast.LENGTH_LONG).show();
        this.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.pay_proxy);
        ((TextView)findViewById(R.id.buy_title)).setTypeface(FontUtils.getTypeface(this));
        ((TextView)findViewById(R.id.prepareText)).setTypeface(FontUtils.getTypeface(this));
        ((ProgressWheel)findViewById(R.id.progressWheelBuy)).spin();
        
        // The payment chain starts only after the layout, fonts and spinner are in place.
        this.fetchClientToken();
	}
}
