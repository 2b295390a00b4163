/*
 * Drives the app through a single @Test method. launch grants permissions, installs the media
 * duration provider, opens the launcher screen, and then runs act, settle and show for each step.
 * The stack list follows the activities Robolectric has started, and its top is the screen that
 * steps act on; settle adds to it from started intents and removes activities as they finish,
 * passing results back through forResult. find and dump both rely on collect, which walks the
 * visible views in tree order, so only views a user could see are matched or printed.
 */
package cn.ac.alvario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import cn.ac.alvario.ui.Screens;
import cn.ac.alvario.utils.FileTool;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app in its host: the manifest's Application and launcher activity under Robolectric, against
 * the stand-in server named by -Dstubserver.ports=API_PORT,WS_PORT (without it, one started in-process).
 * Not a test (the name matches no test pattern): run it with -Dtest=AppLauncher. It follows the screens
 * the app starts, runs the steps of -Dlaunch (";"-separated: "click NAME", "type NAME=TEXT", "drawer",
 * "back", "wait SECONDS", "show"; NAME is an id name, or a text, hint or menu title on the screen), and
 * after the start and each step prints the screen reached and saves it as a PNG in -Dlaunch.out
 * (target/screens). Permissions the app asks for are granted, as a user would, and the media player
 * knows each voice file's length from what it holds, as a device does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppLauncher {
    /**
     * Activities in the order they were opened; settle never removes the first one, so top always
     * has a screen to return.
     */
    private final List<Activity> stack = new ArrayList<>();
    /**
     * Entries are never removed, but a finished activity leaves the stack once, so its result is
     * delivered once.
     */
    private final List<Object[]> forResult = new ArrayList<>(); // {requester, intent, opened}
    /**
     * Running number at the start of each PNG name, so the files sort in step order: 00-, 01- and
     * so on.
     */
    private int shot;

    @Test
    public void launch() throws Exception {
        int[] ports = Harness.ports();
        if (Harness.server() != null) {
            System.out.println("Stand-in server started in-process; key-check QR content: " + Harness.server().qrContent());
        }
        System.out.println("Server ports: api " + ports[0] + ", ws " + ports[1]);
        PackageInfo info = Screens.app().getPackageManager().getPackageInfo(Screens.app().getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(Screens.app()).grantPermissions(info.requestedPermissions);
        ShadowMediaPlayer.setMediaInfoProvider(AppLauncher::voiceLength);
        stack.add(Screens.open(Screens.launcher()));
        // The start gets the same 3-second settle as every step other than wait.
        settle(3000);
        show("start");
        // Without -Dlaunch the only step is show, which act ignores, so one more dump follows the
        // start.
        for (String step : System.getProperty("launch", "show").split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            act(step);
            // "wait 5" idles 5000 ms; every other step idles 3000 ms, and settle may stretch
            // either while screens keep opening.
            settle(step.startsWith("wait ") ? 1000 * Long.parseLong(step.substring(5).trim()) : 3000);
            show(step);
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1);
    }

    private void act(String step) {
        String verb = step.split(" ", 2)[0];
        // The verb is the text before the first space and the arg is the rest, trimmed, or empty
        // for one-word steps: "type name=Ann" gives verb type and arg name=Ann.
        String arg = step.length() > verb.length() ? step.substring(verb.length() + 1).trim() : "";
        Dialog d = Screens.dialog();
        switch (verb) {
            case "click": {
                View v = find(arg);
                if (v != null) {
                    while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                    v.performClick();
                } else if (!clickMenu(arg)) {
                    System.out.println("!! nothing named " + arg);
                }
                break;
            }
            case "type": {
                // The arg must contain '='; without it eq is -1 and the substring call throws.
                int eq = arg.indexOf('=');
                View v = find(arg.substring(0, eq));
                // setText fires the field's text watchers, as typing does.
                if (v instanceof EditText) ((EditText) v).setText(arg.substring(eq + 1));
                else System.out.println("!! no text field " + arg.substring(0, eq));
                break;
            }
            case "drawer": {
                List<View> all = new ArrayList<>();
                collect(top().getWindow().getDecorView(), all);
                // Every visible DrawerLayout on the screen is opened from the start edge.
                for (View v : all) if (v instanceof DrawerLayout) ((DrawerLayout) v).openDrawer(Gravity.START);
                break;
            }
            case "back":
                // An open dialog takes the back press before the screen does, as on a device.
                if (d != null) d.onBackPressed(); else top().onBackPressed();
                break;
            default:
        }
    }

    private boolean clickMenu(String title) {
        Menu menu = shadowOf(top()).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            // contentEquals compares the title's characters, so a styled title still matches plain
            // text.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return shadowOf(top()).clickMenuItem(menu.getItem(i).getItemId());
            }
        }
        return false;
    }

    /** By id name, then by text or hint: in the dialog first, then the screen. */
    private View find(String name) {
        // getIdentifier returns 0 for an unknown name, and that turns the id pass into a no-op.
        int id = Screens.app().getResources().getIdentifier(name, "id", Screens.app().getPackageName());
        List<View> all = new ArrayList<>();
        Dialog d = Screens.dialog();
        if (d != null) collect(d.getWindow().getDecorView(), all);
        collect(top().getWindow().getDecorView(), all);
        // An id match anywhere beats any text match; within each pass the dialog's views come
        // first because they were collected first.
        for (View v : all) if (id != 0 && v.getId() == id) return v;
        for (View v : all) {
            if (v instanceof TextView && (name.contentEquals(((TextView) v).getText())
                    || name.contentEquals(String.valueOf(((TextView) v).getHint())))) return v;
        }
        return null;
    }

    private static void collect(View v, List<View> out) {
        // A view that is not visible hides its whole subtree, so GONE and INVISIBLE children are
        // never visited.
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Idles for ms (the clock moving), opening what the app starts and handing results back. */
    private void settle(long ms) {
        // end can move later in the loop while new activities keep starting.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Screens.until(() -> false, 100);
            // The for-result request and its requester are read before new activities are pushed,
            // so requester is the screen that asked.
            ShadowActivity.IntentForResult req = shadowOf(top()).getNextStartedActivityForResult();
            Activity requester = top();
            List<Intent> started = new ArrayList<>();
            for (Intent i; (i = shadowOf(Screens.app()).getNextStartedActivity()) != null; ) {
                started.add(0, i); // the shadow hands out the latest first
            }
            for (Intent next : started) {
                // Intents without a component are not opened.
                if (next.getComponent() == null) continue;
                Activity a = Screens.open(next);
                stack.add(a);
                // A started intent is linked to the pending for-result request only when the two
                // are equal under filterEquals.
                if (req != null && req.intent.filterEquals(next)) forResult.add(new Object[]{requester, req.intent, a});
                // Each newly opened screen keeps the loop going for at least another 1.5 s, so its
                // own start-up work can run.
                end = Math.max(end, System.currentTimeMillis() + 1500);
            }
            // Scans from the top down and stops once one activity is left: with A, B, C on the
            // stack and C finishing, C is removed and any request that opened it gets C's result
            // code and data.
            for (int i = stack.size() - 1; i >= 0 && stack.size() > 1; i--) {
                Activity a = stack.get(i);
                if (!a.isFinishing()) continue;
                stack.remove(i);
                for (Object[] r : forResult) {
                    if (r[2] == a) {
                        shadowOf((Activity) r[0]).receiveResult((Intent) r[1], shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                    }
                }
            }
        }
    }

    /** The media player's duration of a voice file: its WAV data (after the 44-byte header) at 8 kHz, 16-bit mono. */
    private static ShadowMediaPlayer.MediaInfo voiceLength(DataSource source) {
        // Only files in the audio cache directory are matched; any other source gets null.
        File[] files = FileTool.getIndividualAudioCacheDirectory(Screens.app()).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (source.equals(DataSource.toDataSource(files[i].getAbsolutePath()))) {
                // At 8000 samples of 2 bytes each, 16 bytes make a millisecond: a 16044-byte file
                // gives (16044 - 44) / 16 = 1000 ms, and a file shorter than the header gives 0.
                return new ShadowMediaPlayer.MediaInfo((int) Math.max(0, (files[i].length() - 44) / 16), 0);
            }
        }
        return null;
    }

    private void show(String step) {
        Activity a = top();
        Dialog d = Screens.dialog();
        StringBuilder sb = new StringBuilder("\n==== after \"" + step + "\": " + a.getClass().getName() + "\n");
        dump(a.getWindow().getDecorView(), sb);
        if (d != null) {
            sb.append("  -- dialog --\n");
            dump(d.getWindow().getDecorView(), sb);
        }
        try {
            View root = a.getWindow().getDecorView();
            // A decor view that was never laid out has zero size, so createBitmap throws and the
            // catch records that no PNG was saved.
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            root.draw(c);
            if (d != null) {
                View dv = d.getWindow().getDecorView();
                // The screen is dimmed under the dialog, and the dialog's decor view is drawn
                // centred on the bitmap.
                c.drawColor(0x99000000);
                c.translate((bmp.getWidth() - dv.getWidth()) / 2f, (bmp.getHeight() - dv.getHeight()) / 2f);
                dv.draw(c);
            }
            File dir = new File(System.getProperty("launch.out", "target/screens"));
            dir.mkdirs();
            // The third shot of an activity named Home is saved as 02-Home.png.
            File f = new File(dir, String.format("%02d-%s.png", shot++, a.getClass().getSimpleName()));
            try (FileOutputStream out = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            sb.append("  saved ").append(f.getAbsolutePath()).append('\n');
        } catch (Throwable e) {
            sb.append("  (no PNG: ").append(e).append(")\n");
        }
        System.out.println(sb);
    }

    private static void dump(View root, StringBuilder sb) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        for (View v : all) {
            // Only ids in the app package (top byte 0x7f) get a name; framework ids and generated
            // ids print blank.
            String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
            String text = null;
            if (v instanceof Toolbar) text = "title \"" + ((Toolbar) v).getTitle() + "\"";
            else if (v instanceof EditText) text = "\"" + ((EditText) v).getText() + "\" hint \"" + ((EditText) v).getHint() + "\"";
            else if (v instanceof TextView && ((TextView) v).getText().length() > 0) text = "\"" + ((TextView) v).getText() + "\"";
            // Views with neither an app id nor any text are left out of the dump.
            if (text == null && id.isEmpty()) continue;
            sb.append("  ").append(v.getClass().getSimpleName()).append(id.isEmpty() ? "" : " #" + id)
                    .append(v.isSelected() ? " [selected]" : "").append(text == null ? "" : " " + text).append('\n');
        }
    }
}
