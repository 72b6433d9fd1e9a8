// Stand-in for the SSL injector library (not served by any registry): a listener on a local port
// that forwards each connection over TLS, with the given SNI, to host:port. Like such injectors it
// takes any server certificate, as the SNI names another host than the one it reaches.
package com.rbuild.mushroom.injector.phcyber.ssl;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLHelper {

    private static ServerSocket listener;

    public static synchronized void runSSL(Context context, int localPort, String host, int port, String sni) throws Exception {
        stop();
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        final ServerSocket server = new ServerSocket(localPort, 50, InetAddress.getByName("127.0.0.1"));
        listener = server;
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket local = server.accept();
                    new Thread(() -> forward(local, tls, host, port, sni), "ssl-tunnel").start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "ssl-listener").start();
    }

    private static void forward(Socket local, SSLContext tls, String host, int port, String sni) {
        try (Socket client = local; SSLSocket remote = (SSLSocket) tls.getSocketFactory().createSocket(host, port)) {
            if (sni != null && !sni.isEmpty()) {
                SSLParameters parameters = remote.getSSLParameters();
                parameters.setServerNames(Collections.singletonList(new SNIHostName(sni)));
                remote.setSSLParameters(parameters);
            }
            remote.startHandshake();
            Thread up = new Thread(() -> pump(client, remote), "ssl-up");
            up.start();
            pump(remote, client);
            up.join();
        } catch (Exception e) {
            // the remote end refused or closed: the local connection closes with it
        }
    }

    private static void pump(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Closes the listener; the connections it forwards end with their peers. */
    public static synchronized void stop() {
        if (listener == null) return;
        try {
            listener.close();
        } catch (IOException ignored) {
        }
        listener = null;
    }
}
