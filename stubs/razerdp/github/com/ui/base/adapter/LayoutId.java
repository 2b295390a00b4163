// Stand-in for the moments library's view holder annotation (razerdp friend-circle widgets),
// written from its callers: the layout a view holder class is inflated from.
package razerdp.github.com.ui.base.adapter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LayoutId {
    int id();
}
