// Stand-in for Localytics' install-referrer receiver: logs the referrer it is handed; nothing is sent.
package com.localytics.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferralReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Localytics.log("referrer", intent.getStringExtra("referrer"));
    }
}
