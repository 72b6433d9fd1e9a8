package com.cyrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.cyrilia.activity.DemoActivity;
import com.cyrilia.activity.ServerConnectActivity;
import com.cyrilia.model.OurUtility;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/** Connecting and disconnecting, directly and through the SSL tunnel. */
@RunWith(RobolectricTestRunner.class)
public class VpnTest extends AppTest {
    /**
     * The accept thread writes to this list while the test thread reads its size, hence a
     * copy-on-write list.
     */
    List<Socket> accepted = new CopyOnWriteArrayList<>();
    ServerSocket listener;

    @After
    public void stop() throws Exception {
        host.service.stopVPN();
        OurUtility.stop();
        // listener is null only when the test never called listen().
        if (listener != null) listener.close();
    }

    /** Accepts and holds connections, as a VPN server does; over TLS when tls is given. */
    int listen(SSLContext tls) throws Exception {
        // Port 0 lets the system pick a free port, which is returned at the end for the server
        // entry.
        listener = tls == null ? new ServerSocket(0) : tls.getServerSocketFactory().createServerSocket(0);
        new Thread(() -> {
            try {
                while (true) {
                    // Closing listener makes accept throw, which leaves the loop and ends the
                    // thread.
                    Socket socket = listener.accept();
                    // An SSL server socket returns from accept before the handshake, so the
                    // handshake runs here and a socket counts as accepted only once TLS has
                    // completed.
                    if (socket instanceof SSLSocket) ((SSLSocket) socket).startHandshake();
                    accepted.add(socket);
                }
            } catch (Exception closed) {
                // the test is over
            }
        }).start();
        return listener.getLocalPort();
    }

    static View startStop(Activity demo) {
        // The button is looked up afresh on every call, as the list may rebind its rows between
        // clicks.
        return ScreensTest.row(demo, R.id.recycleView, 0).itemView.findViewById(R.id.sw_connect);
    }

    @Test
    public void startConnectsAndStopDisconnects() throws Exception {
        int port = listen(null);
        DemoActivity demo = host.launchSignedIn(DemoActivity.class, new JSONArray().put(Host.entry("127.0.0.1:" + port, "Direct", 2, 1, "")));
        startStop(demo).performClick();
        host.next(demo);
        assertTrue(Host.await(() -> "Connected".contentEquals(LaunchTest.status(demo).getText())));
        assertEquals(demo.getColor(R.color.green_400), LaunchTest.status(demo).getCurrentTextColor());
        assertTrue(Application.isConnected);
        // Exactly one socket was held, so a single click made a single connection.
        assertEquals(1, accepted.size());
        // The STOP label may come after the status text, so it is polled as well.
        assertTrue(Host.await(() -> "STOP".contentEquals(((TextView) startStop(demo)).getText())));
        startStop(demo).performClick();
        assertTrue(Host.await(() -> "Disconnected".contentEquals(LaunchTest.status(demo).getText())));
        assertEquals(demo.getColor(R.color.red_400), LaunchTest.status(demo).getCurrentTextColor());
        assertFalse(Application.isConnected);
    }

    @Test
    public void noListenerEndsDisconnectedAndARefusedPermissionStartsNothing() throws Exception {
        int port = listen(null);
        // The port is known but nothing listens on it any more, so the connection is refused.
        listener.close();
        DemoActivity demo = host.launchSignedIn(DemoActivity.class, new JSONArray().put(Host.entry("127.0.0.1:" + port, "Gone", 2, 1, "")));
        startStop(demo).performClick();
        host.next(demo);
        assertTrue(Host.await(() -> "Disconnected".contentEquals(LaunchTest.status(demo).getText())));
        // 6 is also the state that the connect screen test waits for after disconnecting or
        // cancelling.
        assertEquals(6, host.service.getConnectionState());

        // With the VPN permission refused, the next click must start no service.
        host.grantVpn = false;
        startStop(demo).performClick();
        host.next(demo);
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void tunnelledServerConnectsThroughTheSslHelper() throws Exception {
        // A throwaway self-signed key pair is made with the JDK's keytool in a uniquely named temp
        // file, loaded, then deleted. waitFor keeps the load from reading a file that keytool has
        // not yet written.
        File keys = new File(System.getProperty("java.io.tmpdir"), "vpn-test-" + System.nanoTime() + ".p12");
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        new ProcessBuilder(keytool, "-genkeypair", "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "secret",
                "-alias", "vpn", "-dname", "CN=vpn.test", "-keyalg", "RSA", "-validity", "2").inheritIO().start().waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        keys.delete();
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // The server side needs no trust managers. The self-signed certificate is accepted because
        // SSLHelper's trust manager checks nothing.
        tls.init(factory.getKeyManagers(), null, null);
        int port = listen(tls);

        // The entry's own address has no port, and the listener's port appears only in the tunnel
        // field, so reaching the listener depends on that field.
        DemoActivity demo = host.launchSignedIn(DemoActivity.class, new JSONArray().put(Host.entry("127.0.0.1", "Tunnel", 1, 2, "127.0.0.1:" + port)));
        startStop(demo).performClick();
        host.next(demo);
        assertTrue(Host.await(() -> "Connected".contentEquals(LaunchTest.status(demo).getText()) && accepted.size() == 1));
        // The stored server is a loopback host with a port, not the entry's bare address.
        assertTrue(defaults.getAnyConnectServer().startsWith("127.0.0.1:"));
    }

    @Test
    public void connectScreenShowsTheSessionAndGoesBackOnDisconnectAndCancel() throws Exception {
        int port = listen(null);
        ServerConnectActivity connect = host.launchSignedIn(ServerConnectActivity.class, new JSONArray().put(Host.entry("127.0.0.1:" + port, "Direct", 2, 1, "")));
        View panel = connect.findViewById(R.id.connection_connected);
        View list = connect.findViewById(R.id.serverlistLayout);
        connect.findViewById(R.id.bt_connect).performClick();
        host.next(connect);
        assertTrue(Host.await(() -> panel.getVisibility() == View.VISIBLE && list.getVisibility() == View.GONE));
        // The counters read zero at first, and upload speed has no other value here, as VpnEngine
        // reports no bytes sent.
        assertEquals("00:00", ((TextView) connect.findViewById(R.id.session_time_text)).getText().toString());
        assertEquals("0 B", ((TextView) connect.findViewById(R.id.download_volume_text)).getText().toString());
        assertEquals("0 B/s", ((TextView) connect.findViewById(R.id.upload_speed_text)).getText().toString());

        connect.findViewById(R.id.disconnect_connection).performClick();
        assertTrue(Host.await(() -> host.service.getConnectionState() == 6));
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, panel.getVisibility());

        connect.findViewById(R.id.bt_connect).performClick();
        host.next(connect);
        // Cancel is clicked only after state 5, the state for which VPNConnector marks its stats
        // valid.
        assertTrue(Host.await(() -> host.service.getConnectionState() == 5));
        connect.findViewById(R.id.cancel_connection).performClick();
        assertTrue(Host.await(() -> host.service.getConnectionState() == 6 && list.getVisibility() == View.VISIBLE));
        assertEquals(View.VISIBLE, connect.findViewById(R.id.bt_connect).getVisibility());
    }
}
