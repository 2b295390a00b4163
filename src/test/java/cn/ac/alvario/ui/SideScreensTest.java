/*
 * Tests the me tab, feedback, search, add friend, an item view built in code, the web page screen
 * and the search worker thread. Each test logs in first and closes every screen it opened
 * afterwards. Checks that reach the server read Harness's record of received requests and count
 * only the entries added after a baseline taken at the start. Waits are bounded polls through
 * Harness.idleUntil, so a condition that never comes true fails the test after its timeout.
 */
package cn.ac.alvario.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.ac.alvario.Harness;
import cn.ac.alvario.R;
import cn.ac.alvario.business.CloudUserManager;
import cn.ac.alvario.business.TokenHolder;
import cn.ac.alvario.ui.customview.ItemLayout;
import cn.ac.alvario.ui.main.MainActivity;
import cn.ac.alvario.ui.mine.CommonH5Activity;
import cn.ac.alvario.ui.mine.FeedBackActivity;
import cn.ac.alvario.ui.search.SearchActivity;

import com.google.gson.JsonObject;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The me tab's screens, search and add friend against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SideScreensTest {
    /**
     * The account that the main screen is expected to select after login. The search and
     * add-friend tests also use it.
     */
    private static final long ACCOUNT = 201;

    @Before
    public void setUp() {
        Harness.login();
    }

    @After
    public void tearDown() {
        // Closes the screens the test opened. The search worker test relies on this to end its
        // thread.
        Harness.closeAll();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Harness.open returns a controller, and get() returns the activity it has driven through
        // its lifecycle.
        return Harness.open(type, intent).get();
    }

    private MainActivity openMeTab() {
        MainActivity main = open(MainActivity.class, null);
        // The me tab shows the selected account, so it is opened only after account 201 is
        // selected.
        assertTrue("no account selected", Harness.idleUntil(() -> TokenHolder.getInstance().getCurSelectWechatId() == ACCOUNT, 20000));
        main.findViewById(R.id.tv_tab_me).performClick();
        Harness.idle();
        return main;
    }

    private static String toastAfterIdle() {
        // Returns as soon as any toast exists, even one shown earlier in the same test, and
        // returns null if none appears within 5 s.
        Harness.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void statusSwitchReachesTheServer() {
        MainActivity main = openMeTab();
        // The name is filled in asynchronously, so this waits for the account name and login to
        // appear in the me tab.
        assertTrue("no name in the me tab", Harness.idleUntil(() ->
                ((TextView) main.findViewById(R.id.iv_username)).getText().toString().equals("Alvario 销售(kefu01)"), 10000));

        main.findViewById(R.id.iv_login_status).performClick();
        // The status menu is a PopupWindow, which the application shadow records as its latest
        // popup.
        PopupWindow pop = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        pop.getContentView().findViewById(R.id.tv_outline).performClick();
        // Boolean.FALSE.equals also handles a null answer from the server, which simply counts as
        // not yet reached.
        assertTrue("offline never reached the server", Harness.idleUntil(() -> Boolean.FALSE.equals(Harness.server().kefuOnline(101)), 10000));
        // Choosing a status is expected to dismiss the popup.
        assertFalse(pop.isShowing());

        main.findViewById(R.id.iv_login_status).performClick();
        shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.tv_online).performClick();
        assertTrue("online never reached the server", Harness.idleUntil(() -> Boolean.TRUE.equals(Harness.server().kefuOnline(101)), 10000));
    }

    @Test
    public void feedbackReachesTheServerAndAnEmptyOneOnlyToasts() {
        // The baseline makes feedback sent by earlier tests irrelevant to the checks below.
        int before = Harness.server().received("feedback").size();
        FeedBackActivity a = open(FeedBackActivity.class, null);
        EditText et = a.findViewById(R.id.et_feed_back_content);
        TextView submit = a.findViewById(R.id.toolbar_subtitle);

        et.setText("   ");
        // Whitespace-only text leaves submit disabled, yet a click still produces the prompt
        // toast.
        assertFalse(submit.isEnabled());
        submit.performClick();
        assertEquals("请输入您要反馈的内容", toastAfterIdle());
        // Idles the full 500 ms on purpose, so a request that was sent by mistake would have time
        // to reach the server before the count is compared.
        Harness.idleUntil(() -> false, 500);
        assertEquals(before, Harness.server().received("feedback").size());

        et.setText("  消息列表刷新慢 ");
        assertTrue(submit.isEnabled());
        // The counter counts the trimmed text: "  消息列表刷新慢 " is 7 characters once trimmed, shown
        // out of 200.
        assertEquals("7/200", ((TextView) a.findViewById(R.id.tv_feed_back_content)).getText().toString());
        submit.performClick();
        assertTrue("feedback never reached the server", Harness.idleUntil(() -> Harness.server().received("feedback").size() == before + 1, 10000));
        JsonObject fb = Harness.server().received("feedback").get(before);
        // The server must receive the trimmed content, not the padded text that was typed.
        assertEquals("消息列表刷新慢", fb.get("content").getAsString());
        assertTrue(Harness.idleUntil(a::isFinishing, 5000));
        // This runs after the activity has finished, so the latest toast is the one shown on
        // success rather than the earlier prompt.
        assertEquals("提交成功", toastAfterIdle());
    }

    @Test
    public void searchNarrowsTheListAsLettersAreTyped() {
        TokenHolder.getInstance().setCurSelectWechatId(ACCOUNT);
        // The search list is built from the selected account's contacts and chat rooms, so this
        // waits for 3 contacts and 1 room before opening search.
        assertTrue(Harness.idleUntil(() -> CloudUserManager.getInstance().getWechatContactByWechatAccountId(ACCOUNT).size() == 3
                && CloudUserManager.getInstance().getAllChatRoomByWechatId(ACCOUNT).size() == 1, 20000));
        SearchActivity a = open(SearchActivity.class, null);
        RecyclerView list = a.findViewById(R.id.lv_contact);
        SearchView search = a.findViewById(R.id.search_params);
        // 3 contacts plus 1 room give 4 rows before any query.
        assertEquals(4, list.getAdapter().getItemCount());

        search.setQuery("l", false);
        assertTrue(Harness.idleUntil(() -> list.getAdapter().getItemCount() == 2, 5000));
        search.setQuery("li", false);
        // The two queries are set back to back, so only the final query "lin" has to leave exactly
        // one row.
        search.setQuery("lin", false);
        assertTrue(Harness.idleUntil(() -> list.getAdapter().getItemCount() == 1, 5000));
        // TabsTest.row lays the list out first, so rows exist even though the activity has no real
        // window.
        assertNotNull("the match is not shown", TabsTest.row(list, "李娜"));
        search.setQuery("", false);
        // Clearing the query must bring back all 4 rows.
        assertTrue(Harness.idleUntil(() -> list.getAdapter().getItemCount() == 4, 5000));

        search.setQuery("产品", false);
        assertTrue(Harness.idleUntil(() -> list.getAdapter().getItemCount() == 1, 5000));
        TabsTest.row(list, "产品交流群").performClick();
        // The group row opens the chat through the search activity, so its shadow holds the
        // started intent.
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(401, chat.getLongExtra("intent_key_main_id", 0));
        // The test expects room 401 to open with type 1.
        assertEquals(1, chat.getIntExtra("intent_key_type", -1));
    }

    @Test
    public void addFriendReachesTheServer() {
        int before = Harness.server().received("friendRequest").size();
        AddFriendActivity a = open(AddFriendActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddFriendActivity.class).putExtra("curSelWechatUid", ACCOUNT));
        ((EditText) a.findViewById(R.id.et_add_friend_input)).setText("13912345678");
        a.findViewById(R.id.btn_add_friend_action).performClick();

        assertTrue("request never reached the server", Harness.idleUntil(() -> Harness.server().received("friendRequest").size() == before + 1, 10000));
        JsonObject req = Harness.server().received("friendRequest").get(before);
        assertEquals("13912345678", req.get("phone").getAsString());
        // The account comes from the curSelWechatUid extra and must reach the server as
        // wechatAccountId.
        assertEquals(ACCOUNT, req.get("wechatAccountId").getAsLong());
        assertEquals("请求已发送", toastAfterIdle());
    }

    @Test
    public void anItemLayoutMadeInCodeTakesItsText() {
        // A plain Activity is used as the context, so no layout attributes are involved.
        ItemLayout item = new ItemLayout(Robolectric.buildActivity(Activity.class).setup().get());
        item.setLeftTxtTop("意见反馈");
        assertEquals("意见反馈", item.getLeftTxtTop());
    }

    @Test
    public void theWebPageIsNotReloadedWhenTheScreenPauses() {
        ActivityController<CommonH5Activity> c = Harness.open(CommonH5Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommonH5Activity.class).putExtra("url", "http://127.0.0.1/"));
        // Pausing and then resuming must not call reload on the WebView; the shadow counts every
        // reload call.
        c.pause().resume();
        assertEquals(0, shadowOf((WebView) c.get().findViewById(R.id.wv_picture_detail)).getReloadInvocations());
    }

    @Test
    public void closingSearchEndsItsWorkerThread() {
        // The baseline allows for search workers that other tests left running, so only the thread
        // this test starts must end.
        int before = searchWorkers();
        open(SearchActivity.class, null);
        Harness.closeAll();
        // The thread may stop after closeAll returns, so this polls for up to 5 s.
        assertTrue(Harness.idleUntil(() -> searchWorkers() == before, 5000));
    }

    private static int searchWorkers() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Counts only live threads with the exact name "search-worker".
            n += t.isAlive() && t.getName().equals("search-worker") ? 1 : 0;
        }
        return n;
    }
}
