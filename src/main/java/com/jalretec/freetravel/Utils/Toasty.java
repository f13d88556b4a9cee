/*
 * Builds a long-lasting error toast; callers must call show() themselves.
 */
package com.jalretec.freetravel.Utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示
 */
public class Toasty {

    public static Toast error(Context context, String message) {
        return Toast.makeText(context, message, Toast.LENGTH_LONG);
    }
}
