/*
 * Contract for an owner of the current chat session: get or replace it, send a message, recycle.
 */
package cn.ac.alvario.ui.chat;

import cn.ac.alvario.business.ChatSession;
import cn.ac.alvario.ui.chat.request.MessageRequest;

public interface ChatSessionHolder {

  ChatSession getCurrentSession();

  void sendMessage(MessageRequest messageRequest);

  void updateSession(ChatSession session);

  void recycle();
}
