package com.jalbevo.lss.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {

    /**
     * Shows the message on the main thread, so that worker threads can call it.
     */
    public static void showToast(Context context, String message) {
        // Toast.makeText needs a thread with a Looper. The main thread has one; a plain worker
        // thread does not.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }
}
