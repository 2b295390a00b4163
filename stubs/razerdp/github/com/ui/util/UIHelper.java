// Stand-in for the moments library's UI helper (razerdp friend-circle widgets), written from its
// callers: dip to pixels with the display's density.
package razerdp.github.com.ui.util;

import android.content.res.Resources;

public class UIHelper {

    public static int dipToPx(float dip) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }
}
