/*
 * Binds and releases PhotoBrowseActivity's scaleImageView for ButterKnife.
 */
package cn.ac.alvario.ui.chat;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.ac.alvario.R;

import com.lcw.library.imagepicker.view.PinchImageView;

public class PhotoBrowseActivity_ViewBinding implements Unbinder {
  private PhotoBrowseActivity target;

  @UiThread public PhotoBrowseActivity_ViewBinding(PhotoBrowseActivity target) {
    // Without an explicit source, views are searched in the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread public PhotoBrowseActivity_ViewBinding(PhotoBrowseActivity target, View source) {
    this.target = target;

    // Fails with an exception if the layout has no R.id.imageView view.
    target.scaleImageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'scaleImageView'", PinchImageView.class);
  }

  @Override @CallSuper
  public void unbind() {
    PhotoBrowseActivity target = this.target;
    // A second unbind throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scaleImageView = null;
  }
}
