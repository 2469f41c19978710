// Stand-in for Adjust's install-referrer receiver: logs the referrer it is handed; nothing is sent.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Adjust.log("referrer", intent.getStringExtra("referrer"));
    }
}
