// Stand-in for the in-app billing helper's Inventory: product details and owned purchases.
package f.a.a.a.b;

import java.util.ArrayList;
import java.util.List;

public class f_2 extends billing.store.iab.util.model.ConfigCallbacks {
    final List<g_2> purchases = new ArrayList<>();

    public List<g_2> e() {
        return new ArrayList<>(purchases);
    }

    public void c(String sku) {
        purchases.removeIf(p -> p.d().equals(sku));
    }
}
