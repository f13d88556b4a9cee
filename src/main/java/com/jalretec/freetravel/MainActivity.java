/*
 * Main screen. On creation it starts SocketService, and its pairing button opens LoadingActivity
 * on top, leaving this screen in the back stack.
 */
package com.jalretec.freetravel;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.jalretec.freetravel.activity.BaseActivity;
import com.jalretec.freetravel.activity.LoadingActivity;
import com.jalretec.freetravel.service.SocketService;

/**
 * 主页
 */
public class MainActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // 开启服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, a service started this way has to call startForeground, and
            // SocketService.onCreate does so.
            startForegroundService(new Intent(this, SocketService.class));
        } else {
            // Before O, a plain started service needs no notification.
            startService(new Intent(this, SocketService.class));
        }
        findViewById(R.id.main_pairing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, LoadingActivity.class));
            }
        });
    }
}
