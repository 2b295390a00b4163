/*
 * Shows a moment's first url as an underlined, clickable "链接" link in webTitle. The bind returns
 * early, leaving the previous text in place, when the item, its entity or its url array is missing
 * or empty. The web_thumb view is looked up but not set during binding.
 */
package razerdp.friendcircle.ui.viewholder;

import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.ac.alvario.R;
import cn.ac.alvario.model.WechatFriendCircleEntityModel;
import cn.ac.alvario.model.WechatFriendCircleResultModel;

import razerdp.github.com.ui.base.adapter.LayoutId;

@LayoutId(id = R.layout.moments_web)
public class WebMomentsVH extends CircleBaseViewHolder {

    TextView webTitle;
    ImageView web_thumb;

    public WebMomentsVH(View itemView, int contentId) {
        super(itemView, contentId);
    }

    @Override
    public void onFindView(@NonNull View convertView) {
        webTitle = convertView.findViewById(R.id.web_title);
        web_thumb = convertView.findViewById(R.id.web_thumb);
    }

    @Override
    public void onBindDataToView(@NonNull WechatFriendCircleResultModel item, int position, int contentType) {
        if (item == null) {
            return;
        }

        if (item.momentEntity == null) {
            return;
        }
        WechatFriendCircleEntityModel momentEntity = item.momentEntity;

        if (momentEntity.urls == null) {
            return;
        }

        if (momentEntity.urls.length <= 0) {
            return;
        }

        String url = momentEntity.urls[0];

        // htmlEncode escapes quotes and ampersands so the url cannot end the href attribute early.
        // For example, a&b becomes a&amp;b, which Html.fromHtml decodes back to a&b.
        String msg = "<a href=\"" + TextUtils.htmlEncode(url) + "\"><u>链接 </u></a>";

        webTitle.setText(Html.fromHtml(msg));
        // Without this movement method, the span built by Html.fromHtml would draw as a link but
        // would not respond to taps.
        webTitle.setMovementMethod(LinkMovementMethod.getInstance());
        // No auto-link: linkifying the next bind's text would strip its anchor, as the label
        // holds no url.
        webTitle.setAutoLinkMask(0);
    }
}
