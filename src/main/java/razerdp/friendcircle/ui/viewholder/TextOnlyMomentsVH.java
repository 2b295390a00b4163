/*
 * Holder for text-only moments. It inflates moments_only_text but looks up no views and binds no
 * data of its own.
 */
package razerdp.friendcircle.ui.viewholder;

import android.view.View;

import androidx.annotation.NonNull;

import cn.ac.alvario.R;
import cn.ac.alvario.model.WechatFriendCircleResultModel;

import razerdp.github.com.ui.base.adapter.LayoutId;

@LayoutId(id = R.layout.moments_only_text)
public class TextOnlyMomentsVH extends CircleBaseViewHolder {

    public TextOnlyMomentsVH(View itemView, int contentId) {
        super(itemView, contentId);
    }

    @Override
    public void onFindView(@NonNull View convertView) {

    }

    @Override
    public void onBindDataToView(@NonNull WechatFriendCircleResultModel item, int position, int contentType) {

    }
}
