/*
 * Shows one local image full screen with pinch zoom, taken from the "localImgFilePath" intent
 * extra. A tap closes the screen, and a long press opens a popup whose buttons either forward the
 * image or save a copy. Forwarding starts SelectChatSessionActivity for a result, and a RESULT_OK
 * coming back closes this screen too. Saving copies the file on an IO thread, then adds the copy
 * to the media store and shows a toast on the main thread.
 */
package cn.ac.alvario.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.ac.alvario.R;
import cn.ac.alvario.base.BaseActivity;
import cn.ac.alvario.ui.widget.SelectPicPopupWindow;
import cn.ac.alvario.utils.FileTool;
import cn.ac.alvario.utils.ToastUtil;

import com.bumptech.glide.Glide;
import com.lcw.library.imagepicker.view.PinchImageView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 照片浏览
 */


public class PhotoBrowseActivity extends BaseActivity {
    private static final String TAG = "PhotoBrowseActivity";
    @BindView(R.id.imageView)
    PinchImageView scaleImageView;
    private Unbinder bind;
    String localImgPath;
    /**
     * Created anew on each long press; itemsOnClick dismisses it before acting.
     */
    SelectPicPopupWindow menuWindow;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_view_photo);
        // Binding must come before refreshImages, which loads into scaleImageView.
        bind=ButterKnife.bind(this);
        refreshImages();
        scaleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoBrowseActivity.this.finish();
            }
        });
        scaleImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                menuWindow = new SelectPicPopupWindow(PhotoBrowseActivity.this, itemsOnClick);
                        //设置layout在PopupWindow中显示的位置
                menuWindow .showAtLocation((View) findViewById(R.id.lyt_photo_browse), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
                return true;
            }
        });
    }

    /**
     * Handles the popup buttons by view id; any other id only dismisses the popup.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener(){
        public void onClick(View v) {
            menuWindow.dismiss();
            switch (v.getId()) {
                case R.id.btn_forward:
                    // Passes the same path on under the "imgLocalPath" extra; the result comes
                    // back to onActivityResult.
                    SelectChatSessionActivity.startAutoCloseToActivity(PhotoBrowseActivity.this,localImgPath);
                    break;
                case R.id.btn_save_photo:
                    Observable.create(new ObservableOnSubscribe<File>() {
                        @Override
                        public void subscribe(ObservableEmitter<File> e) throws Exception {
                            // Runs on the IO scheduler chosen by subscribeOn, so the copy stays
                            // off the main thread.
                            String ext=FileTool.getFileExtension(localImgPath);
                            // Names the copy after the current time in milliseconds plus the
                            // source extension, e.g. 123456 and "jpg" give "123456.jpg".
                            String fileReName=System.currentTimeMillis()+"."+ext;
                            File imageCacheDir=FileTool.getOwnCacheDirectory(getApplicationContext(),"alvario/images");
                            String namedFile=imageCacheDir.getAbsolutePath()+File.separator+fileReName;
                            FileTool.copyFile(localImgPath,namedFile);
                            // Emits the copy's File once; observeOn delivers it to the observer on
                            // the main thread.
                            e.onNext(new File(namedFile));
                        }
                    }).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<File>() {
                                @Override
                                public void onSubscribe(Disposable d) {

                                }
                                @Override
                                public void onNext(File file) {
                                    try {
                                        // Adds the copy to the system image gallery; a
                                        // FileNotFoundException is only printed, and the toast
                                        // below still appears.
                                        MediaStore.Images.Media.insertImage(getContentResolver(),file.getAbsolutePath() , file.getName(), null);
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    ToastUtil.showToast("保存成功:"+file.getAbsolutePath());
                                }
                                @Override
                                public void onError(Throwable e) {

                                }
                                @Override
                                public void onComplete() {

                                }
                            });
                    break;
                default:
                    break;
            }
        }
    };

    @Override protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request that returns RESULT_OK closes this screen; SelectChatSessionActivity sets it
        // after starting the chat.
        if(resultCode== RESULT_OK){
            finish();
        }
    }

    public void refreshImages() {
        // Sets the path both popup actions use; a missing extra leaves it null.
        localImgPath=getIntent().getStringExtra("localImgFilePath");
        Glide.with(this).load(localImgPath).into(scaleImageView);
    }
}
