// Stand-in for the moments library's image grid adapter (razerdp friend-circle widgets), written
// from its callers: makes and binds the grid's tiles and tells the grid when its data changes.
package razerdp.github.com.widget.adapter;

import android.view.ViewGroup;
import android.widget.ImageView;

public abstract class PhotoContentsBaseAdapter {

    public interface DataObserver {
        void onDataChanged();
    }

    private DataObserver observer;

    public abstract ImageView onCreateView(ImageView convertView, ViewGroup parent, int position);

    public abstract void onBindData(int position, ImageView convertView);

    public abstract int getCount();

    public void setDataObserver(DataObserver observer) {
        this.observer = observer;
    }

    public void notifyDataChanged() {
        if (observer != null) {
            observer.onDataChanged();
        }
    }
}
