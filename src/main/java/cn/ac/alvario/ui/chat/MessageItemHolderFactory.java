/*
 * Builds the view holder for a chat message type from two tables: one gives the layout to inflate,
 * the other gives the holder class, which is instantiated by reflection. Text, voice, image,
 * custom expression, URL and red envelope messages share the avatar layout, and system text has
 * its own. A type missing from either table, or a holder that cannot be constructed, yields an
 * EmptyMessageItemHolder on an empty layout, so the method never returns null.
 */
package cn.ac.alvario.ui.chat;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.ac.alvario.R;
import cn.ac.alvario.model.ChatMessage;
import cn.ac.alvario.ui.chat.holder.AudioMessageHolder;
import cn.ac.alvario.ui.chat.holder.FileUrlMessageHolder;
import cn.ac.alvario.ui.chat.holder.ImageMessageHolder;
import cn.ac.alvario.ui.chat.holder.RedEnvelopesMessageHolder;
import cn.ac.alvario.ui.chat.holder.SystemMessageHolder;
import cn.ac.alvario.ui.chat.holder.TextMessageHolder;
import cn.ac.alvario.ui.chat.request.MessageRequest;
import cn.ac.alvario.utils.AppHolder;

import java.lang.reflect.InvocationTargetException;

public class MessageItemHolderFactory {
  /**
   * Keys must also be in LAYOUT_MAP; a type listed here but not there is never instantiated.
   */
  private static final SparseArray<Class<? extends BaseMessageItemHolder>> TYPE_MAP;
  private static final SparseArray<Integer> LAYOUT_MAP;

  static {
    TYPE_MAP = new SparseArray<>();
    TYPE_MAP.put(MessageRequest.MESSAGE_TYPE_TEXT, TextMessageHolder.class);
    TYPE_MAP.put(MessageRequest.MESSAGE_TYPE_VOICE, AudioMessageHolder.class);
    TYPE_MAP.put(MessageRequest.MESSAGE_TYPE_IMAGE, ImageMessageHolder.class);
    TYPE_MAP.put(MessageRequest.MESSAGE_TYPE_CUSTOM_EXPRESSION, ImageMessageHolder.class);
    TYPE_MAP.put(MessageRequest.MESSAGE_TYPE_JX_SYS_TEXT, SystemMessageHolder.class);
    TYPE_MAP.put(MessageRequest.MESSAGE_TYPE_URL, FileUrlMessageHolder.class);
    TYPE_MAP.put(MessageRequest.MESSAGE_TYPE_RED_ENVELOPES, RedEnvelopesMessageHolder.class);
  }

  static {
    LAYOUT_MAP = new SparseArray<>();
    LAYOUT_MAP.put(MessageRequest.MESSAGE_TYPE_TEXT, R.layout.layout_chat_item_avatar_base);
    LAYOUT_MAP.put(MessageRequest.MESSAGE_TYPE_VOICE, R.layout.layout_chat_item_avatar_base);
    LAYOUT_MAP.put(MessageRequest.MESSAGE_TYPE_IMAGE, R.layout.layout_chat_item_avatar_base);
    LAYOUT_MAP.put(MessageRequest.MESSAGE_TYPE_CUSTOM_EXPRESSION, R.layout.layout_chat_item_avatar_base);
    LAYOUT_MAP.put(MessageRequest.MESSAGE_TYPE_JX_SYS_TEXT, R.layout.layout_chat_sys_msg);
    LAYOUT_MAP.put(MessageRequest.MESSAGE_TYPE_URL, R.layout.layout_chat_item_avatar_base);
    LAYOUT_MAP.put(MessageRequest.MESSAGE_TYPE_RED_ENVELOPES, R.layout.layout_chat_item_avatar_base);
  }

  public static int getTypeCount() {
    // One more than the mapped types, counting the empty fallback holder, which has no key in
    // TYPE_MAP; with seven distinct keys this returns 8.
    return TYPE_MAP.size() + 1;
  }

  @NonNull
  public static BaseMessageItemHolder createMessageHolder(@NonNull ViewGroup parent, int msgType) {
    View v = null;
    BaseMessageItemHolder holder = null;
    // With no layout, the holder class is never looked up and the empty fallback is used.
    Integer layoutId = LAYOUT_MAP.get(msgType);
    if (layoutId != null) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      v = inflater.inflate(layoutId, parent, false);
      Class<? extends BaseMessageItemHolder> holderType = TYPE_MAP.get(msgType);
      if (holderType != null) {
        try {
          // Each mapped class needs a public constructor taking one View, because getConstructor
          // finds only public ones. Any reflection failure is printed and falls through to the
          // fallback below.
          holder = holderType.getConstructor(View.class).newInstance(v);
        } catch (NoSuchMethodException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        } catch (InstantiationException e) {
          e.printStackTrace();
        } catch (InvocationTargetException e) {
          e.printStackTrace();
        }
      }
    }
    // Unknown types fall back to an empty item
    if (holder == null) {
      // The fallback inflates a fresh view and drops any view inflated above for a type whose
      // holder could not be built.
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      v = inflater.inflate(R.layout.layout_empty, parent, false);
      holder = new EmptyMessageItemHolder(v);
    }
    return holder;
  }

  public static class EmptyMessageItemHolder extends BaseMessageItemHolder {
    private final TextView mDebugText;

    EmptyMessageItemHolder(@NonNull View itemView) {
      super(itemView);
      mDebugText = itemView.findViewById(R.id.tv_debug_content);
      // The debug text shows only when AppHolder.isApkInDebug is true for this context.
      mDebugText.setVisibility(AppHolder.isApkInDebug(itemView.getContext()) ? View.VISIBLE : View.GONE);
    }

    @Override public void refreshView() {
      ChatMessage chatMessage = getMessage();
      if (chatMessage == null) {
        return;
      }

      // For id 42 and content "hi" this shows " msg id:42 ", a line break, then " content:hi".
      mDebugText.setText(String.format(" msg id:%d \n content:%s", chatMessage.id, chatMessage.content));
    }
  }
}
