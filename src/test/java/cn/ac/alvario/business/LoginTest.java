/*
 * Logs the first seeded user in through Harness and checks what TokenHolder then holds: cloud user
 * 101, tenant 7, the database, the open websocket and the user name. With the in-process server it
 * also checks that the socket's sign-in carried account 101.
 */
package cn.ac.alvario.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.ac.alvario.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void tryLoginReachesState2WithAccountDbAndSocket() {
        Harness.login();

        TokenHolder holder = TokenHolder.getInstance();
        assertEquals(101, holder.getCloudUserInfo().id);
        assertEquals(7, holder.getTenantInfo().id);
        assertNotNull(holder.getDB());
        assertTrue(Harness.isSocketOpen());
        assertEquals(Harness.USER, holder.getCurrentUserName());
        StubServer server = Harness.server();
        // server is null when -Dstubserver.ports names an outside server, whose received frames
        // cannot be read here.
        if (server != null) {
            // on open the app signs the socket in with the login's token
            assertTrue(Harness.idleUntil(() -> !server.received("signIn").isEmpty(), 5000));
            assertEquals(101, server.received("signIn").get(0).get("accountId").getAsLong());
        }
    }
}
