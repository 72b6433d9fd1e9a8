/*
 * One OpenVpnService is built per Host, and its binder is registered so that the app's bindService
 * calls receive it. Later activities are found by polling the shadow of the activity that started
 * them. serve writes a temporary JSON file for AccountServer, and use stores the config URL in the
 * app's preferences. address and loginAddress therefore need server to be set first. await drives
 * the main looper in 100 ms steps, which is what lets posted main-thread work run during a test.
 */
package com.cyrilia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.cyrilia.activity.GrantPermissionsActivity;
import com.cyrilia.service.OpenVpnService;
import com.utils.TimeInterval;
import com.utils.UserDefaults;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.AccountServer;

/**
 * Plays Android's part for the app under Robolectric: runs OpenVpnService for the app's binds and
 * starts, opens each activity that the app starts, and answers the VPN permission dialog. It also
 * starts the HTTP stand-in on a loopback port with a data file and points the app's config at it.
 */
public class Host {
    public final Application app = (Application) RuntimeEnvironment.getApplication();
    public final OpenVpnService service;
    public AccountServer server;
    public boolean grantVpn = true;

    public Host() {
        // These statics outlive a single test in the same process, so each Host resets them.
        Application.isOpenConnect = false;
        Application.isConnected = false;
        // WorkManager keeps one instance per process: give this test's application its own.
        Configuration work = app.getWorkManagerConfiguration();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, work, new WorkManagerTaskExecutor(work.getTaskExecutor())));
        // create() runs onCreate only. The service is never started by the framework; next calls
        // onStartCommand on it directly.
        service = Robolectric.buildService(OpenVpnService.class).create().get();
        // onBind with a plain Intent has no SERVICE_INTERFACE action, so every bind to
        // OpenVpnService receives the LocalBinder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVpnService.class), service.onBind(new Intent()));
    }

    /** A server entry as the account server lists it. */
    public static JSONObject entry(String ip, String name, int network, int connectionType, String sslIp) throws Exception {
        // connection_type and ssl_ip use underscore keys, unlike the other fields. bundleName,
        // typeTxt, priority, config and type get fixed values, and note is built from the name.
        return new JSONObject().put("ip", ip).put("bundleName", "b").put("ipName", name).put("note", name + " note")
                .put("typeTxt", "t").put("priority", "1").put("config", "c").put("type", 1)
                .put("network", network).put("connection_type", connectionType).put("ssl_ip", sslIp);
    }

    /** Serves a document with the given fields (so_url: this server's login) and one account, alice/secret. */
    public Host serve(JSONObject fields, JSONArray servers) throws Exception {
        // A new file for each call, deleted when the JVM exits.
        File data = File.createTempFile("standin", ".json");
        data.deleteOnExit();
        // Port 0 lets AccountServer pick any free port, and address reads the actual port back.
        // use must run before the fields below, because they need that address.
        use(new AccountServer(data, 0));
        // Null fields give a document without a fields object, which is what the splash test uses
        // for a document the app cannot use.
        if (fields != null) {
            // so_url carries the login address in Base64, while reset_url carries its address as
            // plain text.
            fields.put("so_url", value(loginAddress()));
            fields.put("reset_url", value(address("/reset")));
        }
        JSONObject account = new JSONObject().put("password", "secret").put("expire_in_days", "30")
                .put("validity_date", "31-Dec-2099").put("ip_bundle", servers);
        JSONObject document = fields == null ? new JSONObject() : new JSONObject().put("fields", fields);
        // The file's layout is {"document": {"fields": …}, "accounts": {"alice": …}}.
        Files.write(data.toPath(), new JSONObject().put("document", document)
                .put("accounts", new JSONObject().put("alice", account)).toString().getBytes());
        return this;
    }

    /** Points the app's config document setting at this stand-in. */
    public void use(AccountServer standIn) {
        server = standIn;
        // commit writes synchronously, so the app can read the URL as soon as this returns. Mode 0
        // is Context.MODE_PRIVATE.
        app.getSharedPreferences("PREFS_PRIVATE", 0).edit().putString("configDocumentURL", address("/config")).commit();
    }

    String address(String path) {
        // Needs server; with none set, this throws NullPointerException.
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    /** This stand-in's login address, Base64-encoded as the document's so_url carries it. */
    String loginAddress() {
        // NO_WRAP keeps the encoding on one line with no trailing newline.
        return Base64.encodeToString(address("/login").getBytes(), Base64.NO_WRAP);
    }

    public static JSONObject value(String text) throws Exception {
        return new JSONObject().put("stringValue", text);
    }

    public <T extends Activity> T launch(Class<T> type) {
        // setup() takes the activity through create, start, resume and making it visible.
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Stores a signed-in session of alice's with these servers, as a login stores it. */
    public void signedIn(JSONArray servers) {
        UserDefaults defaults = new UserDefaults(app);
        // The config URL is stored only when an AccountServer is in use; otherwise the stored one
        // is left as it is.
        if (server != null) defaults.setConfigURL(loginAddress());
        defaults.setTos(true);
        defaults.setUserName("alice");
        defaults.setPassword("secret");
        defaults.setServerList(servers.toString());
        defaults.setRemainingDays("30");
        defaults.setValidity("31-Dec-2099");
        defaults.setLoggedIn(true);
        defaults.setNextRefreshTime(TimeInterval.getNextRefreshTime());
        defaults.save();
    }

    /** Serves these servers, stores alice's session with them and opens the screen. */
    public <T extends Activity> T launchSignedIn(Class<T> screen, JSONArray servers) throws Exception {
        // Empty fields still get so_url and reset_url from serve.
        serve(new JSONObject(), servers);
        signedIn(servers);
        return launch(screen);
    }

    public static boolean await(BooleanSupplier condition) {
        // Waits ten seconds by default.
        return await(condition, 10000);
    }

    /** Runs the main looper until the condition holds, for the given milliseconds at most. */
    public static boolean await(BooleanSupplier condition, long millis) {
        // The deadline is in wall-clock time. The condition is checked after each idle step, so
        // with a positive limit it is checked at least once.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Advances Robolectric's main-looper clock by 100 ms and runs the tasks that are due,
            // including delayed posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            try {
                // A real sleep gives other threads, such as AccountServer and the app's executors,
                // time to make progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
        return false;
    }

    /**
     * Waits for the activity to start another one and opens it; hands started services to
     * OpenVpnService, and answers the VPN permission dialog with grantVpn.
     */
    public Activity next(Activity from) {
        // The one-element array lets the lambda store the intent it found, because a lambda cannot
        // assign to a local variable.
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent, so each started activity is returned only
        // once. A timeout leaves null, which the next line handles.
        await(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (started[0] == null) return null;
        // The activity is built with the original intent, so its extras reach it.
        Activity activity = Robolectric.buildActivity(intentClass(started[0]), started[0]).setup().get();
        if (activity instanceof GrantPermissionsActivity) {
            // Relies on onCreate having asked for the consent dialog through
            // startActivityForResult.
            Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
            // receiveResult calls onActivityResult with the chosen code. RESULT_OK starts the
            // service, and a refusal starts nothing.
            shadowOf(activity).receiveResult(dialog, grantVpn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            // bindService records its intent too; the service ignores a start without a profile
            for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
                // Every recorded start goes to the single service instance created in the
                // constructor.
                service.onStartCommand(start, 0, 1);
            }
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> intentClass(Intent intent) {
        try {
            // An implicit intent has no component, and it fails here.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts that the activity shows, one per line. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Views that are not visible are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out. Buttons are TextViews too, so their labels are included.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth-first, in child order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
