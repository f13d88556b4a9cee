package com.jalretec.freetravel.Comm;

import android.content.Context;

/**
 * 心跳状态
 * While the beat is on, SocketService sends a heartbeat frame to the cloud on each tick.
 */
public class Dins {
    public static final String BEAT = "beat";

    public void setBeatON(Context context) {
        // SocketService's tick reads this flag; a flag never set reads as off.
        LocalStorage.set(context, BEAT, true);
    }

    public void setBeatOFF(Context context) {
        LocalStorage.set(context, BEAT, false);
    }
}
