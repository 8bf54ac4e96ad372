// Stand-in for the in-app billing helper's Inventory view of product details.
package billing.store.iab.util.model;

import java.util.HashMap;
import java.util.Map;

public class ConfigCallbacks {
    public final Map<String, ConfigDetails> details = new HashMap<>();

    public ConfigDetails getDetails(String sku) {
        return details.get(sku);
    }
}
