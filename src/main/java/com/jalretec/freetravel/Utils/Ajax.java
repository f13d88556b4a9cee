/*
 * Static helpers that send asynchronous HTTP calls through OkHttp, with each request built by
 * Config; every call makes its own client and hands the response or failure to the caller's
 * callback.
 */
package com.jalretec.freetravel.Utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.jalretec.freetravel.Comm.Config;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

@SuppressLint("Registered")
public class Ajax extends AppCompatActivity {

    /**
     * GET提交
     */
    public static void get(final Context context, String api, okhttp3.Callback callback) {
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = Config.getApiRequest(context, api);
        Call call = okHttpClient.newCall(request);
        // enqueue returns at once; OkHttp runs the callback on a background thread, so UI updates
        // inside it must be posted to the main thread.
        call.enqueue(callback);
    }

    /**
     * POST提交
     */
    public static void post(Context context, String api, okhttp3.Callback callback) {
        OkHttpClient okHttpClient = new OkHttpClient();
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // The form body carries the device UUID and nothing else added here.
        bodyBuilder.addFormDataPart("uuid", Config.UUID(context));
        Request request = Config.postApiRequest(context, api, bodyBuilder);
        Call call = okHttpClient.newCall(request);
        call.enqueue(callback);
    }

}
