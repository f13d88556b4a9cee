/*
 * Shows a looping waiting video with a language-specific still image over it; holding a finger on
 * the video plays it, and releasing pauses it and restores the image until a connection succeeds.
 * A receiver registered in onCreate listens for "com.jalretec.freetravel.serviceSend" broadcasts
 * of type "LastMessage", but acts on them only while the video is held. A true WebSocketStatus
 * switches to the guide video, and a false one counts a failure. When the guide video has played
 * twice, a flag is stored, a "MSG_BTN_ONLIEN" broadcast goes out on the same action, and the
 * activity finishes.
 */
package com.jalretec.freetravel.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.jalretec.freetravel.Comm.LocalStorage;
import com.jalretec.freetravel.Comm.Store;
import com.jalretec.freetravel.R;
import com.jalretec.freetravel.Utils.LoadingView;
import com.jalretec.freetravel.Utils.Toasty;

/**
 * 加载页面
 * 按住视频等待连接，连接成功后播放引导视频
 */
public class LoadingActivity extends BaseActivity {
    /**
     * Plays both the waiting loop and the guide video, and is replaced by neither.
     */
    private LoadingView loadingView=null;
    private Drawable loadingViewImg;
    /**
     * Stays true until the connection succeeds; while true, lifting the finger pauses the video.
     */
    private boolean loadingStatus=true;
    /**
     * Guide video chosen by language in onCreate and loaded only by playVideo.
     */
    private String uri;
    /*消息接收广播*/
    public class MsgReceiver extends BroadcastReceiver {
        @SuppressLint("CheckResult")
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getStringExtra("type")) {
                case "LastMessage":
                    // Status messages that arrive while the finger is lifted are ignored and do
                    // not count as failures.
                    if(videoTouchStatus){
                        boolean webSocketStatus = intent.getBooleanExtra("WebSocketStatus", false);
                        if(webSocketStatus){
                            // Clearing both flags stops ACTION_UP from pausing the guide video and
                            // keeps later messages from calling playVideo again.
                            loadingStatus=false;
                            videoTouchStatus=false;
                            playVideo();
                        }else{
                            //连接失败计数，超过3次提示超时并关闭
                            connectFailCount++;
                            // Failures count only while the video is held, and the count is never
                            // reset; for example, the fourth failure makes the count 4, which is
                            // over 3, so the activity closes.
                            if(connectFailCount>3){
                                Toasty.error(getApplicationContext(), getString(R.string.msg_link_cloud_timeout)).show();
                                finish();
                            }
                        }
                    }
                    break;
                // Other types land here and are ignored, including the "MSG_BTN_ONLIEN" broadcast
                // this activity sends on the same action.
                default:
            }
        }
    }
    private MsgReceiver msgReceiver;
    /**
     * Uses the same action the receiver filters on, so this activity's own receiver also gets what
     * it sends.
     */
    private Intent serviceSend = new Intent("com.jalretec.freetravel.serviceSend");
    private int connectFailCount=0;
    /**
     * Set on ACTION_DOWN; it gates the receiver's handling of connection status.
     */
    private boolean videoTouchStatus=false;
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        loadingView = findViewById(R.id.loadingVideo);
        // Waiting video that loops until the connection succeeds.
        String root = "android.resource://" + this.getPackageName() + "/" + R.raw.wordsettingnew;
        // An unlisted language falls back to the Chinese guide and image.
        switch (Store.getLanguageLocal(this)){
            case  "en":
                uri="android.resource://" + this.getPackageName() + "/"+ R.raw.guide_en;
                loadingViewImg=getDrawable(R.mipmap.loading_bg_en);
                break;
            case  "zh":
                uri="android.resource://" + this.getPackageName() + "/"+ R.raw.guide_ch;
                loadingViewImg=getDrawable(R.mipmap.loading_bg_zh);
                break;
            case  "ru":
                uri="android.resource://" + this.getPackageName() + "/"+ R.raw.guide_ru;
                loadingViewImg=getDrawable(R.mipmap.loading_bg_ru);
                break;
            default:
                uri="android.resource://" + this.getPackageName() + "/"+ R.raw.guide_ch;
                loadingViewImg=getDrawable(R.mipmap.loading_bg_zh);
        }
        //初始化视频播放
        initVideo();
        msgReceiver=new MsgReceiver();
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("com.jalretec.freetravel.serviceSend");
        // Paired with the unregister in onDestroy; an unbalanced register or unregister leaks the
        // receiver or throws.
        registerReceiver(msgReceiver,intentFilter);
        // Set after the touch and completion listeners are installed, so the loop and press
        // handling already apply to this video.
        loadingView.setVideoURI(Uri.parse(root));
    }
    /**
     * 初始化视频播放
     */
    @SuppressLint({"ClickableViewAccessibility","NewApi"})
    public void initVideo(){
        //设置视频背景
        loadingView.setBackground(loadingViewImg);
        loadingView.start();
        // Restarts on each completion to loop the waiting video; playVideo replaces this listener.
        loadingView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                //重复播放
                loadingView.start();
            }
        });
        loadingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                Log.i("onTouch", "Action->"+e.getAction());
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        videoTouchStatus=true;
                        loadingView.start();
                        // Clearing the background uncovers the video surface under the still
                        // image.
                        loadingView.setBackground(null);
                        break;
                    case MotionEvent.ACTION_UP:
                        if(loadingStatus){
                            videoTouchStatus=false;
                            loadingView.setBackground(loadingViewImg);
                            loadingView.pause();
                        }
                        break;
                }
                // Consuming ACTION_DOWN is what makes the view receive the matching ACTION_UP.
                return true;
            }
        });
    }
    /**
     * 在连接成功后播放
     */
    @SuppressLint("NewApi")
    public void playVideo(){
        //视频播放两遍后才关闭
        loadingView.setVideoURI(Uri.parse(uri));
        loadingView.start();
        loadingView.setBackground(null);
        // playedOnce belongs to this listener instance: the first completion restarts the video
        // and sets it, and the second completion stores the flag, broadcasts and finishes.
        loadingView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            private boolean playedOnce=false;

            @Override
            public void onCompletion(MediaPlayer mp) {
                if(!playedOnce){
                    loadingView.start();
                    playedOnce=true;
                }else{
                    //关闭
                    LocalStorage.set(getApplicationContext(),"sendLocationMsgStatus",true);
                    serviceSend.putExtra("type", "MSG_BTN_ONLIEN");
                    sendBroadcast(serviceSend);
                    finish();
                }
            }
        });
    }
    @Override
    protected void onRestart() {
        super.onRestart();

    }
    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, matching the registration in onCreate.
        unregisterReceiver(msgReceiver);
        super.onDestroy();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
}
