/*
 * Runs the VPN connection through a VpnEngine, keeping at most one engine at a time, and publishes
 * a state number. Starts come through onStartCommand, which connects only when the intent names a
 * profile that ProfileManager knows. Local binds get LocalBinder, which exposes the service
 * itself. connect stops any earlier engine first, and every engine callback is checked against the
 * current engine, so late events from a stopped engine change nothing. Listeners are Runnables
 * with no arguments that read getConnectionState themselves; they run on whichever thread changed
 * the state.
 */
package com.cyrilia.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.text.format.DateUtils;

import com.openconnect.core.ProfileManager;
import com.openconnect.core.VpnEngine;
import com.utils.UserDefaults;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's VPN service: connects the profile it is started with to the server that
 * UserDefaults.setAnyConnectServer stored, and tells each bound connector of every state change.
 * States: 1 authenticating, 3 authenticated, 4 connecting, 5 connected, 6 disconnected.
 */
public class OpenVpnService extends VpnService {

    /**
     * Reset on every connect, so it marks the start of the most recent attempt.
     */
    public Date startTime = new Date();
    /**
     * Starts at 6 (disconnected). It is volatile because getConnectionState reads it without the
     * lock.
     */
    private volatile int connectionState = 6;
    private VpnEngine engine;
    /**
     * A copy-on-write list lets a listener add or remove listeners during notification without a
     * ConcurrentModificationException.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system's own VPN bind uses SERVICE_INTERFACE and must get VpnService's binder. Every
        // other bind, including one with a plain Intent, gets the local binder.
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) return super.onBind(intent);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra gives a null id, and then no connection is made.
        String uuid = intent == null ? null : intent.getStringExtra(getPackageName() + ".UUID");
        // The profile is only checked for existence; the address to connect to comes from
        // UserDefaults instead.
        if (uuid != null && ProfileManager.get(uuid) != null) {
            connect(new UserDefaults(getApplicationContext()).getAnyConnectServer());
        }
        // START_NOT_STICKY: the system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the engine before the service is torn down; this also notifies listeners with
        // state 6 if the state was not 6 already.
        stopVPN();
        super.onDestroy();
    }

    /** Connects to "host" or "host:port" (port 443 when none is given). */
    synchronized void connect(String address) {
        // Stopping and clearing the old engine first means its later callbacks fail isCurrent.
        stopVPN();
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        int port = colon < 0 ? 443 : Integer.parseInt(address.substring(colon + 1));
        startTime = new Date();
        // State 1 is set before the engine exists, so listeners see the attempt begin at once.
        setConnectionState(1);
        final VpnEngine started = new VpnEngine(host, port, new VpnEngine.Listener() {
            @Override
            public void onConnected(VpnEngine source) {
                if (isCurrent(source)) {
                    // The state steps through 3 and 4 to 5, so each step gets its own listener
                    // call, in order.
                    setConnectionState(3);
                    setConnectionState(4);
                    setConnectionState(5);
                }
            }

            @Override
            public void onDisconnected(VpnEngine source) {
                if (isCurrent(source)) setConnectionState(6);
            }
        });
        // The engine is assigned before start, so a callback fired during start already passes
        // isCurrent.
        engine = started;
        started.start();
    }

    /**
     * Synchronized so the comparison sees the engine exactly as connect and stopVPN last left it.
     */
    private synchronized boolean isCurrent(VpnEngine source) {
        return source == engine;
    }

    public synchronized void stopVPN() {
        if (engine != null) {
            engine.stop();
            engine = null;
        }
        // Always ends at 6, even when no engine was running. If the state is already 6,
        // setConnectionState skips it and no listener runs.
        setConnectionState(6);
    }

    public int getConnectionState() {
        return connectionState;
    }

    public synchronized long getTxBytes() {
        // Reports 0 while no engine exists.
        return engine == null ? 0 : engine.getTxBytes();
    }

    public synchronized long getRxBytes() {
        return engine == null ? 0 : engine.getRxBytes();
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    private void setConnectionState(int state) {
        // A repeated state is ignored, so listeners run only on a real change.
        if (connectionState == state) return;
        connectionState = state;
        // Listeners run on the caller's thread. When called from connect or stopVPN, this happens
        // while the service lock is held.
        for (Runnable listener : listeners) listener.run();
    }

    /** The time since start, as "MM:SS" or "H:MM:SS". */
    public static String formatElapsedTime(long start) {
        // A start time in the future is clamped to 0 seconds. Otherwise, for example, 3,725,000 ms
        // gives 3725 s, formatted as "1:02:05".
        return DateUtils.formatElapsedTime(Math.max(0, System.currentTimeMillis() - start) / 1000);
    }

    /** A byte count in B, KB, MB, ...; a speed (per second) when speed is set. */
    public static String humanReadableByteCount(long bytes, boolean speed) {
        String suffix = speed ? "/s" : "";
        if (bytes < 1024) return bytes + " B" + suffix;
        // exp is the whole power of 1024: 1,536,000 bytes gives log ratio ≈ 2.06, so exp is 2 and
        // 1,536,000 / 1,048,576 ≈ 1.46. The output is "1.5 MB", or "1.5 MB/s" with speed set. The
        // index exp - 1 picks K for exp 1, M for exp 2, and so on.
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB%s", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1), suffix);
    }
}
