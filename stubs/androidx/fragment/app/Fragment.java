// Stand-in for androidx's Fragment (its AAR can't be built here, see README): a framework Fragment.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
