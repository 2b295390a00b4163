/*
 * Checks that CloudUserManager, after a Harness login, holds the seeded accounts, friends, chat
 * rooms and groupings, that a friend change pushed for a friend the account lacks leaves no
 * undelivered RxJava error, and that logout empties what was loaded. The @Before waits up to 20 s
 * for all the exact counts at once, so each test starts from a fully loaded manager.
 */
package cn.ac.alvario.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.ac.alvario.Harness;
import cn.ac.alvario.model.WeChatRoomModel;
import cn.ac.alvario.model.WechatGroupingModel;
import cn.ac.alvario.model.cmd.CmdFriendInfoChanged;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudUserManagerTest {
    private final CloudUserManager users = CloudUserManager.getInstance();

    @Before
    public void logIn() {
        Harness.login();
        // The counts are 2 accounts, 3 contacts for account 201, 2 for 202, 1 chat room for 202
        // and 3 groupings; all must hold in the same check.
        assertTrue("accounts, friends, rooms and groupings loaded", Harness.idleUntil(() ->
                users.getAllWechatUser().size() == 2
                        && users.getWechatContactByWechatAccountId(201).size() == 3
                        && users.getWechatContactByWechatAccountId(202).size() == 2
                        && users.getAllChatRoomByWechatId(202).size() == 1
                        && users.getWechatGrouping().size() == 3, 20000));
    }

    @Test
    public void loadsAccountsFriendsRoomsAndGroupings() {
        assertEquals("张总", users.getWechatFriendById(201, 301).conRemark);
        assertEquals("wxid_liuyang", users.getWechatFriendById(202, 304).wechatId);
        WeChatRoomModel room = users.getChatRoomById(201, 401);
        assertEquals("产品交流群", room.nickname);
        // Room 401 of account 201 carries its three members.
        assertEquals(3, room.members.size());
        // room members that are no friend are known by their chat id
        assertEquals("赵磊", users.getChatRoomMemberByWechatId("wxid_zhaolei").nickname);
        List<String> names = new ArrayList<>();
        for (WechatGroupingModel g : users.getWechatGrouping()) {
            names.add(g.groupType + ":" + g.groupName);
        }
        // Each grouping is written as type:name, so one contains check tests both fields; the list
        // itself goes into the failure message.
        assertTrue(names.toString(), names.contains("1:重要客户") && names.contains("2:客户群"));
    }

    @Test
    public void aFailedFriendRequestStaysWithItsSubscriber() {
        List<Throwable> unhandled = new ArrayList<>();
        // RxJava sends errors that no subscriber took to this handler; collecting them lets the
        // test see one.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        try {
            // the service tells of a friend it no longer has when asked
            CmdFriendInfoChanged changed = new CmdFriendInfoChanged();
            changed.wechatAccountId = 201;
            changed.wechatFriendId = 399;
            changed.changeType = CmdFriendInfoChanged.CHANGE_TYPE_TO_ME;
            // push returns how many clients got the frame, so more than zero means the app's
            // socket received it.
            assertTrue(Harness.push(changed) > 0);
            // The result is ignored: this only waits up to 3 s for an unhandled error, and running
            // out of time is the passing case.
            Harness.idleUntil(() -> !unhandled.isEmpty(), 3000);
            assertTrue(unhandled.toString(), unhandled.isEmpty());
        } finally {
            // Setting null puts back RxJava's default handling, so later tests are not collected
            // into this list.
            RxJavaPlugins.setErrorHandler(null);
        }
    }

    @Test
    public void logoutDropsTheLoadsStillUnderway() {
        // onLogin starts the loads again, so logout arrives while they are underway.
        users.onLogin();
        TokenHolder.getInstance().logout();
        // A condition that never holds makes this simply idle for the full 2 s, giving the dropped
        // loads time to finish.
        Harness.idleUntil(() -> false, 2000);
        assertTrue(users.getAllWechatUser().isEmpty() && users.getWechatGrouping().isEmpty()
                && users.getWechatContactByWechatAccountId(201).isEmpty() && users.getAllChatRoomByWechatId(202).isEmpty());
        // logged in again with the loads done, so none is left pending when the test ends
        logIn();
    }
}
