package com.cyrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.cyrilia.activity.LoginActivity;
import com.cyrilia.activity.ServerConnectActivity;
import com.cyrilia.activity.SplashActivity;
import com.cyrilia.activity.TOSActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.utils.UserDefaults;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    Host host = new Host();

    @After
    public void stop() {
        if (host.server != null) host.server.stop();
    }

    static JSONArray servers() throws Exception {
        return new JSONArray().put(Host.entry("127.0.0.1:1", "Alpha", 2, 1, "")).put(Host.entry("127.0.0.1:2", "Beta", 3, 1, ""));
    }

    static void signIn(Activity login, String user, String password) {
        ((TextInputLayout) login.findViewById(R.id.email_form)).getEditText().setText(user);
        ((TextInputLayout) login.findViewById(R.id.password_form)).getEditText().setText(password);
        login.findViewById(R.id.btnSignIn).performClick();
    }

    @Test
    public void firstLaunchGoesThroughTermsAndLoginToTheConnectScreen() throws Exception {
        host.serve(new JSONObject().put("valdu", Host.value("du-list")).put("valeti", Host.value("eti-list")), servers());
        SplashActivity splash = host.launch(SplashActivity.class);
        assertEquals("Version: 1.0", ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());
        Activity terms = host.next(splash);
        assertTrue(terms instanceof TOSActivity);
        UserDefaults defaults = new UserDefaults(host.app);
        assertEquals("http://127.0.0.1:" + host.server.getPort() + "/login", defaults.getConfigURL());
        assertEquals("du-list", defaults.getDUServerList());
        terms.findViewById(R.id.btn_accept).performClick();
        Activity login = host.next(terms);
        assertTrue(login instanceof LoginActivity);
        signIn(login, "alice", "secret");
        Activity main = host.next(login);
        assertTrue(main instanceof ServerConnectActivity);
        assertTrue(defaults.isLoggedIn());
        assertEquals("31-Dec-2099", defaults.getValidity());
        System.out.println(Host.texts(main));
    }
}
