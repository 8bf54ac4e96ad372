// Stand-in for the in-app billing helper (IabHelper). No store can be reached: set-up succeeds,
// the inventory lists the asked products with no price and no purchases, and every purchase ends
// unpaid (response 3, billing unavailable). Like the store, it answers later, on the main thread.
package f.a.a.a.b;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class d {
    /** Purchase finished. */
    public interface g_2 {
        void a(f.a.a.a.b.e_2 result, f.a.a.a.b.g_2 info);
    }

    /** Set-up finished. */
    public interface h_2 {
        void d(f.a.a.a.b.e_2 result);
    }

    /** Inventory query finished. */
    public interface f_2 {
        void e(f.a.a.a.b.e_2 result, f.a.a.a.b.f_2 inventory);
    }

    /** Consume finished. */
    public interface d_2 {
        void b(f.a.a.a.b.g_2 purchase, f.a.a.a.b.e_2 result);
    }

    /** Multi-consume finished. */
    public interface e_2 {
        void c(List<f.a.a.a.b.g_2> purchases, List<f.a.a.a.b.e_2> results);
    }

    private boolean setupDone;

    public d(Context context, String publicKey) {
    }

    private final Handler main = new Handler(Looper.getMainLooper());

    public void y(h_2 listener) {
        setupDone = true;
        main.post(() -> listener.d(new f.a.a.a.b.e_2(0, "Setup successful")));
    }

    public boolean m() {
        return false;
    }

    public boolean n() {
        return setupDone;
    }

    public void v(boolean details, List<String> skus, f_2 listener) {
        f.a.a.a.b.f_2 inventory = new f.a.a.a.b.f_2();
        for (String sku : skus) {
            inventory.details.put(sku, new billing.store.iab.util.model.ConfigDetails(sku, "n/a"));
        }
        main.post(() -> listener.e(new f.a.a.a.b.e_2(0, "Inventory refreshed"), inventory));
    }

    public void o(Activity activity, String sku, int requestCode, g_2 listener, String payload) {
        main.post(() -> listener.a(new f.a.a.a.b.e_2(3, "Billing unavailable: " + sku + " not paid"), null));
    }

    public boolean l(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void d(f.a.a.a.b.g_2 purchase, d_2 listener) {
        main.post(() -> listener.b(purchase, new f.a.a.a.b.e_2(0, "Consumed")));
    }

    public void e(List<f.a.a.a.b.g_2> purchases, e_2 listener) {
        main.post(() -> listener.c(purchases, new java.util.ArrayList<>()));
    }
}
