/*
 * Drives a logged-in MainActivity through the me tab's logout button and its confirmation dialog.
 * It then checks the result in three places: the server's record of signout requests, the main
 * screen finishing, and TokenHolder no longer reporting a login. Finally it reads the activities
 * started so far to find the login screen and its reason extra.
 */
package cn.ac.alvario.ui.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import cn.ac.alvario.Harness;
import cn.ac.alvario.R;
import cn.ac.alvario.business.TokenHolder;
import cn.ac.alvario.ui.auth.LoginActivity;
import cn.ac.alvario.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Logout from the me tab (a class of its own: it ends the session the other screens need). */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutReachesTheServerAndTheLoginScreen() {
        Harness.login();
        // Baseline count. The later check expects exactly one more, so requests recorded before
        // this test don't affect it.
        int before = Harness.server().received("signout").size();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nothing is tapped until the selected account id is 201, which shows the main screen has
        // loaded the account.
        assertTrue(Harness.idleUntil(() -> TokenHolder.getInstance().getCurSelectWechatId() == 201, 20000));
        main.findViewById(R.id.tv_tab_me).performClick();
        main.findViewById(R.id.tv_login_out).performClick();
        // This is the latest dialog shown, expected to be the logout confirmation. Clicking its
        // submit view below confirms the logout.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.findViewById(R.id.tv_dialog_submit).performClick();

        assertTrue("signout never reached the server",
                Harness.idleUntil(() -> Harness.server().received("signout").size() == before + 1, 10000));
        assertTrue(Harness.idleUntil(main::isFinishing, 10000));
        assertFalse(TokenHolder.getInstance().isLogined());
        // Started activities are read one at a time. The loop skips any that aren't LoginActivity
        // and ends with null if none was started.
        Intent login = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (login != null && !LoginActivity.class.getName().equals(login.getComponent().getClassName())) {
            login = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("login screen not started", login);
        // The default of 0 is used when the extra is absent, so a missing LOGIN_REASON fails this
        // check as well as a wrong value.
        assertEquals(4, login.getIntExtra(TokenHolder.LOGIN_REASON, 0));
    }
}
