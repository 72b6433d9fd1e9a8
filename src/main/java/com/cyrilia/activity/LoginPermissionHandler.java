package com.cyrilia.activity;

import android.content.Context;

import com.cyrilia.Application;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.utils.UserDefaults;

import java.util.ArrayList;

/**
 * Login callback for the storage permission asked for in DemoActivity.onCreate. Either outcome
 * calls loginAndFetchServers with the saved config URL, the stored credentials and the activity's
 * UDID. A grant also writes that UDID to a file on a background thread. The activity, username and
 * password fields must be set before Permissions.check is called.
 */
class LoginPermissionHandler extends PermissionHandler {
    DemoActivity activity;
    String username;
    String password;

    @Override
    public void onGranted() {
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {

                // Runs on a background thread while the login request below starts at once; the
                // two do not wait for each other.
                Application.getInstance().writeUDIDToSDFile(activity.UDID);

            }
        });

        UserDefaults defaults = new UserDefaults(activity.getApplicationContext());
        activity.loginAndFetchServers(defaults.getConfigURL(),username, password, activity.UDID);
    }



    @Override
    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
        // A denial does not block the login; only the UDID file write is skipped.
        super.onDenied(context, deniedPermissions);

        UserDefaults defaults = new UserDefaults(activity.getApplicationContext());
        activity.loginAndFetchServers(defaults.getConfigURL(),username, password, activity.UDID);

    }
}
