// Stand-in for androidx's FragmentActivity (its AAR can't be built here, see README): a plain
// framework Activity whose support fragment manager wraps the framework one.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
