/*
 * Forwards each received broadcast intent, unchanged, to two library referrer receivers in turn,
 * so both libraries see the same referral data.
 */
package com.veldavik.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SwayReferReceiver  extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Adjust Receiver
        com.adjust.sdk.ReferrerReceiver AdjustReferrerReceiver = new com.adjust.sdk.ReferrerReceiver();
        // If this call throws, the second receiver never gets the intent.
        AdjustReferrerReceiver.onReceive(context, intent);

        // Localytics Referral Receiver
        com.localytics.android.ReferralReceiver localyticsReferralReceiver = new com.localytics.android.ReferralReceiver();
        localyticsReferralReceiver.onReceive(context, intent);
    }
}
