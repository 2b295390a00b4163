/*
 * Sends a recorded audio file as a chat message: the duration is computed from the file size when
 * the request is built, added to the placeholder params, and after upload the URL and duration are
 * serialized together as JSON to form the final content.
 */
package cn.ac.alvario.ui.chat.request;

import cn.ac.alvario.utils.AudioHandler;
import cn.ac.alvario.utils.DefaultGson;
import cn.ac.alvario.utils.LogUtils;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.Map;

public class AudioMessageRequest extends SimpleFileMessageRequest {

    public static final String PARAMS_DURATION = "duration";

    private static final int AUDIO_SAMPLE_RATE = AudioHandler.Frequency.F_8000.getFrequency();
    private final long dur;

    protected AudioMessageRequest(Builder builder) {
        super(builder);
        LogUtils.LOGE("generate new AudioMessageRequest");
        // Duration comes from the byte length divided by AUDIO_SAMPLE_RATE*2/1000 using integer
        // division; at a rate of 8000 the divisor is 16, so a 32000-byte file gives 2000, and a
        // missing file gives 0.
        this.dur = new File(localPath).length() / (AUDIO_SAMPLE_RATE * 2 / 1000);
    }

    @Override
    protected void updateMessage(Map<String, String> params) {
        params.put(PARAMS_DURATION, String.valueOf(dur));
    }

    @Override
    protected String createRealContent(Map<String, String> params, String key, String url) {
        final AudioContent content = new AudioContent();
        content.url = url;
        content.durationMs =  dur;
        return DefaultGson.getGson().toJson(content, new TypeToken<AudioContent>() {
        }.getType());
    }


    public static final class Builder extends SimpleFileMessageRequest.Builder<AudioMessageRequest> {


        public Builder() {

        }

    }

    public static class AudioContent {
        public String url;
        public long durationMs;
    }

    @Override
    protected void onUploadFailure(Map<String, String> params, String msg) {
        params.put(PARAMS_UPLOAD_STATE, VALUE_UPLOAD_STATE_FAILURE);

    }

    @Override
    protected boolean isObservable() {
        return false;
    }
}
