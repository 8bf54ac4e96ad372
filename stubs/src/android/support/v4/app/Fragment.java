// Stand-in for the old support library's Fragment, which no registry serves: Ion names it in an
// overload of Ion.with, so it has to exist for the compiler; the app never passes one.
package android.support.v4.app;

public class Fragment {
}
