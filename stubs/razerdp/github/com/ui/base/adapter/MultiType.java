// Stand-in for the moments library's multi-type adapter item (razerdp friend-circle widgets),
// written from its callers: an item that names its own view type.
package razerdp.github.com.ui.base.adapter;

public interface MultiType {

    int getItemType();
}
