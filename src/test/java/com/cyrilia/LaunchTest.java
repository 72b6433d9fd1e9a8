/*
 * Robolectric tests that drive the app through Host. They serve an account document from
 * AccountServer and walk from splash through terms and login. They check what the app stores in
 * UserDefaults, the login file and WorkManager. They also check how screens react to refused
 * logins, an unreachable server, a missing refresh time and the auto-logout flag. AppTest gives
 * each test a new Host and its own settings.
 */
package com.cyrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.cyrilia.activity.AccountInfoActivity;
import com.cyrilia.activity.DemoActivity;
import com.cyrilia.activity.LoginActivity;
import com.cyrilia.activity.ServerConnectActivity;
import com.cyrilia.activity.SplashActivity;
import com.cyrilia.activity.TOSActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.openconnect.core.ProfileManager;
import com.utils.AutoLogout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.nio.file.Files;

/** Launch, terms, login, session refresh, automatic logout and account info. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {

    /**
     * Alpha and Beta differ in their network value (2 and 3). Both have connection type 1 and an
     * empty SSL address.
     */
    static JSONArray servers() throws Exception {
        return new JSONArray().put(Host.entry("127.0.0.1:1", "Alpha", 2, 1, "")).put(Host.entry("127.0.0.1:2", "Beta", 3, 1, ""));
    }

    /**
     * The same shared-storage path that BaseActivity.login writes through Application.writeToSD.
     */
    static java.nio.file.Path loginFile() {
        return new java.io.File(android.os.Environment.getExternalStorageDirectory(), ".cyrilia_login").toPath();
    }

    static TextView status(Activity activity) {
        return activity.findViewById(R.id.tv_status);
    }

    /**
     * Both fields are filled before the click, so sign-in reads these exact texts.
     */
    static void signIn(Activity login, String user, String password) {
        ((TextInputLayout) login.findViewById(R.id.email_form)).getEditText().setText(user);
        ((TextInputLayout) login.findViewById(R.id.password_form)).getEditText().setText(password);
        login.findViewById(R.id.btnSignIn).performClick();
    }

    @Test
    public void firstLaunchGoesThroughTermsAndLoginToTheConnectScreen() throws Exception {
        // valdu and valeti each carry a stringValue; the assertions below expect the app to store
        // them as its two extra server lists.
        host.serve(new JSONObject().put("valdu", Host.value("du-list")).put("valeti", Host.value("eti-list")), servers());
        SplashActivity splash = host.launch(SplashActivity.class);
        assertEquals("Version: 1.0", ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());
        Activity terms = host.next(splash);
        assertTrue(terms instanceof TOSActivity);
        // The app stores the login address as plain text, although so_url carries it in Base64.
        assertEquals("http://127.0.0.1:" + host.server.getPort() + "/login", defaults.getConfigURL());
        assertEquals("du-list", defaults.getDUServerList());
        assertEquals("eti-list", defaults.getEtisalatServerList());
        // The click stores the terms flag before LoginActivity is opened.
        terms.findViewById(R.id.btn_accept).performClick();
        Activity login = host.next(terms);
        assertTrue(login instanceof LoginActivity && defaults.isTos());
        signIn(login, "alice", "secret");
        Activity main = host.next(login);
        assertTrue(main instanceof ServerConnectActivity);
        // Sign-in finishes the login screen and marks the session as logged in.
        assertTrue(login.isFinishing() && defaults.isLoggedIn());
        assertEquals(servers().toString(), defaults.getServerList());
        assertEquals("30", defaults.getRemainingDays());
        // The login file holds exactly "user~~password".
        assertEquals("alice~~secret", new String(Files.readAllBytes(loginFile())));
        // Sign-in enqueues unique work named "AutoLogout". ENQUEUED means the work is scheduled
        // but has not run.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("AutoLogout").get().get(0).getState());
        // The server list fills asynchronously, so the test waits for both entries.
        assertTrue(Host.await(() -> ((RecyclerView) main.findViewById(R.id.list_view_server_list)).getAdapter().getItemCount() == 2));
    }

    @Test
    public void splashStaysWithAMessageWhenTheDocumentCannotBeUsed() throws Exception {
        // Null fields make the document unusable. The first launch shows its toast while
        // AccountServer is still running.
        host.serve(null, servers());
        SplashActivity splash = host.launch(SplashActivity.class);
        assertTrue(Host.await(() -> "Cant Establish connection".equals(ShadowToast.getTextOfLatestToast())));
        host.server.stop();
        ShadowToast.reset();
        host.launch(SplashActivity.class);
        // The second launch, after AccountServer has stopped, also shows some toast.
        assertTrue(Host.await(() -> ShadowToast.getTextOfLatestToast() != null));
        // The splash never moves on to another screen.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // With no usable document, the config URL stays empty.
        assertTrue(defaults.getConfigURL().isEmpty());
    }

    Activity relaunch() {
        // Each relaunch stores a fixed config URL and returns the screen that the splash opens
        // next. The test that uses this serves no AccountServer.
        defaults.setConfigURL("aHR0cDovLzEyNy4wLjAuMTo5L2xvZ2lu");
        defaults.save();
        return host.next(host.launch(SplashActivity.class));
    }

    @Test
    public void laterLaunchRoutesBySessionAndVpnState() throws Exception {
        // The route follows the stored state: with nothing stored it goes to terms, after terms to
        // login, and once signed in to DemoActivity.
        assertTrue(relaunch() instanceof TOSActivity);
        defaults.setTos(true);
        defaults.save();
        assertTrue(relaunch() instanceof LoginActivity);
        host.signedIn(servers());
        assertTrue(relaunch() instanceof DemoActivity);
        // No VPN is running, so the connected flag stays false.
        assertFalse(Application.isConnected);

        defaults.setShouldAutoLogout(true);
        defaults.save();
        // The auto-logout flag sends the launch to login and clears the session, the flag and the
        // remaining days.
        assertTrue(relaunch() instanceof LoginActivity);
        assertFalse(defaults.isLoggedIn() || defaults.shouldAutoLogout());
        assertEquals("", defaults.getRemainingDays());

        // A local listening socket on a free port gives the engine an address to connect to.
        try (ServerSocket vpn = new ServerSocket(0)) {
            defaults.setAnyConnectServer("127.0.0.1:" + vpn.getLocalPort());
            defaults.save();
            // The extra key is the package name plus ".UUID", as OpenVpnService reads it. The
            // profile is created through ProfileManager so it passes the service's check.
            Intent start = new Intent().putExtra("com.cyrilia.UUID", ProfileManager.create("h").getUUID().toString());
            host.service.onStartCommand(start, 0, 1);
            // 5 is the service's connected state.
            assertTrue(Host.await(() -> host.service.getConnectionState() == 5));
            assertTrue(relaunch() instanceof DemoActivity);
            // Relaunching while connected sets both flags and still opens the main screen.
            assertTrue(Application.isConnected && Application.isOpenConnect);
            // The VPN is stopped before the socket closes at the end of the try block.
            host.service.stopVPN();
        }
    }

    @Test
    public void loginShowsRefusalsAndSendsNothingWithAnEmptyField() throws Exception {
        host.serve(new JSONObject(), servers());
        // signedIn stores the user's name, and then the session is unset. The login screen
        // therefore prefills the name without counting as logged in.
        host.signedIn(new JSONArray());
        defaults.setLoggedIn(false);
        defaults.setServerList("");
        defaults.setUdid("device-1");
        defaults.save();
        LoginActivity login = host.launch(LoginActivity.class);
        assertEquals("alice", ((TextInputLayout) login.findViewById(R.id.email_form)).getEditText().getText().toString());
        signIn(login, "alice", "");
        // An always-false condition just runs the looper for one second. The status view staying
        // gone shows that an empty field produced no request and no message.
        Host.await(() -> false, 1000);
        assertEquals(View.GONE, status(login).getVisibility());
        signIn(login, "alice", "wrong");
        assertTrue(Host.await(() -> "Invalid user name or password.".contentEquals(status(login).getText())));
        // With AccountServer stopped, the next sign-in cannot connect.
        host.server.stop();
        signIn(login, "alice", "secret");
        assertTrue(Host.await(() -> "Could not connect to server.".contentEquals(status(login).getText())));
        // A failed sign-in opens no screen.
        assertNull(shadowOf(login).getNextStartedActivity());
        // Once a server list is stored, the same sign-in reaches the connect screen even though
        // AccountServer is still stopped.
        defaults.setServerList(servers().toString());
        defaults.save();
        signIn(login, "alice", "secret");
        assertTrue(host.next(login) instanceof ServerConnectActivity);
    }

    @Test
    public void loginPrefillsFromTheLoginFileWithReadPermission() throws Exception {
        // The file is written and read permission granted before launch, so the login screen can
        // read it while it opens.
        Files.write(loginFile(), "bob~~pw".getBytes());
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        LoginActivity login = host.launch(LoginActivity.class);
        // The stored text is split at "~~" into the name and the password.
        assertEquals("bob", ((TextInputLayout) login.findViewById(R.id.email_form)).getEditText().getText().toString());
        assertEquals("pw", ((TextInputLayout) login.findViewById(R.id.password_form)).getEditText().getText().toString());
    }

    @Test
    public void mainScreenRefreshesTheSessionAndShowsTheServersMessage() throws Exception {
        // AccountServer serves three entries while the stored session has only two. After the
        // refresh, the screen shows three and the refreshed list is stored.
        JSONArray refreshed = servers().put(Host.entry("127.0.0.1:3", "Gamma", 2, 1, ""));
        host.serve(new JSONObject(), refreshed);
        host.signedIn(servers());
        DemoActivity demo = host.launch(DemoActivity.class);
        RecyclerView list = demo.findViewById(R.id.recycleView);
        assertTrue(Host.await(() -> list.getAdapter().getItemCount() == 3));
        assertEquals("Expiry: 30 Days", ((TextView) demo.findViewById(R.id.tv_remaining_days)).getText().toString());
        assertEquals(refreshed.toString(), defaults.getServerList());

        // The stored password no longer matches AccountServer's, so the next launch's refresh is
        // refused.
        defaults.setPassword("changed");
        defaults.save();
        DemoActivity refused = host.launch(DemoActivity.class);
        assertTrue(Host.await(() -> "Invalid user name or password.".contentEquals(status(refused).getText())));
    }

    @Test
    public void mainScreenLogsOutWithoutARefreshTime() throws Exception {
        host.signedIn(servers());
        // A refresh time of 0 sends the main screen to login and clears the logged-in flag.
        defaults.setNextRefreshTime(0);
        defaults.save();
        assertTrue(host.next(host.launch(DemoActivity.class)) instanceof LoginActivity);
        assertFalse(defaults.isLoggedIn());
    }

    @Test
    public void autoLogoutMarkedByTheWorkerLogsTheMainScreenOut() throws Exception {
        host.serve(new JSONObject(), servers());
        host.signedIn(servers());
        DemoActivity demo = host.launch(DemoActivity.class);
        // The worker runs on the WorkManager set up for this test. The open screen sees the flag
        // and finishes.
        WorkManager.getInstance(host.app).enqueue(OneTimeWorkRequest.from(AutoLogout.class));
        assertTrue(Host.await(() -> demo.isFinishing()));
        assertTrue(host.next(demo) instanceof LoginActivity);
        assertFalse(defaults.isLoggedIn() || defaults.shouldAutoLogout());
    }

    @Test
    public void accountInfoShowsTheStoredAccount() throws Exception {
        host.signedIn(servers());
        String texts = Host.texts(host.launch(AccountInfoActivity.class));
        // The collected texts are the assertion message, so a failure prints what the screen
        // showed.
        assertTrue(texts, texts.contains("alice") && texts.contains("31-Dec-2099") && texts.contains("30"));
    }
}
