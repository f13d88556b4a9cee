package com.jalretec.freetravel.activity;

import android.annotation.SuppressLint;
import android.support.v7.app.AppCompatActivity;

/**
 * 页面基类
 */
@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {
}
