// Stand-in for the old support library's FragmentActivity, which no registry serves: Ion checks
// whether a context is one; the app's never is.
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
