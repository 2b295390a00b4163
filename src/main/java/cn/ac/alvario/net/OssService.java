/*
 * Keeps one process-wide client for object-storage uploads and a Retrofit API for plain file
 * downloads. Credentials come from TokenHolder.getOssKey(). onLogin runs at construction when a
 * session already exists and again on each login callback; it fetches a model and rebuilds the
 * client under the config lock. An upload that finds no model, no client or an expired model
 * fetches one itself and retries. Uploads report through a StateCallback and, when started through
 * uploadFileBiuObservable, through a per-key progress wrapper that observeProgress can attach a
 * listener to; the wrapper is dropped when the upload ends. Downloads are deduplicated by URL in
 * currentDownload until one of their callbacks fires.
 */
package cn.ac.alvario.net;

import android.text.TextUtils;
import android.util.ArrayMap;

import androidx.annotation.NonNull;

import cn.ac.alvario.business.TokenHolder;
import cn.ac.alvario.model.OSSModel;
import cn.ac.alvario.utils.AppHolder;
import cn.ac.alvario.utils.FileTool;
import cn.ac.alvario.utils.LogUtils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.http.GET;

public class OssService {

    /**
     * Latest credential model. It is written only in updateOssClient under the config lock, but
     * uploads read its bucket, expiry and key fields without taking that lock.
     */
    private OSSModel mOssModel;
    /**
     * Non-null while onLogin's key fetch is pending, so repeated login callbacks start only one
     * fetch; it is cleared when that fetch ends, whether it succeeded or failed.
     */
    private Disposable initDispos;

    /**
     * Shared settings for every client built here, and also the lock object guarding updates to
     * the model, the client and initDispos.
     */
    private final ClientConfiguration config = new ClientConfiguration();
    /**
     * Forwards TokenHolder login events to this singleton; it is registered once, in the
     * constructor.
     */
    private TokenHolder.LoginStateCallback loginState = new TokenHolder.LoginStateCallback() {
        @Override
        public void onLogin() {
            OssService.this.onLogin();
        }

        @Override
        public void onLogout() {
            OssService.this.onLogout();
        }
    };
    /**
     * Replaced by a new OSSClient on each new model, rather than changed in place, by
     * updateOssClient.
     */
    private OSS client;
    /**
     * Progress wrappers keyed by object key. An upload removes its entry when it succeeds, fails
     * or cannot get a key, and a second upload with the same key replaces the earlier entry.
     */
    private final Map<String, OSSProgressCallbackWrapper> progressWrappers;
    private final DownloadApi mDownloadApi;

    public interface ProgressCallback{
        void onProgress(String key, long currentSize, long totalSize);
    }

    public interface StateCallback{
        void onSuccess(String key, String imgUrl);
        void onFailure(String key);
    }

    public interface DownloadFileCallback {
        void onSuccess(String dstPath);
        void onFailure();
    }

    /**
     * Set on the request as its progress callback before any listener exists, so observeProgress
     * can attach one later; progress is forwarded only while a listener is set.
     */
    private class OSSProgressCallbackWrapper implements OSSProgressCallback<PutObjectRequest> {

        private final String observeKey;
        private ProgressCallback callback;

        public OSSProgressCallbackWrapper(String observeKey){
            this.observeKey = observeKey;
        }

        @Override
        public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
            if(this.callback != null){
                // Errors thrown by the listener are logged and swallowed here, so they do not
                // propagate into the upload's progress reporting.
                try{
                    callback.onProgress(request.getObjectKey(), currentSize, totalSize);
                }catch (Throwable e){
                    if(e instanceof NullPointerException){
                        LogUtils.LOGE(" async error ");
                    }else{
                        e.printStackTrace();
                    }
                }
            }
        }

        private void setCallback(ProgressCallback callback) {
            this.callback = callback;
        }
    }

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first call, with no explicit locking.
     */
    public static OssService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final OssService INSTANCE = new OssService();
    }

    /**
     * URLs whose download is running. downloadFile checks and adds under this list's own lock, and
     * every completion path removes the URL.
     */
    final List<String> currentDownload;
    private OssService(){
        // Timeouts are in milliseconds, so 15 * 1000 gives 15 seconds for connect and socket; at
        // most 5 requests run at once, and a failed request is retried up to 2 times.
        this.config.setConnectionTimeout(15 * 1000);
        this.config.setSocketTimeout(15 * 1000);
        this.config.setMaxConcurrentRequest(5);
        this.config.setMaxErrorRetry(2);

        // Synchronized: uploads start on the caller's thread, and OSS and io callbacks remove entries.
        this.progressWrappers = Collections.synchronizedMap(new ArrayMap<>());
        this.currentDownload = Collections.synchronizedList(new ArrayList<>());

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new HttpLogInterceptor(HttpHostManager.class.getSimpleName(), false))
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        // The base URL only satisfies Retrofit's builder; download passes a full address through
        // @Url, which takes its place per call.
        mDownloadApi = new Retrofit.Builder()
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(new HttpUrl.Builder().scheme("https").host(Url.HOST).port(Url.PORT).build())
                .build().create(DownloadApi.class);

        // Registering first lets every later login refresh the client; the check below covers a
        // session already active when the singleton is built.
        TokenHolder.getInstance().registerLoginStateCallback(this.loginState);

        if(TokenHolder.getInstance().isLogined()){
            onLogin();
        }
    }

    /**
     * The guard check and the assignment happen under the config lock, so concurrent callers
     * cannot both subscribe. On error only the guard is cleared, which leaves any existing client
     * in place.
     */
    private void onLogin(){
        synchronized (this.config) {
            if (this.initDispos != null) {
                return;
            }
            initDispos = TokenHolder.getInstance().getOssKey()
                    .observeOn(Schedulers.io())
                    .subscribe(model -> {
                        updateOssClient(model);

                        initDispos = null;
                    }, e -> initDispos = null);
        }
    }

    private void onLogout(){
    }

    /**
     * A null model is ignored and keeps the current client. Otherwise the model and a freshly
     * built STS-credential client are swapped together under the config lock, so readers never
     * pair a new model with an old client that was built from a different one.
     */
    private void updateOssClient(OSSModel ossModel) {
        if (ossModel == null) {
            return;
        }
        synchronized (this.config){
            this.mOssModel = ossModel;

            LogUtils.LOGE("update oss info \n" + mOssModel.toString());
            OSSStsTokenCredentialProvider stsTokenCredentialProvider =
                    new OSSStsTokenCredentialProvider(mOssModel.accessKeyId, mOssModel.accessKeySecret, mOssModel.stsToken);

            this.client = new OSSClient(AppHolder.getContext(), ossModel.endpoint, stsTokenCredentialProvider, this.config);
        }
    }

    /**
     * Attaches or replaces the listener of an upload started with uploadFileBiuObservable; it does
     * nothing when the key has no wrapper, either because it was never registered or because the
     * upload already finished.
     */
    public void observeProgress(String key, ProgressCallback callback){
        OSSProgressCallbackWrapper wrapper = this.progressWrappers.get(key);
        if(wrapper != null && TextUtils.equals(wrapper.observeKey, key)){
            wrapper.setCallback(callback);
        }
    }

    /**
     * The wrapper is stored before the upload starts, so observeProgress works as soon as this
     * returns.
     */
    public void uploadFileBiuObservable(@NonNull final String key, @NonNull final String localPath, @NonNull final StateCallback state){

        OSSProgressCallbackWrapper wrapper = new OSSProgressCallbackWrapper(key);

        this.progressWrappers.put(key, wrapper);

        uploadFileBiu(key, localPath, state, wrapper);
    }

    /**
     * Upload without progress reporting: the request's progress callback is null.
     */
    public void uploadFileBiu(@NonNull final String key, @NonNull final String localPath, @NonNull final StateCallback state){
        uploadFileBiu(key, localPath, state, null);
    }

    /**
     * A missing path or a directory fails at once on the caller's thread. With no model (or its
     * client not made yet, as while another fetch is running), or an expired one, a new key is
     * fetched and the method calls itself again with the same arguments, so the file check runs a
     * second time.
     */
    private void uploadFileBiu(@NonNull final String key, @NonNull final String localPath, @NonNull final StateCallback state, OSSProgressCallbackWrapper progress){
        final File curFile = new File(localPath);
        if (!curFile.exists() || curFile.isDirectory()) {
            state.onFailure(key);
            return;
        }
        long currentTime = System.currentTimeMillis();

        LogUtils.LOGE("uploadFileBiu()");
        // Staleness check: for example, timeStamp 1,000,000 and validPeriodMs 3,600,000 make the
        // model expire once the clock passes 4,600,000 ms.
        if(this.mOssModel == null || this.client == null || (this.mOssModel.timeStamp + this.mOssModel.validPeriodMs) < currentTime)
        {
            LogUtils.LOGE("uploadFileBiu() getOssKey()");
            // This fetch is not tracked by initDispos, so it may run alongside the login fetch;
            // its result still goes through updateOssClient. On error the upload fails and its
            // wrapper is dropped, with no retry.
            TokenHolder.getInstance().getOssKey()
                    .observeOn(Schedulers.io())
                    .subscribe(new Observer<OSSModel>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(OSSModel model) {
                            LogUtils.LOGE("update mOssModel");
                            updateOssClient(model);

                            // The retry runs on an io thread, so the caller's StateCallback may
                            // then be invoked there rather than on the caller's thread.
                            uploadFileBiu(key, localPath, state, progress);
                        }

                        @Override
                        public void onError(Throwable e) {
                            state.onFailure(key);
                            progressWrappers.remove(key);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });

            return;
        }
        else
        {
            LogUtils.LOGE("uploadFileBiu() time check");

            long endTime = this.mOssModel.timeStamp + this.mOssModel.validPeriodMs;

            if(endTime > currentTime && endTime + 5 * 60 * 1000 < currentTime){
                LogUtils.LOGE("updateCredentialProvider");
                OSSStsTokenCredentialProvider stsTokenCredentialProvider =
                        new OSSStsTokenCredentialProvider(this.mOssModel.accessKeyId, this.mOssModel.accessKeySecret, this.mOssModel.stsToken);
                this.client.updateCredentialProvider(stsTokenCredentialProvider);
            }
        }

        LogUtils.LOGE(String.format("oss bucket : %s \n key : %s \n local path : %s ", mOssModel.bucket, key, localPath));
        // The object key is also what the callbacks report back and what the progress wrapper is
        // stored under.
        PutObjectRequest put = new PutObjectRequest(mOssModel.bucket, key, localPath);
        put.setProgressCallback(progress);

        LogUtils.LOGE("start asyncPutObject ");
        // The result arrives through SDK callbacks; each path first reports to state, then removes
        // the progress wrapper by the request's object key.
        this.client.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                LogUtils.LOGE(" asyncPutObject onSuccess ");
                // Builds the object's public URL from the bucket and the uploaded key; this is
                // what the success callback receives.
                String url = client.presignPublicObjectURL(mOssModel.bucket, request.getObjectKey());
                state.onSuccess(request.getObjectKey(), url);
                progressWrappers.remove(request.getObjectKey());
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                LogUtils.LOGE(String.format("asyncPutObject onFailure \nclient exception %s\nservice exception %s",
                        clientException != null ? clientException.getMessage() : "null", serviceException));
                state.onFailure(request.getObjectKey());
                progressWrappers.remove(request.getObjectKey());
            }
        });
    }

    /**
     * Returns at once, with no callback, when the same URL is already downloading. The contains
     * check and the add share one lock, so two callers cannot both start the same URL.
     */
    public void downloadFile(String url, String fileName, String path, @NonNull DownloadFileCallback callback){
        synchronized (this.currentDownload){
            if(this.currentDownload.contains(url)) return;
            this.currentDownload.add(url);
        }

        Schedulers.io().scheduleDirect(() -> this.mDownloadApi.download(url).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                byte[] buf = new byte[1024];
                int len;
                BufferedOutputStream bos = null;
                File file;

                try {
                    // The directory is created when missing; if path is still not a directory
                    // afterwards, for example because a file sits there, the download fails.
                    File dir = new File(path);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    if(!dir.isDirectory()){
                        callback.onFailure();
                        currentDownload.remove(url);
                        return;
                    }

                    file = new File(dir, fileName);
                    // FileOutputStream without append replaces any existing file of the same name.
                    bos = new BufferedOutputStream(new FileOutputStream(file));
                    // A null body throws here and ends in the catch below, which reports failure.
                    InputStream is = response.body().byteStream();
                    // Copies in 1024-byte chunks and stops when read signals end of stream with
                    // -1.
                    while ((len = is.read(buf, 0, buf.length)) > 0) {
                        bos.write(buf, 0, len);
                    }
                    bos.flush();
                } catch (Exception e) {
                    e.printStackTrace();

                    callback.onFailure();
                    currentDownload.remove(url);
                    return;
                } finally {
                    // Runs on every path, including the early directory return inside the try, so
                    // the stream is always closed.
                    FileTool.closeIO(bos);
                }

                // Reached only when the try completed, so file has been assigned.
                callback.onSuccess(file.getAbsolutePath());
                currentDownload.remove(url);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();

                callback.onFailure();
                currentDownload.remove(url);
            }
        }));
    }

    public interface DownloadApi {
        @GET
        Call<ResponseBody> download(@retrofit2.http.Url String fileUrl);
    }
}
