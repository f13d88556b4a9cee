/*
 * Reacts to three broadcast actions: ACC off, ACC on and boot completed. ACC off calls
 * Dins.setBeatON, tells the service "sendAccOff" on "com.jalretec.freetravel.serviceReceive", and
 * stores ACC as false. ACC on starts SocketService, tells it "sendAccOn", calls setBeatOFF and
 * stores ACC as true. Boot completed starts the service and sends "sendAccOn" but leaves Dins and
 * the stored ACC value alone.
 */
package com.jalretec.freetravel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.jalretec.freetravel.Comm.Dins;
import com.jalretec.freetravel.Comm.LocalStorage;
import com.jalretec.freetravel.service.SocketService;

/**
 *ACC状态监听器
 */
public class ScreenReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Putting the constant first makes a null action fall through every branch.
        if("com.glsx.boot.ACCOFF".equals(action)){//Acc状态为OFF
            Log.i("HomeACC","ACCOFF");
            Dins dins=new Dins();
            dins.setBeatON(context);
            //通知服务
            Intent serviceIntent=new Intent("com.jalretec.freetravel.serviceReceive");
            serviceIntent.putExtra("type","sendAccOff");
            context.sendBroadcast(serviceIntent);
            LocalStorage.set(context,"ACC",false);
        }else if("com.glsx.boot.ACCON".equals(action)){//Acc状态为ON
            Log.i("HomeACC","ACCON");
            // 开启服务
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.i("HomeACC","startForegroundService");
                context.startForegroundService(new Intent(context, SocketService.class));
            } else {
                Log.i("HomeACC","startService");
                context.startService(new Intent(context, SocketService.class));
            }
            //通知服务
            Intent serviceIntent=new Intent("com.jalretec.freetravel.serviceReceive");
            serviceIntent.putExtra("type","sendAccOn");
            context.sendBroadcast(serviceIntent);
            Dins dins=new Dins();
            dins.setBeatOFF(context);
            LocalStorage.set(context,"ACC",true);

        }else if("android.intent.action.BOOT_COMPLETED".equals(action)){
            Log.i("HomeACC","BOOT_COMPLETED");
            // 开启服务
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.i("HomeACC","startForegroundService");
                context.startForegroundService(new Intent(context, SocketService.class));
            } else {
                Log.i("HomeACC","startService");
                context.startService(new Intent(context, SocketService.class));
            }
            //通知服务
            Intent serviceIntent=new Intent("com.jalretec.freetravel.serviceReceive");
            serviceIntent.putExtra("type","sendAccOn");
            context.sendBroadcast(serviceIntent);
        }
    }
}
