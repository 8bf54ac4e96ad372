// Stand-in for the in-app billing helper's Purchase.
package f.a.a.a.b;

public class g_2 {
    final String sku;
    final String token;
    final String payload;
    final int state;

    public g_2(String sku, String token, String payload, int state) {
        this.sku = sku;
        this.token = token;
        this.payload = payload;
        this.state = state;
    }

    public String a() {
        return payload;
    }

    public int c() {
        return state;
    }

    public String d() {
        return sku;
    }

    public String e() {
        return token;
    }
}
