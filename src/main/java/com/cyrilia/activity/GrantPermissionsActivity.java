/*
 * A short-lived screen that gets the user's VPN consent and then starts OpenVpnService, passing on
 * the profile id it was given under the key package name plus ".UUID". Both paths in onCreate end
 * in onActivityResult: the consent dialog, or a direct call when consent already exists.
 * onActivityResult finishes the activity in every case.
 */
package com.cyrilia.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.cyrilia.service.OpenVpnService;

/** Asks Android for the VPN permission, then starts OpenVpnService with the given profile. */
public class GrantPermissionsActivity extends Activity {

    private String uuidKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uuidKey = getPackageName() + ".UUID";
        Intent prepare = VpnService.prepare(this);
        // VpnService.prepare returns null when the app already holds VPN consent, so no dialog is
        // needed and the same result handler runs at once.
        if (prepare == null) {
            onActivityResult(0, RESULT_OK, null);
        } else {
            startActivityForResult(prepare, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            Intent service = new Intent(this, OpenVpnService.class);
            // The same key that OpenVpnService.onStartCommand reads. If the extra is missing, null
            // is passed on, and the service then starts no connection.
            service.putExtra(uuidKey, getIntent().getStringExtra(uuidKey));
            startService(service);
        }
        // Also runs on refusal, in which case nothing has been started.
        finish();
    }
}
