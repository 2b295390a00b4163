/*
 * Fills FeedBackActivity's seven annotated view fields from a view tree and clears them again. The
 * one-argument constructor searches the activity window's decor view, and the two-argument one
 * searches the given view. Every id is fetched through findRequiredViewAsType, which fails when
 * the layout lacks that view or it has another type. unbind sets each field to null and throws on
 * a second call.
 */
package cn.ac.alvario.ui.mine;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.ac.alvario.R;

public class FeedBackActivity_ViewBinding implements Unbinder {
  /**
   * Held only until unbind; once it is null, the binding counts as cleared.
   */
  private FeedBackActivity target;

  @UiThread
  public FeedBackActivity_ViewBinding(FeedBackActivity target) {
    // The decor view is the window's root, so every id in activity_feed_back is reachable from it.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public FeedBackActivity_ViewBinding(FeedBackActivity target, View source) {
    this.target = target;

    // The order of lookups does not matter, but every field declared with @BindView in the
    // activity needs a matching line here and in unbind.
    target.toolbarSubtitle = Utils.findRequiredViewAsType(source, R.id.toolbar_subtitle, "field 'toolbarSubtitle'", TextView.class);
    target.ivLeftBar = Utils.findRequiredViewAsType(source, R.id.iv_left_bar, "field 'ivLeftBar'", ImageView.class);
    target.ivRightBar = Utils.findRequiredViewAsType(source, R.id.iv_right_bar, "field 'ivRightBar'", ImageView.class);
    target.tvToolbarName = Utils.findRequiredViewAsType(source, R.id.tv_toolbar_name, "field 'tvToolbarName'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.etFeedBackContent = Utils.findRequiredViewAsType(source, R.id.et_feed_back_content, "field 'etFeedBackContent'", EditText.class);
    target.tvFeedBackContent = Utils.findRequiredViewAsType(source, R.id.tv_feed_back_content, "field 'tvFeedBackContent'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FeedBackActivity target = this.target;
    // Guards against clearing twice; after the first unbind, target is null and this throws
    // IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops this object's references to the views, so the activity no longer
    // holds the old view tree through them.
    target.toolbarSubtitle = null;
    target.ivLeftBar = null;
    target.ivRightBar = null;
    target.tvToolbarName = null;
    target.toolbar = null;
    target.etFeedBackContent = null;
    target.tvFeedBackContent = null;
  }
}
