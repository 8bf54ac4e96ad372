// Stand-in for the in-app billing helper's SkuDetails: a product's description and price.
package billing.store.iab.util.model;

public class ConfigDetails {
    private final String description;
    private final String price;

    public ConfigDetails(String description, String price) {
        this.description = description;
        this.price = price;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }
}
