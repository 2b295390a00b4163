/*
 * Binds and releases SelectChatSessionActivity's chat list view for ButterKnife.
 */
package cn.ac.alvario.ui.chat;

import android.view.View;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.ac.alvario.R;

public class SelectChatSessionActivity_ViewBinding implements Unbinder {
  private SelectChatSessionActivity target;

  @UiThread public SelectChatSessionActivity_ViewBinding(SelectChatSessionActivity target) {
    // Uses the window's decor view as the place to search for views.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SelectChatSessionActivity_ViewBinding(SelectChatSessionActivity target, View source) {
    this.target = target;

    // Fails with an exception if the layout has no R.id.lv_chat_session view.
    target.lvChatList = Utils.findRequiredViewAsType(source, R.id.lv_chat_session, "field 'lvChatList'", ListView.class);
  }

  @Override @CallSuper
  public void unbind() {
    SelectChatSessionActivity target = this.target;
    // Unbinding twice throws, since the target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lvChatList = null;
  }
}
