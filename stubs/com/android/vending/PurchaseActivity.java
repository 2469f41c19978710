// Stand-in for the store's purchase screen: it shows nothing and ends at once with BillingService's answer.
package com.android.vending;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent result = BillingService.purchase(request.getStringExtra("packageName"),
                request.getStringExtra("sku"), request.getStringExtra("developerPayload"));
        setResult(result.hasExtra("INAPP_PURCHASE_DATA") ? RESULT_OK : RESULT_CANCELED, result);
        finish();
    }
}
