/*
 * Activity with no members of its own, so it has only the platform Activity behavior.
 */
package com.calletro.vpn;

import android.app.Activity;

public class GetjarActivity extends Activity {
}
