/*
 * Builds the parameters for a chat-room operation. createChatRoom sets operation type 7, stores
 * the room name as a JSON object under the key chatroomName in extra, and copies the friend id
 * list.
 */
package cn.ac.alvario.model;

import cn.ac.alvario.utils.DefaultGson;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ChatRoomOperateParams {

   public   static final int CHATROOM_OPERATE_TYPE_CREATE = 7;

    long wechatAccountId;
    int chatroomOperateType;
    long wechatChatroomId;
    String extra;
    List<Long> wechatFriendIds;

    public static ChatRoomOperateParams createChatRoom(long wechatAccountId,long wechatChatroomId,String chatroomName,List<Long> wechatFriendIds){
        ChatRoomOperateParams params = new ChatRoomOperateParams();
        params.wechatAccountId = wechatAccountId;
        params.chatroomOperateType = CHATROOM_OPERATE_TYPE_CREATE;
        params.wechatChatroomId = wechatChatroomId;
      TreeMap extraMap = new TreeMap();
      extraMap.put("chatroomName",chatroomName);
      params.extra =  DefaultGson.getGson().toJson(extraMap, new TypeToken<Map<String,String>>(){}.getType());
        // The copy keeps later changes to the caller's list out of the params. A null list throws
        // NullPointerException.
        params.wechatFriendIds = new ArrayList<>(wechatFriendIds);
      return params;
    }
}
