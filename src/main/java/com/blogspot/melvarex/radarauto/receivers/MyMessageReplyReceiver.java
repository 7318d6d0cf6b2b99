/*
 * Receives broadcasts and does nothing with them; the empty onReceive body means every delivered
 * intent is ignored.
 */
package com.blogspot.melvarex.radarauto.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyMessageReplyReceiver extends BroadcastReceiver {
    public MyMessageReplyReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
