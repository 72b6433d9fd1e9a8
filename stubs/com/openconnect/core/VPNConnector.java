// Stand-in for the OpenConnect library's service connector (not served by any registry): binds
// OpenVpnService, calls onUpdate on the main thread once bound and on each state change, and keeps
// the traffic counts of the last two updates.
package com.openconnect.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.cyrilia.service.OpenVpnService;

public abstract class VPNConnector {

    public static class Stats {
        public long txBytes;
        public long rxBytes;
    }

    public OpenVpnService service;
    public boolean statsValid;
    public Stats newStats = new Stats();
    public Stats deltaStats = new Stats();

    private final Context context;
    private final boolean isActivity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable update = this::update;
    private final Runnable post = () -> handler.post(update);
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (!bound || !(binder instanceof OpenVpnService.LocalBinder)) return;
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.addListener(post);
            update();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public VPNConnector(Context context, boolean isActivity) {
        this.context = context;
        this.isActivity = isActivity;
        bound = context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    private void update() {
        if (service == null) return;
        // Android drops a finished activity's bindings: so does this connector.
        if (isActivity && ((Activity) context).isFinishing()) {
            unbind();
            return;
        }
        Stats stats = new Stats();
        stats.txBytes = service.getTxBytes();
        stats.rxBytes = service.getRxBytes();
        deltaStats = new Stats();
        deltaStats.txBytes = stats.txBytes - newStats.txBytes;
        deltaStats.rxBytes = stats.rxBytes - newStats.rxBytes;
        newStats = stats;
        statsValid = service.getConnectionState() == 5;
        onUpdate(service);
    }

    /** The stand-in engine asks for no credentials, so there is no dialog to close. */
    public void stopActiveDialog() {
    }

    public void unbind() {
        if (!bound) return;
        bound = false;
        if (service != null) service.removeListener(post);
        handler.removeCallbacks(update);
        context.unbindService(connection);
    }
}
