package com.jalretec.freetravel.Comm;

import android.content.Context;
import android.util.Log;

import com.jalretec.freetravel.R;
import com.jalretec.freetravel.Utils.Ajax;
import com.jalretec.freetravel.Utils.GetDeviceId;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 云端地址与设备标识
 * The API and socket addresses are the string resources api_address and socket_address.
 */
public class Config {

    public static Request getApiRequest(Context context, String api) {
        // The name is appended as it stands, so any separator between the two must already end
        // api_address.
        return new Request.Builder().url(context.getString(R.string.api_address) + api).build();
    }

    public static Request postApiRequest(Context context, String api, MultipartBody.Builder bodyBuilder) {
        // The builder is built here, so parts added to it after this call are not sent.
        return new Request.Builder().url(context.getString(R.string.api_address) + api)
                .post(bodyBuilder.build()).build();
    }

    public static Request getSocketRequest(Context context) {
        return new Request.Builder().url(context.getString(R.string.socket_address)).build();
    }

    /**
     * 设备UUID, kept under "macAddress"; made on first use when none is kept.
     */
    public static String UUID(Context context) {
        String uuid = LocalStorage.getString(context, "macAddress");
        // Only a missing value makes a new id; any stored string, even a stale one, is returned
        // unchanged.
        if (uuid == null) {
            initUUID(context);
            // Read back so the caller gets exactly what set() committed.
            uuid = LocalStorage.getString(context, "macAddress");
        }
        return uuid;
    }

    /**
     * 初始化UUID: the GetDeviceId id, which makes a new one when its file is empty or missing.
     */
    public static void initUUID(Context context) {
        LocalStorage.set(context, "macAddress", GetDeviceId.getDeviceId(context));
    }

    /**
     * 退出登录
     */
    public static void outLogin(Context context) {
        // Asynchronous: a failure is only logged and local state is not touched either way.
        Ajax.post(context, "outLogin", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("outLogin", "failed", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.i("outLogin", String.valueOf(response.code()));
                // The body is never read, so closing releases the connection.
                response.close();
            }
        });
    }
}
