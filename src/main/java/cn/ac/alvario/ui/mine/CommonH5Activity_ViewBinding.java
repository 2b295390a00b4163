/*
 * Fills CommonH5Activity's annotated view fields from a view tree and clears them again. The
 * one-argument constructor searches the activity window's decor view, and the two-argument one
 * searches the given view. Each id is fetched through findRequiredViewAsType, which fails when the
 * view is missing or of another type. unbind nulls every field, and it may run only once.
 */
package cn.ac.alvario.ui.mine;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.ac.alvario.R;

public class CommonH5Activity_ViewBinding implements Unbinder {
  /**
   * Non-null only between construction and the first unbind; unbind uses it to reject a second
   * call.
   */
  private CommonH5Activity target;

  @UiThread
  public CommonH5Activity_ViewBinding(CommonH5Activity target) {
    // The decor view is the root of the whole window, so it contains every id the layout declares.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CommonH5Activity_ViewBinding(CommonH5Activity target, View source) {
    this.target = target;

    target.wvPictureDetail = Utils.findRequiredViewAsType(source, R.id.wv_picture_detail, "field 'wvPictureDetail'", WebView.class);
    target.toolbarSubtitle = Utils.findRequiredViewAsType(source, R.id.toolbar_subtitle, "field 'toolbarSubtitle'", TextView.class);
    target.ivLeftBar = Utils.findRequiredViewAsType(source, R.id.iv_left_bar, "field 'ivLeftBar'", ImageView.class);
    target.tvToolbarName = Utils.findRequiredViewAsType(source, R.id.tv_toolbar_name, "field 'tvToolbarName'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CommonH5Activity target = this.target;
    // A second unbind throws here instead of silently nulling fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wvPictureDetail = null;
    target.toolbarSubtitle = null;
    target.ivLeftBar = null;
    target.tvToolbarName = null;
    target.toolbar = null;
  }
}
