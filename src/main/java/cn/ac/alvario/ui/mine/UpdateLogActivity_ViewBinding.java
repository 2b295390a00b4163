/*
 * Fills and clears the four view fields of UpdateLogActivity. The constructor looks each view up
 * by id under a root view and casts it to the field's type, and unbind drops the target and nulls
 * those fields again.
 */
package cn.ac.alvario.ui.mine;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.ac.alvario.R;

public class UpdateLogActivity_ViewBinding implements Unbinder {
  private UpdateLogActivity target;

  @UiThread
  public UpdateLogActivity_ViewBinding(UpdateLogActivity target) {
    // With no root given, the lookup starts at the window's decor view, so the content view has to
    // be set before this runs or the required views will not be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UpdateLogActivity_ViewBinding(UpdateLogActivity target, View source) {
    this.target = target;

    target.toolbarSubtitle = Utils.findRequiredViewAsType(source, R.id.toolbar_subtitle, "field 'toolbarSubtitle'", TextView.class);
    target.ivLeftBar = Utils.findRequiredViewAsType(source, R.id.iv_left_bar, "field 'ivLeftBar'", ImageView.class);
    target.tvToolbarName = Utils.findRequiredViewAsType(source, R.id.tv_toolbar_name, "field 'tvToolbarName'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UpdateLogActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before nulling the fields means a second unbind call hits the check above
    // and throws.
    this.target = null;

    target.toolbarSubtitle = null;
    target.ivLeftBar = null;
    target.tvToolbarName = null;
    target.toolbar = null;
  }
}
