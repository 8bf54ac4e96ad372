/*
 * A serializable price item. init picks a currency from the device locale, falling back to USD
 * when that code is missing from prices. It then derives the display price, the original price
 * shown when discounted, and the USD and CNY prices, all rounded to one decimal.
 */
package com.calletro.vpn;

import android.os.Build;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AioPayItem implements Serializable {
    private static final long serialVersionUID = 123987264222L;

    Set<String> paypalSupportCurrencies = new HashSet<String>(
            Arrays.asList("AUD,BRL,CAD,CZK,DKK,EUR,HKD,HUF,ILS,JPY,MYR,MXN,TWD,NZD,NOK,PHP,PLN,GBP,SGD,SEK,CHF,THB,TRY,USD".split(","))
    );

    String currencyCode;
    String displayPrice;
    String pricesString;
    String sku;
    String desc;
    String priceOrg;
    String paypalCurrency;
    /**
     * Keyed by ISO currency code. It must hold "USD" and "CNY" before init, because init unboxes
     * those lookups into floats.
     */
    Map<String, Float> prices = new HashMap<String, Float>();
    float myPrice;
    float paypalPrice;
    float wapsPrice;

    private float calPrice(float price, float discount) {
        // Rounds to one decimal. For example, 9.99 × 0.8 = 7.992, then ×10 = 79.92, which rounds
        // to 80 and gives 8.0.
        return Math.round(price * discount * 10) / 10f;
    }

    public String getPriceForDisplay() {
        return displayPrice;
    }

    public String getPriceOrg() {
        return priceOrg;
    }

    public float getWapsPrice() {
        return wapsPrice;
    }

    public void init(String desc, float priceMulti) {
        Currency localCurrency = Currency.getInstance(Locale.getDefault());
        Currency securedCurrency = localCurrency;

        if (!prices.containsKey(securedCurrency.getCurrencyCode())) {
            securedCurrency = Currency.getInstance("USD");
        }

        currencyCode = securedCurrency.getCurrencyCode();
        myPrice = prices.get(currencyCode);

        String currencyName;
        // Currency.getDisplayName exists only from API 19, so older devices show the code instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            currencyName = securedCurrency.getDisplayName();
        } else {
            currencyName = currencyCode;
        }

        float displayValue = calPrice(myPrice, priceMulti);
        displayPrice = String.format("%s %s%.1f", currencyName, securedCurrency.getSymbol(), displayValue);

        // The original price is filled only for discounts (priceMulti below 1); otherwise it is
        // empty.
        if (priceMulti < 1) {
            priceOrg = String.format("%s%.1f", securedCurrency.getSymbol(), myPrice);
        } else {
            priceOrg = "";
        }

        this.desc = desc;

        // PayPal always uses USD, whatever the local currency.
        paypalCurrency = "USD";


        paypalPrice = calPrice(prices.get(paypalCurrency), priceMulti);
        wapsPrice = calPrice(prices.get("CNY"), priceMulti);
    }

}
