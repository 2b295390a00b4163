/*
 * Checks ChatManager against the test server after a Harness login: messages the server holds
 * reach the account's Room tables and are counted unread, and a friend can be transferred to
 * another service account only once. Each test waits with Harness.idleUntil on server state or on
 * DAO reads, and those reads go through Harness.background because Room refuses the main thread.
 */
package cn.ac.alvario.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.ac.alvario.Harness;
import cn.ac.alvario.db.WechatMessageDao;
import cn.ac.alvario.model.AccountsForTransfer;
import cn.ac.alvario.model.MessageType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Chat over the stand-in server: receive, unread counts, transfer. */
@RunWith(RobolectricTestRunner.class)
public class ChatManagerServerTest {
    private static final int FRIEND = ChatSession.CHAT_TYPE_FRIEND;
    private final ChatManager chats = ChatManager.getInstance();
    private StubServer server;
    private WechatMessageDao dao;


    @Before
    public void logIn() {
        // Harness.login returns at once when a session and an open socket are already there, so
        // only the first test in the JVM does the full login.
        Harness.login();
        server = Harness.server();
        // The DAO of the logged-in account's database; the login waits for that database, so a
        // null here means the session is not complete.
        dao = chats.messageDao();
        assertNotNull(dao);
    }

    @Test
    public void newMessagesAreStoredAcknowledgedAndCountedUnread() {
        // the ones that came while away, fetched at login
        assertTrue(Harness.idleUntil(() -> !server.isUnfetched(9001) && !server.isUnfetched(9101), 10000));
        assertNotNull(Harness.background(() -> dao.getFriendMsgByMessageId(9001)));
        assertNotNull(Harness.background(() -> dao.getChatroomMsgByMessageId(9101)));
        // After the login fetch, chat room 401 of account 201 counts exactly one unread message.
        assertEquals(1, (int) Harness.background(() -> dao.getUnReadCount(201, 401, ChatSession.CHAT_TYPE_CHAT_ROOM)));

        // pushNewMessage gives back the id of the message it queued, used below both to wait for
        // the fetch and to read the stored row.
        long first = server.pushNewMessage(201, 303, 0, MessageType.MESSAGE_TYPE_TEXT, "在吗？");
        long second = server.pushNewMessage(201, 303, 0, MessageType.MESSAGE_TYPE_TEXT, "想问下价格");
        assertTrue(Harness.idleUntil(() -> !server.isUnfetched(first) && !server.isUnfetched(second), 10000));
        assertEquals("想问下价格", Harness.background(() -> dao.getFriendMsgByMessageId(second)).content);
        // Two messages to friend 303 give a count of 2, so each arriving message adds one to the
        // unread count.
        assertEquals(2, (int) Harness.background(() -> dao.getUnReadCount(201, 303, FRIEND)));
    }

    @Test
    public void transferListAndAllotMoveTheFriendAway() {
        List<List<AccountsForTransfer>> lists = new ArrayList<>();
        // The list comes through a callback; lists::add keeps each delivery, and the wait below
        // ends on the first one.
        chats.getAccForTransList(lists::add);
        assertTrue(Harness.idleUntil(() -> !lists.isEmpty(), 10000));
        // Exactly one target account: the second seeded login, shown with an offline prefix.
        assertEquals(1, lists.get(0).size());
        AccountsForTransfer to = lists.get(0).get(0);
        assertEquals("[离线]kefu02(博文)", to.getTitle());

        CloudUserManager users = CloudUserManager.getInstance();
        // Friend 304 under account 202 must be loaded first, or the later wait for its removal
        // would pass without the transfer doing anything.
        assertTrue(Harness.idleUntil(() -> users.getWechatFriendById(202, 304) != null, 10000));
        List<String> results = new ArrayList<>();
        // The callback joins ok and err into one string, so one assertEquals checks both, as in
        // "true:null".
        chats.allot(304, to.id, true, "请跟进售后", true, (ok, err) -> results.add(ok + ":" + err));
        assertTrue(Harness.idleUntil(() -> !results.isEmpty(), 10000));
        assertEquals("true:null", results.get(0));
        // The server's own record of friend 304 now names account 102.
        assertEquals(102, server.friend(304).get("accountId").getAsLong());
        assertEquals("请跟进售后", server.received("allot").get(0).get("comment").getAsString());
        // the service tells the app the friend is gone from it
        assertTrue(Harness.idleUntil(() -> users.getWechatFriendById(202, 304) == null, 10000));

        // moved already: a second transfer is refused
        results.clear();
        // The same friend to the same target again; any result not starting with "true" counts as
        // the refusal.
        chats.allot(304, to.id, false, null, true, (ok, err) -> results.add(ok + ":" + err));
        assertTrue(Harness.idleUntil(() -> !results.isEmpty(), 10000));
        assertFalse(results.get(0).startsWith("true"));
    }
}
