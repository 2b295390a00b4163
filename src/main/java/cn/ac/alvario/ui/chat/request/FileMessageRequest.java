/*
 * Uploads an arbitrary file and uses the bare uploaded URL as the message content, adding no extra
 * params and using the plain upload call rather than the observable one.
 */
package cn.ac.alvario.ui.chat.request;

import java.util.Map;

public class FileMessageRequest extends SimpleFileMessageRequest {


    protected FileMessageRequest(Builder builder) {
        super(builder);
    }

    @Override
    protected void updateMessage(Map<String, String> params) {
    }

    @Override
    protected void onUploadFailure(Map<String, String> params, String msg) {
        // Only the failure mark is added; the msg text from the upload service is dropped.
        params.put(PARAMS_UPLOAD_STATE, VALUE_UPLOAD_STATE_FAILURE);
    }

    @Override
    protected String createRealContent(Map<String, String> params, String key, String url) {
        return url;
    }

    @Override
    protected boolean isObservable() {
        return false;
    }


    public static final class Builder extends SimpleFileMessageRequest.Builder<FileMessageRequest> {

        public Builder() {

        }

    }
}
