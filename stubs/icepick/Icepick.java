// Stand-in for Icepick (not served here): no field carries its save annotation, so there is nothing to save or restore.
package icepick;

import android.os.Bundle;

public class Icepick {
    public static void saveInstanceState(Object target, Bundle state) {
    }

    public static void restoreInstanceState(Object target, Bundle state) {
    }
}
