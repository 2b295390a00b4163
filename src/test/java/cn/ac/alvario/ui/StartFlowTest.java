package cn.ac.alvario.ui;

import static cn.ac.alvario.ui.Screens.app;
import static cn.ac.alvario.ui.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.ac.alvario.Harness;
import cn.ac.alvario.R;
import cn.ac.alvario.business.TokenHolder;
import cn.ac.alvario.ui.auth.LoginActivity;
import cn.ac.alvario.ui.main.MainActivity;

import com.yzq.zxinglibrary.android.CaptureActivity;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Key check, login and splash (J1, J2, J4), in order: a fresh install first, then logged in. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartFlowTest {

    @Before
    public void setUp() {
        Harness.ports();
        Screens.clearStarted();
    }

    /** The launcher, with no OEM stored, opens the key check; the server's QR content reaches the success dialog, whose confirm stores the OEM and opens login. */
    @Test
    public void a_keyCheckWithServerQrReachesLogin() {
        Screens.open(Screens.launcher());
        Activity check = Screens.open(Screens.awaitStarted(CheckPrivateKeyActivity.class, 5000));
        Dialog d = scan(check, Harness.server().qrContent());
        // the app sends the url parameter encoded twice (URLEncoder, then Retrofit's @Query)
        assertEquals("getOem's answer", "秘钥验证成功", text(d, R.id.tv_dialog_title));
        assertTrue(text(d, R.id.tv_dialog_content).endsWith("Alvario 客服"));
        d.findViewById(R.id.tv_dialog_submit).performClick();
        assertNotNull(Screens.awaitStarted(LoginActivity.class, 10000));
        assertEquals(String.valueOf(Harness.ports()[0]), TokenHolder.getInstance().checkOem().apiPort);
    }

    /** A key for a host the service does not know ends in the failure dialog, with no confirm. */
    @Test
    public void b_badKeyShowsFailureDialog() {
        Activity check = Screens.open(new Intent(app(), CheckPrivateKeyActivity.class));
        int[] p = Harness.ports();
        Dialog d = scan(check, "{\"host\":\"localhost\",\"apiPort\":\"" + p[0] + "\",\"wsPort\":\"" + p[1] + "\",\"sslOff\":true}");
        assertEquals("秘钥验证失败", text(d, R.id.tv_dialog_title));
        assertEquals(View.GONE, d.findViewById(R.id.tv_dialog_submit).getVisibility());
    }

    /** A wrong password shows the captcha row with the server's image; the code read off it with its session then logs in to MainActivity. */
    @Test
    public void c_wrongPasswordShowsCaptchaThenLoginOpensMain() throws Exception {
        Harness.storeOem();
        LoginActivity login = Screens.open(new Intent(app(), LoginActivity.class));
        View row = login.findViewById(R.id.ll_verify_container);
        ImageView image = login.findViewById(R.id.iv_verify_code);
        assertEquals(View.INVISIBLE, row.getVisibility());
        type(login, R.id.apet_user_name, Harness.USER);
        type(login, R.id.apet_pwd, "not-the-password");
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(Screens.until(() -> row.getVisibility() == View.VISIBLE && image.getDrawable() != null, 20000));

        Field session = LoginActivity.class.getDeclaredField("verifySessionId");
        session.setAccessible(true);
        type(login, R.id.apet_verify_code, Harness.server().captchaText((String) session.get(login)));
        type(login, R.id.apet_pwd, Harness.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        assertNotNull(Screens.awaitStarted(MainActivity.class, 20000));
        assertTrue(Harness.awaitSession(30000));
    }

    /** With the OEM and a token stored the launcher goes straight to MainActivity. */
    @Test
    public void d_splashWithTokenGoesToMain() {
        if (!TokenHolder.getInstance().isLogined()) {
            Harness.login();
        }
        Screens.clearStarted();
        Screens.open(Screens.launcher());
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Taps scan, types the content into the capture screen and hands its result back; returns the dialog that follows. */
    private static Dialog scan(Activity check, String content) {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        check.findViewById(R.id.btn_start_scan).performClick();
        ShadowActivity.IntentForResult req = shadowOf(check).getNextStartedActivityForResult();
        Activity capture = Screens.open(req.intent);
        ((EditText) capture.findViewById(CaptureActivity.ID_INPUT)).setText(content);
        capture.findViewById(CaptureActivity.ID_DONE).performClick();
        shadowOf(check).receiveResult(req.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertTrue(Screens.until(() -> Screens.dialog() != null, 15000));
        return Screens.dialog();
    }
}
