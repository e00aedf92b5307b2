// Stand-in for androidx's ContextCompat (its AAR can't be built here, see README): calls the
// framework's permission check.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
