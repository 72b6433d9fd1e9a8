// Stand-in for the runtime-permission library (not served by any registry): calls back on the
// permission's current state; it shows no request of its own.
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;

public class Permissions {

    public static void check(Context context, String permission, String rationale, PermissionHandler handler) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            handler.onGranted();
        } else {
            handler.onDenied(context, new ArrayList<>(Collections.singletonList(permission)));
        }
    }
}
