// Stand-in for the VPN engine and its tunnel device (native code, not served by any registry):
// opens a TCP connection to host:port, reports it connected while it stays open and counts the
// bytes that it receives. It carries no traffic of the device's.
package com.openconnect.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class VpnEngine {

    public interface Listener {
        void onConnected(VpnEngine engine);

        void onDisconnected(VpnEngine engine);
    }

    private final String host;
    private final int port;
    private final Listener listener;
    private final Socket socket = new Socket();
    private volatile long rxBytes;

    public VpnEngine(String host, int port, Listener listener) {
        this.host = host;
        this.port = port;
        this.listener = listener;
    }

    public void start() {
        new Thread(this::run, "vpn-engine").start();
    }

    private void run() {
        try {
            socket.connect(new InetSocketAddress(host, port), 10000);
            listener.onConnected(this);
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) >= 0; ) rxBytes += n;
        } catch (IOException e) {
            // refused, unreachable or closed: disconnected
        } finally {
            stop();
            listener.onDisconnected(this);
        }
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public long getRxBytes() {
        return rxBytes;
    }

    /** The stand-in sends nothing of its own. */
    public long getTxBytes() {
        return 0;
    }
}
