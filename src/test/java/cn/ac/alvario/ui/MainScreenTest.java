/*
 * Drives the logged-in main screen through Robolectric: the account drawer, the tabs, the
 * add-friend entry, the unread badge, push registration and a kick-out sent by the server. JUnit
 * runs the methods in name order, so the a_, b_ and c_ tests come before the z_ kick-out, which
 * ends the session. Screens idles the main looper and reads the intents the app starts, and
 * Harness pushes to the server and reads back what it received. Two private helpers find a drawer
 * row by its name and add up unread counts straight from the message database.
 */
package cn.ac.alvario.ui;

import static cn.ac.alvario.ui.Screens.app;
import static cn.ac.alvario.ui.Screens.text;
import static cn.ac.alvario.ui.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import cn.ac.alvario.Harness;
import cn.ac.alvario.R;
import cn.ac.alvario.business.ChatManager;
import cn.ac.alvario.business.TokenHolder;
import cn.ac.alvario.model.ChatLogRecord;
import cn.ac.alvario.model.MessageType;
import cn.ac.alvario.model.cmd.CmdNotify;
import cn.ac.alvario.ui.auth.LoginActivity;
import cn.ac.alvario.ui.main.MainActivity;
import cn.ac.alvario.utils.AppHolder;
import cn.ac.alvario.utils.SPHelper;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/** The main screen, push and kick-out (J3, J5, J19), logged in as the first seeded login. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainScreenTest {

    @Before
    public void setUp() {
        // Logs in only when TokenHolder reports no session, so a session that is already live is
        // reused rather than opened again.
        if (!TokenHolder.getInstance().isLogined()) {
            Harness.login();
        }
        // Drops the intents queued so far, including any the login started, so that awaitStarted
        // in the test sees only the intents the test itself starts.
        Screens.clearStarted();
    }

    /** The drawer lists both chat accounts with the online dots of the alive poll; a tap selects one and keeps it. */
    @Test
    public void a_drawerListsTheTwoAccountsAndSelectsOne() {
        MainActivity main = Screens.open(new Intent(app(), MainActivity.class));
        RecyclerView rv = main.findViewById(R.id.rv_user);
        // Rows are bound asynchronously and the online dot follows the alive poll, so this waits
        // up to 20 s for both rows and for the second account's dot to become selected.
        assertTrue(until(() -> row(rv, "Alvario 售后") != null && row(rv, "Alvario 销售") != null
                && row(rv, "Alvario 销售").findViewById(R.id.iv_wechat_online_status).isSelected(), 20000));
        // The first account is expected to be offline, so its dot stays unselected.
        assertFalse(row(rv, "Alvario 售后").findViewById(R.id.iv_wechat_online_status).isSelected());

        row(rv, "Alvario 售后").performClick();
        // The selection is applied asynchronously, so this polls for account id 202 before it
        // reads the stored value.
        assertTrue(until(() -> TokenHolder.getInstance().getCurSelectWechatId() == 202, 5000));
        // The choice is kept in the per-user preferences file "cloud_user_" plus the user name.
        // The default of 0 makes a missing entry fail the check.
        assertEquals(202, AppHolder.getSP("cloud_user_" + Harness.USER).getLong("selected_user", 0));
    }

    /** Tabs switch the toolbar title (the me tab hides it), the add entry opens AddFriendActivity for the account, and a new message shows in the badge. */
    @Test
    public void b_tabsAddEntryAndUnreadBadge() throws Exception {
        MainActivity main = Screens.open(new Intent(app(), MainActivity.class));
        Toolbar toolbar = main.getToolbar();
        assertEquals("消息", String.valueOf(toolbar.getTitle()));
        main.findViewById(R.id.tv_tab_contact).performClick();
        assertEquals("通讯录", String.valueOf(toolbar.getTitle()));
        main.findViewById(R.id.tv_tab_me).performClick();
        // The me tab hides the whole toolbar rather than only changing its title, and returning to
        // the sessions tab must make it visible again.
        assertEquals(View.GONE, toolbar.getVisibility());
        main.findViewById(R.id.tv_tab_session).performClick();
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        // The menu's add entry reads the selected account, so this waits until any account has
        // been selected.
        assertTrue(until(() -> TokenHolder.getInstance().getCurSelectWechatId() > 0, 10000));
        long account = TokenHolder.getInstance().getCurSelectWechatId();
        // Fires the options-menu item as if it were tapped, without opening the overflow menu.
        shadowOf(main).clickMenuItem(R.id.action_add_friend);
        Intent add = Screens.awaitStarted(AddFriendActivity.class, 5000);
        // The default of -1 makes the check fail if the extra is missing.
        assertEquals(account, add.getLongExtra("curSelWechatUid", -1));

        Harness.server().pushNewMessage(201, 301, 0, MessageType.MESSAGE_TYPE_TEXT, "在吗");
        TextView badge = main.findViewById(R.id.tv_message_badge);
        // The badge is compared with the database sum, which is read again on each poll. For
        // example, records holding 2 and 1 unread must give a visible badge that reads "3".
        assertTrue(until(() -> badge.getVisibility() == View.VISIBLE && unread() > 0
                && badge.getText().toString().equals(String.valueOf(unread())), 20000));
    }

    /** After login the push service registers, binds the alias and reaches the server; tapping a push opens the app with its extras. */
    @Test
    public void c_pushRegistrationReachesServerAndTapOpensMain() {
        assertTrue(until(() -> !Harness.server().received("pushRegist").isEmpty()
                && TokenHolder.getInstance().isUmengAliasSucc(), 20000));
        List<JsonObject> regs = Harness.server().received("pushRegist");
        // Registration can be sent more than once, so only the latest request is checked.
        JsonObject reg = regs.get(regs.size() - 1);
        // The push token the server receives is the device token with the user name appended.
        assertEquals(TokenHolder.getInstance().getUmengDeviceToken() + Harness.USER, reg.get("PushToken").getAsString());
        assertEquals("android", reg.get("OS").getAsString());

        // The body's "extra" object carries the chat value, which is expected to reach
        // MainActivity through the splash screen.
        Screens.open(new Intent(app(), MipushActivity.class).putExtra("body", "{\"extra\":{\"chat\":\"301\"}}"));
        assertNotNull(Screens.awaitStarted(SplashActivity.class, 5000));
        Intent main = Screens.awaitStarted(MainActivity.class, 5000);
        assertEquals("301", main.getStringExtra("chat"));
    }

    /** A "Kicked out" notify from the server logs out into the login screen with the kicked-out dialog and a kick_time entry that TestActivity shows. */
    @Test
    public void z_kickedOutBringsLoginWithDialogAndKickTime() {
        CmdNotify notify = new CmdNotify();
        notify.notify = CmdNotify.NOTIFY.KICKED_OUT;
        // Harness.push must return a positive value for the notify to count as delivered.
        assertTrue(Harness.push(notify) > 0);
        Intent i = Screens.awaitStarted(LoginActivity.class, 10000);
        // The default of 0 makes the check fail when the reason extra is missing.
        assertEquals(TokenHolder.LOGIN_REASON_KICK_OUT, i.getIntExtra(TokenHolder.LOGIN_REASON, 0));
        assertFalse(TokenHolder.getInstance().isLogined());

        // The awaited intent only records the start, so it is opened here to create the login
        // screen and its dialog.
        LoginActivity login = Screens.open(i);
        Dialog d = Screens.dialog();
        assertEquals(login.getString(R.string.kicked_out_content), text(d, R.id.tv_dialog_content));
        // The kick-out must leave a non-blank kick_time entry, and TestActivity is expected to
        // show that same text later.
        String kicks = SPHelper.getString("kick_time");
        assertFalse(kicks.trim().isEmpty());

        View copyright = login.findViewById(R.id.tv_ac_copyright);
        for (int k = 0; k < 5; k++) {
            copyright.performClick();
        }
        assertNull(Screens.awaitStarted(TestActivity.class, 0));
        // The sixth tap is the one that opens it.
        copyright.performClick();
        TestActivity test = Screens.open(Screens.awaitStarted(TestActivity.class, 5000));
        assertEquals(kicks, ((TextView) test.findViewById(R.id.kick_time)).getText().toString());
    }

    /**
     * Looks only at the attached children, so a row that is scrolled out of view counts as absent.
     * Returns null when no row's name view matches exactly, which is why callers poll.
     */
    private static View row(RecyclerView rv, String name) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            if (name.equals(((TextView) v.findViewById(R.id.tv_wechat_user_name)).getText().toString())) {
                return v;
            }
        }
        return null;
    }

    /** All unread messages as the db holds them (read off the main thread, as Room wants). */
    private static int unread() {
        // Room refuses database queries on the main thread, so the query runs on the common pool
        // and get() blocks until it finishes.
        try {
            return CompletableFuture.supplyAsync(() -> {
                int n = 0;
                // Adds up unReadCount over every unread record; for example, records with 2 and 3
                // give 5.
                for (ChatLogRecord r : ChatManager.getInstance().messageDao().getAllUnreadRecord()) {
                    n += r.unReadCount;
                }
                return n;
            }).get();
        } catch (Exception e) {
            // get() throws checked exceptions, so they are wrapped to fail the test.
            throw new IllegalStateException(e);
        }
    }
}
