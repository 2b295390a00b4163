/*
 * Builds each moments row in two stages. The constructor inflates the subclass's content layout
 * into the base row, finds the shared views and then calls onFindView so the subclass can find its
 * own. onBindData fills the poster, text, time, likes and comments, then passes to
 * onBindDataToView with the row's view type, so subclasses only deal with their content views. The
 * static getLocalFileNameFromUrl also names the image cache files used by the photo browser.
 */
package razerdp.friendcircle.ui.viewholder;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.ac.alvario.R;
import cn.ac.alvario.model.WechatFriendCircleCommentModel;
import cn.ac.alvario.model.WechatFriendCircleLikedModel;
import cn.ac.alvario.model.WechatFriendCircleResultModel;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import razerdp.github.com.ui.widget.commentwidget.IComment;

/**
 * A moments row: the common parts (poster, text, time, likes, comments) from
 * R.layout.moments_item_base, with the layout contentId of the subclass inflated into its content
 * area.
 */
public abstract class CircleBaseViewHolder extends RecyclerView.ViewHolder {

    private ImageView avatar;
    private TextView nickName;
    private TextView content;
    private TextView time;
    private TextView likes;
    private TextView comments;

    public CircleBaseViewHolder(View itemView, int contentId) {
        super(itemView);
        ViewGroup contentContainer = itemView.findViewById(R.id.moments_content_container);
        // attachToRoot true adds the content to the container; this happens before any lookup, so
        // ids inside the content can be found in onFindView.
        LayoutInflater.from(itemView.getContext()).inflate(contentId, contentContainer, true);
        // The fields are still null at this point, so findView always looks them up here.
        avatar = findView(avatar, R.id.moments_avatar);
        nickName = findView(nickName, R.id.moments_nick);
        content = findView(content, R.id.moments_text);
        time = findView(time, R.id.moments_time);
        likes = findView(likes, R.id.moments_likes);
        comments = findView(comments, R.id.moments_comments);
        // Called last, once the shared views are set; subclass field initializers run only after
        // this constructor returns, so a field with an initializer would overwrite what onFindView
        // assigned.
        onFindView(itemView);
    }

    public abstract void onFindView(@NonNull View convertView);

    public abstract void onBindDataToView(@NonNull WechatFriendCircleResultModel data, int position, int contentType);

    /**
     * Binds the common parts, then the subclass's own.
     */
    public void onBindData(@NonNull WechatFriendCircleResultModel data, int position, String posterName, String posterAvatar) {
        nickName.setText(posterName);
        // The logo shows while the avatar loads and also when it fails to load.
        Glide.with(avatar).load(posterAvatar).placeholder(R.drawable.ic_logo).error(R.drawable.ic_logo).into(avatar);

        String text = data.momentEntity == null ? null : data.momentEntity.content;
        content.setText(text);
        // A row with no momentEntity or with empty text hides the text view, so no blank gap is
        // left.
        content.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);

        // createTime is in seconds and Date takes milliseconds: 60 gives 60000. The formatter is
        // built on each bind and uses the device locale.
        time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(data.createTime * 1000)));

        StringBuilder likeText = new StringBuilder();
        if (data.likeList != null) {
            for (WechatFriendCircleLikedModel like : data.likeList) {
                // The first name gets the heart prefix and later names a comma, so likes by A then
                // B read "♥ A, B"; an empty or null list hides the view.
                likeText.append(likeText.length() == 0 ? "♥ " : ", ").append(like.nickName);
            }
        }
        likes.setText(likeText);
        likes.setVisibility(likeText.length() == 0 ? View.GONE : View.VISIBLE);

        StringBuilder commentText = new StringBuilder();
        if (data.commentList != null) {
            for (IComment comment : data.commentList) {
                // A newline goes between comments, never before the first.
                if (commentText.length() > 0) {
                    commentText.append('\n');
                }
                commentText.append(comment.getCommentCreatorName());
                if (!TextUtils.isEmpty(comment.getReplyerName())) {
                    // With a replyer the line reads "creator 回复 replyer: content", otherwise
                    // "creator: content".
                    commentText.append(" 回复 ").append(comment.getReplyerName());
                }
                commentText.append(": ").append(comment.getCommentContent());
            }
        }
        comments.setText(commentText);
        comments.setVisibility(commentText.length() == 0 ? View.GONE : View.VISIBLE);

        // For rows from the moments adapter this is the moment's type code.
        onBindDataToView(data, position, getItemViewType());
    }

    /**
     * Returns the cached view when there is one, else looks it up in the row.
     */
    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(T cached, int id) {
        // A subclass can pass its own field so the lookup happens only once; a non-null field is
        // returned as it is.
        if (cached != null) {
            return cached;
        }
        return (T) itemView.findViewById(id);
    }

    protected Context getContext() {
        return itemView.getContext();
    }

    /**
     * The last path segment of an http(s) url, used as the cache file name.
     */
    public static String getLocalFileNameFromUrl(String url) {
        // Null, or any text without the http prefix, gives null; the photo browser then leaves
        // that page blank.
        if (url == null || !url.startsWith("http")) {
            return null;
        }
        int lastPathIndex = url.lastIndexOf("/");
        String lastPathFileName = url.substring(lastPathIndex + 1);
        int query = lastPathFileName.indexOf('?');
        if (query >= 0) {
            lastPathFileName = lastPathFileName.substring(0, query);
        }
        if (TextUtils.isEmpty(lastPathFileName)) {
            lastPathFileName = url.replace("/", "").replace(":", "");
        }
        return lastPathFileName;
    }
}
