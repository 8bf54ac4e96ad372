// Stand-in for the in-app billing helper's IabResult: a response code and its message.
package f.a.a.a.b;

public class e_2 {
    final int response;
    final String message;

    public e_2(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String a() {
        return message;
    }

    public int b() {
        return response;
    }

    public boolean c() {
        return !d();
    }

    public boolean d() {
        return response == 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (" + response + ")";
    }
}
