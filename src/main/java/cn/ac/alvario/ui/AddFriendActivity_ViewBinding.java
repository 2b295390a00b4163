/*
 * ButterKnife binder for AddFriendActivity: the constructor fills the inputId field and routes
 * clicks on the add button to onAddFriend, and unbind undoes both.
 */
package cn.ac.alvario.ui;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.ac.alvario.R;

public class AddFriendActivity_ViewBinding implements Unbinder {
  private AddFriendActivity target;

  private View addFriendButtonView;

  @UiThread
  public AddFriendActivity_ViewBinding(AddFriendActivity target) {
    // Uses the window's decor view as the lookup root, so the activity's content view must already
    // be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AddFriendActivity_ViewBinding(final AddFriendActivity target, View source) {
    this.target = target;

    View view;
    target.inputId = Utils.findRequiredViewAsType(source, R.id.et_add_friend_input, "field 'inputId'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_add_friend_action, "method 'onAddFriend'");
    addFriendButtonView = view;
    // DebouncingOnClickListener filters rapid repeat clicks before onAddFriend is called.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onAddFriend(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AddFriendActivity target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.inputId = null;

    addFriendButtonView.setOnClickListener(null);
    addFriendButtonView = null;
  }
}
