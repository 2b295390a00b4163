/*
 * Shows a chat message whose content is FileUrlModel JSON. The title is shown with emoticons
 * rendered, beside an action label. For a "file" the label downloads into the own cache directory
 * through OssService, and for a "link" it opens the url in CommonH5Activity. In chat rooms the
 * sender's member id is split off others' messages before the JSON is parsed. parseMessageContent
 * leaves fileUrlModel set or null, refreshContent uses that to decide whether the action is
 * clickable, and onClick reads it.
 */
package cn.ac.alvario.ui.chat.holder;

import android.app.Activity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.ac.alvario.R;
import cn.ac.alvario.business.ChatSession;
import cn.ac.alvario.model.FileUrlModel;
import cn.ac.alvario.net.OssService;
import cn.ac.alvario.ui.mine.CommonH5Activity;
import cn.ac.alvario.utils.DefaultGson;
import cn.ac.alvario.utils.FileTool;
import cn.ac.alvario.utils.ToastUtil;

import com.sj.emoji.DefEmoticons;

import java.io.File;

public class FileUrlMessageHolder extends BaseAvatarMessageHolder implements View.OnClickListener {
    private TextView msgView;
    private TextView downloadTv;

    private String msg;
    private FileUrlModel fileUrlModel;
    /**
     * Set only for others' chat room messages; read by the base avatar lookup.
     */
    private String memberWechatId;

    public FileUrlMessageHolder(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    protected void inflateContentView(ViewGroup container) {
        LayoutInflater.from(container.getContext()).inflate(R.layout.layout_chat_message_file,
                container, true);
        msgView = container.findViewById(R.id.tv_chat_list_item_file_name);
        downloadTv = container.findViewById(R.id.tv_chat_list_item_file_download);
    }

    @Override
    protected void refreshContent() {
        msgView.setBackgroundResource(isSelf()
                ? R.drawable.message_background_self
                : R.drawable.message_background_friend);
        inflateCommonLoadingStatus(LayoutInflater.from(statusContainer.getContext()), statusContainer);

        // A missing model or an empty title shows the parse-error text, and the click listener of
        // an earlier binding is removed.
        if(fileUrlModel == null || TextUtils.isEmpty(fileUrlModel.title)){
            msgView.setText("文件或URL解析出错");
            downloadTv.setOnClickListener(null);
            return;
        }

        SpannableString emotionContent =
                DefEmoticons.getInstance().getEmotionContent(contentView.getContext(),
                        msgView, fileUrlModel.title);
        msgView.setText(emotionContent);

        // "file" is matched case-sensitively and "link" ignoring case; any other type leaves the
        // label text unchanged but still gets the listener.
        if("file".equals(fileUrlModel.type)){
            downloadTv.setText("下载");
        }else if("link".equalsIgnoreCase(fileUrlModel.type)){
            downloadTv.setText("打开");
        }
        downloadTv.setOnClickListener(this);
    }

    @Override
    protected void parseMessageContent(String content) {
        // 群聊中他人消息形如 "成员wechatId:内容"
        if (getChatType() == ChatSession.CHAT_TYPE_CHAT_ROOM && !isSelf()) {
            // Limit 2 splits at the first colon only, so m1:{"title":"a"} gives member m1 and the
            // JSON with its own colons intact, trimmed when non-empty.
            String[] result = content.split(":", 2);
            if (result.length >= 2) {
                this.msg = result[1];
                if(!TextUtils.isEmpty(msg)) {
                    this.msg = msg.trim();
                }
                this.memberWechatId = result[0];
            } else {
                this.msg = content;
                this.memberWechatId = null;
            }
        } else {
            // Own messages and non chat room messages use the whole content and leave
            // memberWechatId as it was.
            this.msg = content;
        }

        // A parse failure is swallowed, and fileUrlModel is then cleared.
        try{
            // Gson yields null for empty input, which refreshContent then shows as the parse
            // error.
            fileUrlModel = DefaultGson.getGson().fromJson(msg, FileUrlModel.class);
        }catch(Exception e){
            // 解析失败则忽略
            fileUrlModel = null;
        }
    }

    @Override
    protected String getChatroomMemberWechatId() {
        return memberWechatId;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_chat_list_item_file_download) {
            // fileUrlModel is not null here: the listener is only attached after refreshContent
            // found a model with a title, and it is removed otherwise.
            if("file".equals(fileUrlModel.type)){
                // Null for a url not starting with "http"; otherwise its last path segment, e.g.
                // "b.pdf".
                String localFileNameFromUrl = getLocalFileNameFromUrl(fileUrlModel.url);
                // Files go under "alvario/files" in the own cache directory. If no directory
                // is returned, nothing is downloaded.
                File cacheDirectory = FileTool.getOwnCacheDirectory(downloadTv.getContext(),
                        "alvario/files");
                if(cacheDirectory != null) {
                    OssService.getInstance().downloadFile(fileUrlModel.url,
                            localFileNameFromUrl,
                            cacheDirectory.getAbsolutePath(),
                            new OssService.DownloadFileCallback() {
                                @Override
                                public void onSuccess(String localPath) {
                                    ToastUtil.showToast("文件下载到:"+localPath);
                                }

                                @Override
                                public void onFailure() {
                                    ToastUtil.showToast(R.string.download_file_error);
                                }
                            });
                }
            }else if("link".equalsIgnoreCase(fileUrlModel.type)){
                // The item's context must be an Activity for this cast.
                CommonH5Activity.startToCommonH5Activity((Activity) downloadTv.getContext(), fileUrlModel.url);
            }
        }
    }
}
