/*
 * Stand-in for the Android support library's ActivityCompat, which no registry here serves:
 * checkSelfPermission asks the framework for this process.
 */
package android.support.v4.app;

import android.content.Context;
import android.os.Process;

public class ActivityCompat {

    public static int checkSelfPermission(Context context, String permission) {
        // Unlike the support library, which throws on a null permission, this passes it on
        // unchecked.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
