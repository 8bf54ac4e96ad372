/*
 * Activity that only shows a long toast with the pay_deprecated message when created; it sets no
 * layout.
 */
package com.calletro.vpn;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.calletro.archievpnfree.go.R;

public class WapsActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Toast.makeText(getApplicationContext(), R.string.pay_deprecated,
				Toast.LENGTH_LONG).show();
	}
}
