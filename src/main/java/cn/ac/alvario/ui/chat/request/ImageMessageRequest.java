/*
 * Uploads an image file and sets the message content to the uploaded URL alone; on failure the
 * placeholder keeps the local path and key plus the failure mark.
 */
package cn.ac.alvario.ui.chat.request;

import java.util.Map;

public class ImageMessageRequest extends SimpleFileMessageRequest {

    protected ImageMessageRequest(Builder builder) {
        super(builder);
    }

    @Override
    protected void updateMessage(Map<String, String> params) {

    }

    @Override
    protected void onUploadFailure(Map<String, String> params, String msg) {
        params.put(PARAMS_UPLOAD_STATE, VALUE_UPLOAD_STATE_FAILURE);
    }

    @Override
    protected String createRealContent(Map<String, String> params, String key, String url) {
        // The key is ignored here, so the content holds just the URL returned by the upload.
        return url;
    }

    @Override
    protected boolean isObservable() {
        return false;
    }


    public static final class Builder extends SimpleFileMessageRequest.Builder<ImageMessageRequest> {


        public Builder() {

        }

    }
}
