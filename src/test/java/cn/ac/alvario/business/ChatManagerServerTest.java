package cn.ac.alvario.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.ac.alvario.Harness;
import cn.ac.alvario.db.WechatMessageDao;
import cn.ac.alvario.model.AccountsForTransfer;
import cn.ac.alvario.model.ChatMessage;
import cn.ac.alvario.model.MessageType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Chat over the stand-in server: send, receive, unread counts, transfer. */
@RunWith(RobolectricTestRunner.class)
public class ChatManagerServerTest {
    private static final int FRIEND = ChatSession.CHAT_TYPE_FRIEND;
    private final ChatManager chats = ChatManager.getInstance();
    private StubServer server;
    private WechatMessageDao dao;

    /** What a session reported, in order: "add:ID", "update:ID", "response:SEQ:ID". */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final ChatSession.SessionCallback callback = new ChatSession.SessionCallback() {
        @Override public void onMessageAdd(long id) { events.add("add:" + id); }
        @Override public void onMessageUpdate(long id) { events.add("update:" + id); }
        @Override public void onMessageSendResponse(long seq, long id) { events.add("response:" + seq + ":" + id); }
    };

    @Before
    public void logIn() {
        Harness.login();
        server = Harness.server();
        dao = chats.messageDao();
        assertNotNull(dao);
    }

    @Test
    public void sentTextIsAnsweredByRespThenResult() {
        ChatSession session = chats.createChatSession(201, 302, FRIEND);
        session.registerMessageCallback(callback);
        // as ChatListDataController does: a temporary row under a negative id, sent with that id as seq
        ChatMessage temp = new ChatMessage();
        temp.wechatTime = System.currentTimeMillis();
        temp.isSend = true;
        temp.sendStatus = 1;
        temp.wechatAccountId = 201;
        temp.wechatFriendId = 302;
        temp.accountId = 101;
        temp.msgType = MessageType.MESSAGE_TYPE_TEXT;
        temp.content = "新品下周到货";
        temp.id = temp.getCacheId();
        Harness.background(() -> { session.putMessage(temp); return null; });
        assertEquals(temp.id, session.sendMessage(temp.id, temp.msgType, temp.content));

        assertTrue(Harness.idleUntil(() -> events.stream().anyMatch(e -> e.startsWith("response:" + temp.id + ":")), 10000));
        String response = events.stream().filter(e -> e.startsWith("response:")).findFirst().get();
        long id = Long.parseLong(response.substring(response.lastIndexOf(':') + 1));
        assertEquals("新品下周到货", server.message(id).get("content").getAsString());
        assertNull("temporary row replaced", Harness.background(() -> dao.getFriendMsgByMessageId(temp.id)));
        // CmdSendMessageResult: sent (0) in the db and told to the open session
        assertTrue(Harness.idleUntil(() -> events.contains("update:" + id), 10000));
        ChatMessage stored = Harness.background(() -> dao.getFriendMsgByMessageId(id));
        assertEquals(0, stored.sendStatus);
        assertEquals(server.message(id).get("wechatTime").getAsLong(), stored.wechatTime);
        chats.sessionRecycle(session);
    }

    @Test
    public void newMessagesAreStoredAcknowledgedAndCountedUnread() {
        // the ones that came while away, fetched at login
        assertTrue(Harness.idleUntil(() -> !server.isUnfetched(9001) && !server.isUnfetched(9101), 10000));
        assertNotNull(Harness.background(() -> dao.getFriendMsgByMessageId(9001)));
        assertNotNull(Harness.background(() -> dao.getChatroomMsgByMessageId(9101)));
        assertEquals(1, (int) Harness.background(() -> dao.getUnReadCount(201, 401, ChatSession.CHAT_TYPE_CHAT_ROOM)));

        long first = server.pushNewMessage(201, 303, 0, MessageType.MESSAGE_TYPE_TEXT, "在吗？");
        long second = server.pushNewMessage(201, 303, 0, MessageType.MESSAGE_TYPE_TEXT, "想问下价格");
        assertTrue(Harness.idleUntil(() -> !server.isUnfetched(first) && !server.isUnfetched(second), 10000));
        assertEquals("想问下价格", Harness.background(() -> dao.getFriendMsgByMessageId(second)).content);
        assertEquals(2, (int) Harness.background(() -> dao.getUnReadCount(201, 303, FRIEND)));
    }

    @Test
    public void newMessageForAnOpenChatGoesToItsSessionNotUnread() {
        ChatSession session = chats.createChatSession(202, 305, FRIEND);
        session.registerMessageCallback(callback);
        long id = server.pushNewMessage(202, 305, 0, MessageType.MESSAGE_TYPE_TEXT, "收到货了");

        assertTrue(Harness.idleUntil(() -> events.contains("add:" + id), 10000));
        assertTrue(Harness.idleUntil(() -> !server.isUnfetched(id), 10000));
        assertEquals(0, (int) Harness.background(() -> dao.getUnReadCount(202, 305, FRIEND)));
        chats.sessionRecycle(session);
    }

    @Test
    public void transferListAndAllotMoveTheFriendAway() {
        List<List<AccountsForTransfer>> lists = new ArrayList<>();
        chats.getAccForTransList(lists::add);
        assertTrue(Harness.idleUntil(() -> !lists.isEmpty(), 10000));
        assertEquals(1, lists.get(0).size());
        AccountsForTransfer to = lists.get(0).get(0);
        assertEquals("[离线]kefu02(博文)", to.getTitle());

        CloudUserManager users = CloudUserManager.getInstance();
        assertTrue(Harness.idleUntil(() -> users.getWechatFriendById(202, 304) != null, 10000));
        List<String> results = new ArrayList<>();
        chats.allot(304, to.id, true, "请跟进售后", true, (ok, err) -> results.add(ok + ":" + err));
        assertTrue(Harness.idleUntil(() -> !results.isEmpty(), 10000));
        assertEquals("true:null", results.get(0));
        assertEquals(102, server.friend(304).get("accountId").getAsLong());
        assertEquals("请跟进售后", server.received("allot").get(0).get("comment").getAsString());
        // the service tells the app the friend is gone from it
        assertTrue(Harness.idleUntil(() -> users.getWechatFriendById(202, 304) == null, 10000));

        // moved already: a second transfer is refused
        results.clear();
        chats.allot(304, to.id, false, null, true, (ok, err) -> results.add(ok + ":" + err));
        assertTrue(Harness.idleUntil(() -> !results.isEmpty(), 10000));
        assertFalse(results.get(0).startsWith("true"));
    }
}
