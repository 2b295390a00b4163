package cn.ac.alvario.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.ac.alvario.Harness;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Steps through the app's screens as the system would: started intents become created activities. */
public final class Screens {
    private Screens() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles (moving the clock 50 ms a round, so delayed posts come due) until cond holds or ms pass. */
    public static boolean until(BooleanSupplier cond, long ms) {
        return Harness.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return cond.getAsBoolean();
        }, ms);
    }

    /** Forgets the activities started so far. */
    public static void clearStarted() {
        while (shadowOf(app()).getNextStartedActivity() != null) { }
    }

    /** The next started intent for that activity (others started meanwhile are dropped), or null within ms. */
    public static Intent awaitStarted(Class<? extends Activity> cls, long ms) {
        Intent[] found = {null};
        until(() -> {
            Intent i;
            while (found[0] == null && (i = shadowOf(app()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        }, ms);
        return found[0];
    }

    /** Creates, starts and resumes the activity the intent names (Harness.open), then idles. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T a = Harness.open(cls, intent).get();
            Harness.idle();
            return a;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The launcher intent the manifest declares. */
    public static Intent launcher() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** The dialog last shown, if it still shows. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    public static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
