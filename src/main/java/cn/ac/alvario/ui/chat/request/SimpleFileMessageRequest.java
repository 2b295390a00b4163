/*
 * Uploads a local file for a chat message through OssService. executeRequest builds a params map
 * with the local path and a generated storage key, lets the subclass add entries, and writes
 * "LOCAL:" plus that map as JSON into the message as placeholder content before uploading. The
 * shared upload callback then calls requestResult with subclass-built content on success, or marks
 * the message failed and republishes the placeholder on failure. Subclasses supply the extra
 * params, final content, upload variant and failure marking.
 */
package cn.ac.alvario.ui.chat.request;

import android.util.ArrayMap;

import cn.ac.alvario.business.TokenHolder;
import cn.ac.alvario.model.ChatMessage;
import cn.ac.alvario.model.CloudAccountTenant;
import cn.ac.alvario.net.OssService;
import cn.ac.alvario.utils.DefaultGson;
import cn.ac.alvario.utils.LogUtils;

import java.io.File;
import java.util.Map;
import java.util.UUID;

public abstract class SimpleFileMessageRequest extends MessageRequest {

    private static final String KEY_PATH = "weremote/chat-logs/";
    protected String localPath;
    private Map<String, String> params;
    /**
     * Reads params when it fires, so it sees the map filled by executeRequest even though it is
     * created before the constructor assigns params.
     */
    private OssService.StateCallback callback = new OssService.StateCallback() {
        @Override
        public void onSuccess(String key, String url) {
            LogUtils.LOGE("OssService upload success " + url);
            requestResult(true, createRealContent(params, key, url));
        }

        @Override
        public void onFailure(String msg) {
            LogUtils.LOGE("OssService upload failure  ");
            // On failure the content stays as the "LOCAL:" JSON, which keeps the local path and
            // upload key, with the subclass's failure mark added.
            mMsg.sendStatus = MSG_SEND_STATUS_FAILURE;
            onUploadFailure(params, msg);
            requestResult(false, LOCAL_TAG + DefaultGson.getGson().toJson(params));
        }
    };
    public static final String LOCAL_TAG = "LOCAL:";
    public static final String PARAMS_FILE_PATH = "path";
    public static final String PARAMS_KEY = "key";
    public static final String PARAMS_UPLOAD_STATE = "upload_state";
    public static final String VALUE_UPLOAD_STATE_FAILURE = "0";
    /**
     * Comes only from Builder.type; if the caller never sets it, it stays 0 and that value is
     * written into msgType.
     */
    private int messageType;

    protected SimpleFileMessageRequest(Builder builder) {
        super(builder);
        params = new ArrayMap<>();
        localPath = builder.path;
        messageType = builder.type;
        LogUtils.LOGE("SimpleFileMessageRequest localPath \n  " + localPath);
    }

    @Override
    protected void executeRequest(ChatMessage msg) {
        final CloudAccountTenant info = TokenHolder.getInstance().getTenantInfo();
        // With no tenant, or a path that is not an existing regular file, the method returns
        // without uploading or calling the callback, so the message keeps its sending status.
        if (info == null) {
            return;
        }
        File file = new File(localPath);
        if (!file.exists() || file.isDirectory()) {
            return;
        }
        // Keeps any failure mark out of the placeholder written below.
        params.remove(PARAMS_UPLOAD_STATE);
        params.put(PARAMS_FILE_PATH, localPath);
        // The random UUID keeps repeated uploads of the same file name apart; for guid g, id 7 and
        // a.amr the key is weremote/chat-logs/g/7/<uuid>/a.amr.
        String key = KEY_PATH + info.guid + "/" + info.id + "/" + UUID.randomUUID() + "/" + file.getName();
        params.put(PARAMS_KEY, key);
        // Subclass entries are added before serialization so they appear in the placeholder;
        // AudioMessageRequest adds its duration here.
        updateMessage(params);
        msg.content = LOCAL_TAG + DefaultGson.getGson().toJson(params);
        LogUtils.LOGE("SimpleFileMessageRequest executeRequest \n content " + msg.content);

        if (isObservable()) {
            OssService.getInstance().uploadFileBiuObservable(key, localPath, callback);
        } else {
            OssService.getInstance().uploadFileBiu(key, localPath, callback);
        }
    }

    @Override
    public int getMessageType() {
        return messageType;
    }

    protected abstract void updateMessage(Map<String, String> params);

    protected abstract String createRealContent(Map<String, String> params, String key, String url);

    protected abstract boolean isObservable();

    protected abstract void onUploadFailure(Map<String, String> params, String msg);


    public static abstract class Builder<T extends SimpleFileMessageRequest> extends MessageRequest.Builder<T> {

        private String path;
        private int type;

        public Builder<T> path(String path) {
            this.path = path;
            return this;
        }

        public Builder<T> type(int type) {
            this.type = type;
            return this;
        }
    }
}
