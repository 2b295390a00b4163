package cn.ac.alvario.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import cn.ac.alvario.Harness;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginCaptchaTest {
    private static final int ERROR = TokenHolder.LoginActionListener.LOGIN_STATE_ERROR;
    private static final int SUCCESS = TokenHolder.LoginActionListener.LOGIN_STATE_SUCCESS;
    // TokenHolder keeps the callback weakly
    private final String[] captcha = new String[2];
    private final TokenHolder.VerifyCodeCallback verifyCallback = new TokenHolder.VerifyCodeCallback() {
        @Override
        public void onVerifyCodeGet(String data, String sessionId) {
            captcha[0] = data;
            captcha[1] = sessionId;
        }

        @Override
        public void onVerifyCodeError(int code, String msg) {
            captcha[0] = "error " + code;
        }
    };

    /** As the login screen does after code 5: a fresh captcha; returns the session id. */
    private String fetchCaptcha() {
        captcha[0] = captcha[1] = null;
        TokenHolder.getInstance().requestVerifyCode(verifyCallback);
        assertTrue(Harness.idleUntil(() -> captcha[0] != null, 10000));
        // the image the login screen decodes: a PNG after the comma
        byte[] png = Base64.decode(captcha[0].substring(captcha[0].indexOf(',') + 1), Base64.DEFAULT);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        return captcha[1];
    }

    @Test
    public void wrongPasswordGivesCode5ThenCaptchaAndPasswordLogIn() {
        Harness.storeOem();
        assertArrayEquals(new int[]{ERROR, 5}, Harness.tryLogin(Harness.USER, "not-the-password", null, null));

        // the right password alone is refused now; so is a wrong captcha
        assertArrayEquals(new int[]{ERROR, 5}, Harness.tryLogin(Harness.USER, Harness.PASSWORD, null, null));
        String session = fetchCaptcha();
        String text = Harness.server().captchaText(session);
        assertArrayEquals(new int[]{ERROR, 5}, Harness.tryLogin(Harness.USER, Harness.PASSWORD, text + "9", session));

        session = fetchCaptcha();
        text = Harness.server().captchaText(session);
        assertEquals(SUCCESS, Harness.tryLogin(Harness.USER, Harness.PASSWORD, text, session)[0]);
        assertTrue(Harness.awaitSession(30000));
        assertEquals(101, TokenHolder.getInstance().getCloudUserInfo().id);
    }
}
