/*
 * Receives broadcasts and ignores them: onReceive has an empty body, so no delivered intent has
 * any effect.
 */
package com.blogspot.melvarex.radarauto.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyMessageHeardReceiver extends BroadcastReceiver {
    public MyMessageHeardReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
