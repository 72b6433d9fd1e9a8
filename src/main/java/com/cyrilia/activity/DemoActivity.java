/*
 * Main screen after login: shows the stored server list, subscription expiry and live tunnel
 * status, and connects or disconnects a server when its row changes. onCreate reads the saved JSON
 * server list into the adapter, then asks for storage permission through LoginPermissionHandler,
 * which calls loginAndFetchServers; a successful reply rewrites the stored list and comes back
 * through login. onResume binds a VPNConnector whose updates drive updateOpenConnectUI, and it
 * starts a repeating auto-logout check; onPause unbinds and cancels that check. The servers field
 * is shared by parsing, status marking and row selection, and each reparse replaces it with fresh
 * objects.
 */
package com.cyrilia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrilia.Application;
import com.cyrilia.R;
import com.cyrilia.adapter.ServerListAdapter;
import com.cyrilia.model.OurUtility;
import com.cyrilia.model.Server;
import com.cyrilia.requestHandler.ApiUtils;
import com.cyrilia.service.OpenVpnService;
import com.nabinbhandari.android.permissions.Permissions;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.openconnect.VpnProfile;
import com.openconnect.core.ProfileManager;
import com.openconnect.core.VPNConnector;
import com.rbuild.mushroom.injector.phcyber.ssl.SSLHelper;
import com.utils.TimeInterval;
import com.utils.UserDefaults;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class DemoActivity extends BaseActivity implements View.OnClickListener, ServerListAdapter.ServerCheckedChangedListener {
    /**
     * Delay in milliseconds between auto-logout checks.
     */
    public long HANDLER_INTERVAL = 5000;
    Toolbar toolbar;
    private RecyclerView mRecyclerView;
    private TextView tvRemainingDays;
    TextView tvStatus;

    ServerListAdapter adapter;
    /**
     * Rows shown in the list. parseServers replaces this list on every call, so row flags set
     * earlier are lost on a reparse.
     */
    ArrayList<Server> servers = new ArrayList<>();
    /**
     * Created anew in every onResume and unbound in onPause, so it is null until the first resume.
     */
    private VPNConnector mConn;
    String UDID;

    private Handler logoutHandler;
    private Runnable logoutRunnable;

    /**
     * Runs the check once right away, then re-posts itself every HANDLER_INTERVAL ms. The Handler
     * is built in onResume on the UI thread, so the runnable runs there, and onPause removes every
     * pending post.
     */
    private void checkAutoLogout() {
        logoutHandler = new Handler();
        logoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (new UserDefaults(getApplicationContext()).shouldAutoLogout()) {
                    // A live tunnel is never torn down by auto-logout; the check just waits for
                    // the next tick.
                    if (!Application.isConnected) {
                        stopVpn();
                        logout();
                    }
                }

                logoutHandler.postDelayed(this, HANDLER_INTERVAL);
            }
        };

        logoutHandler.post(logoutRunnable);
    }

    /**
     * A stored next-refresh time of 0 logs the user out, unless a tunnel is up.
     */
    private void checkTimesTamp() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        long nextFreshTimeStamp = defaults.getNextRefreshTime();
        if (nextFreshTimeStamp == 0) {
            if (!Application.isConnected){
                logout();
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        tvRemainingDays = findViewById(R.id.tv_remaining_days);
        tvStatus = findViewById(R.id.tv_status);

        // Runs before the list is built so UDID may already be known when the login permission
        // handler fires below.
        loadUdid();


        UserDefaults defaults = new UserDefaults(getApplicationContext());
        ArrayList<Server> list = parseServers(defaults.getServerList());
        mRecyclerView = findViewById(R.id.recycleView);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setClipToPadding(true);
        adapter = new ServerListAdapter(this, list, true, this);
        mRecyclerView.setAdapter(adapter);


        // The stored value is the literal text "zero" when the subscription has ended; "1" gets
        // the singular label, any other value the plural.
        if (defaults.getRemainingDays().equalsIgnoreCase("zero")) {
            tvRemainingDays.setText("Subscription Expired");
        } else if (defaults.getRemainingDays().equals("1")) {
            tvRemainingDays.setText("Expiry: " + defaults.getRemainingDays() + " Day");
        } else {
            tvRemainingDays.setText("Expiry: " + defaults.getRemainingDays() + " Days");
        }


        try {
            OurUtility.checkAndExtract(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This may call logout(), which finishes the activity, so the isFinishing() check below
        // stops a second login request from a screen that is closing.
        checkTimesTamp();
        if (!isFinishing()) {
            LoginPermissionHandler permissionHandler = new LoginPermissionHandler();
            permissionHandler.activity = this;
            permissionHandler.username = defaults.getUserName();
            permissionHandler.password = defaults.getPassword();
            // The handler logs in whether the permission is granted or denied; granting also
            // writes the UDID to a file.
            Permissions.check(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, null, permissionHandler);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.customer_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_disclaimer:
                showDisclaimer();
                break;
            case R.id.menu_logout:
                logout();
                break;
            case R.id.menu_policy:
                showPrivacyPolicy();
                break;
            case R.id.menu_account:
                showAccountInfo();
                break;
            case R.id.menu_sub:
                showContactForm();
                break;
            case R.id.menu_refund_policy:
                showRefund();
                break;
            case R.id.menu_terms:
                showTerms();
                break;
            default:
                // Unhandled items go to the superclass, and only those return its result; every
                // handled item returns true.
                return super.onOptionsItemSelected(item);

        }
        return true;
    }


    private void showAccountInfo() {
        Intent intent = new Intent(DemoActivity.this, AccountInfoActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void showContactForm() {
        Intent intent = new Intent(DemoActivity.this, ContactForm.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void showPrivacyPolicy() {
        Intent intent = new Intent(DemoActivity.this, HtmlActivity.class);
        // HtmlActivity chooses its page from the integer under "value"; each menu entry passes a
        // different code.
        intent.putExtra("value", 1001);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void showDisclaimer() {
        Intent intent = new Intent(DemoActivity.this, HtmlActivity.class);
        intent.putExtra("value", 1002);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void showTerms() {
        Intent intent = new Intent(DemoActivity.this, HtmlActivity.class);
        intent.putExtra("value", 1003);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void showRefund() {
        Intent intent = new Intent(DemoActivity.this, HtmlActivity.class);
        intent.putExtra("value", 1005);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        // Unbinds the connector created in onResume, so status updates stop while the screen is
        // hidden.
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();

        try {
            // Clears every pending auto-logout post, so a paused screen never logs out in the
            // background. The catch covers a handler that was never created.
            logoutHandler.removeCallbacksAndMessages(null);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The second argument passes true to the connector. onUpdate may be called off the UI
        // thread, so the work is posted to it before any view is touched.
        mConn = new VPNConnector(this, true) {
            @Override
            public void onUpdate(final OpenVpnService service) {

                DemoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (Application.isOpenConnect) {
                            if (mConn.service.getConnectionState() == 5) {
                                checkVpnStats(service);
                            }
                        }

                        updateOpenConnectUI(service);
                    }
                });
            }
        };

        checkAutoLogout();
        showRemainingDays();
    }

    private void showRemainingDays() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        tvRemainingDays.setVisibility(View.VISIBLE);
        if (defaults.getRemainingDays().equalsIgnoreCase("zero")) {
            tvRemainingDays.setText("Subscription Expired");
        } else {
            tvRemainingDays.setText("Expiry: " + defaults.getRemainingDays() + " Days");
        }
    }

    void checkVpnStats(OpenVpnService service) {

        boolean isStatsValid;
        if (Application.isConnected) {
            isStatsValid = mConn.statsValid;
        }
    }

    /**
     * Rebuilds the row flags from scratch each update. All rows are cleared, then only the saved
     * selected position is marked from the service state. State 6 shows disconnected, 5 shows
     * connected and clears isAdsShown, and 1, 3 and 4 show connecting, keeping the row highlighted
     * while the global flag stays false. Any other state clears all rows and leaves the status
     * text as it was.
     */
    private void updateOpenConnectUI(OpenVpnService service) {
        if (!Application.isOpenConnect) {
            return;
        }
        if (mConn == null) return;
        if (mConn.service == null) return;
        int connectionState = mConn.service.getConnectionState();

        for (int i = 0; i < servers.size(); i++) {
            servers.get(i).isConnected = false;
        }

        int selectedServer = new UserDefaults(getApplicationContext()).getSelectedServerPosition();

        switch (connectionState) {
            case 6:
                tvStatus.setText(R.string.disconnected);
                tvStatus.setTextColor(getResources().getColor(R.color.red_400));
                Application.isConnected = false;

                // Only the upper bound is checked, so a saved position past the end of a shorter
                // list is ignored instead of throwing.
                if (selectedServer < servers.size()) {
                    servers.get(selectedServer).isConnected = false;
                }
                break;

            case 5:
                tvStatus.setText(R.string.connected);
                Application.isAdsShown = false;
                tvStatus.setTextColor(getResources().getColor(R.color.green_400));

                Application.isConnected = true;
                if (selectedServer < servers.size()) {
                    servers.get(selectedServer).isConnected = true;
                }
                break;

            case 4:
                tvStatus.setText(R.string.connecting);
                tvStatus.setTextColor(getResources().getColor(R.color.grey_400));
                Application.isConnected = false;
                if (selectedServer < servers.size()) {
                    servers.get(selectedServer).isConnected = true;
                }
                break;

            case 1:
                tvStatus.setText(R.string.connecting);
                tvStatus.setTextColor(getResources().getColor(R.color.grey_400));
                Application.isConnected = false;
                if (selectedServer < servers.size()) {
                    servers.get(selectedServer).isConnected = true;
                }
                break;
            case 3:
                tvStatus.setText(R.string.connecting);
                tvStatus.setTextColor(getResources().getColor(R.color.grey_400));
                Application.isConnected = false;
                if (selectedServer < servers.size()) {
                    servers.get(selectedServer).isConnected = true;
                }
                break;
        }

        adapter.setData(servers);
    }

    /**
     * Builds Server objects from the stored JSON array and also stores them in the servers field.
     * getString and getInt throw when a key is missing, so one incomplete entry makes the whole
     * call return an empty list, while the field keeps the entries added before the failure.
     */
    ArrayList<Server> parseServers(String body) {
        servers = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(body);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject != null) {
                    String ipAddress = jsonObject.getString("ip");
                    String bundleName = jsonObject.getString("bundleName");
                    String ipName = jsonObject.getString("ipName");
                    String ipNote = jsonObject.getString("note");
                    String strType = jsonObject.getString("typeTxt");
                    String priority = jsonObject.getString("priority");
                    String vpnConfig = jsonObject.getString("config");
                    int type = jsonObject.getInt("type");


                    int network = jsonObject.getInt("network");
                    int connectionType = jsonObject.getInt("connection_type");
                    String sslIp = jsonObject.getString("ssl_ip");

                    Server server = new Server();
                    server.ip = ipAddress;
                    server.bundleName = bundleName;
                    server.ipName = ipName;
                    server.note = ipNote;
                    server.typeTxt = strType;
                    server.priority = priority;
                    server.type = type;
                    server.config = vpnConfig;
                    server.network = network;
                    server.connectType = connectionType;
                    server.sslIP = sslIp;

                    // networks 0 and 1 only list SSL-tunnelled servers
                    if (network == 0 || network == 1) {

                        if (connectionType == 2){
                            servers.add(server);
                        }
                    } else {
                        servers.add(server);
                    }
                }
            }

            return servers;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return new ArrayList<>();
    }

    /**
     * Saves the server address first, then reuses the first saved VPN profile, or creates one when
     * none exists. Only a single profile is ever used.
     */
    void connectServer(Server server) {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        defaults.setAnyConnectServer(server.ip);
        defaults.save();

        VpnProfile vpnProfile;
        if (ProfileManager.getProfiles().size() > 0) {
            vpnProfile = ProfileManager.getProfiles().iterator().next();
        } else {
            vpnProfile = ProfileManager.create("1.1.1.1");
        }

        // For connection type 2, sslIP holds "host:port", for example "host:443", which splits
        // into "host" and 443. A local SSL helper listens on a free port, and the stored server
        // address becomes getEncServer() plus that port, so the tunnel goes through the local
        // helper. A missing colon or a non-numeric port throws, and the message is shown in place
        // of connecting.
        if (server.connectType == 2) {
            try {
                Log.e("---", "--expected--");
                int port = nextFreePort();
                String server_domain = server.sslIP.split(":")[0];
                String serverPort = server.sslIP.split(":")[1];
                SSLHelper.runSSL(this, port, server_domain, Integer.valueOf(serverPort), defaults.getSni());
                defaults.setAnyConnectServer(defaults.getEncServer() + ":" + port);
                defaults.save();
                startOpenConnectVPN(vpnProfile);
            }catch (Exception e){
                e.printStackTrace();
                tvStatus.setText(e.getLocalizedMessage() + ". please contact admin.");
            }
        } else {
            startOpenConnectVPN(vpnProfile);
        }

    }

    private void startOpenConnectVPN(final VpnProfile vpnProfile) {

        Intent intent = new Intent(DemoActivity.this, GrantPermissionsActivity.class);
        // The profile is passed by UUID under a key prefixed with the package name;
        // GrantPermissionsActivity starts the connection from it.
        intent.putExtra(getPackageName() + ".UUID", vpnProfile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);

    }

    void loginAndFetchServers(final String configURL, final String username, final String password, final String deviceId) {
        showProgressBar();
        // The request runs on an IO thread and its callbacks run on the main thread, so the views
        // can be updated directly in them.
        ApiUtils.getAPIService().login(configURL, username, password, deviceId, getResources().getInteger(R.integer.reseller_id), getResources().getInteger(R.integer.reseller_level))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<String>() {
            @Override
            public void onNext(String apiResponse) {
                hideProgressBar();
                if (apiResponse == null || apiResponse.equalsIgnoreCase("")) {
                    tvStatus.setText("Invalid Response");
                    tvStatus.setVisibility(View.VISIBLE);
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(apiResponse);
                    String responseCode = jsonObject.getString("response_code");
                    // Only response_code "1" counts as success. The credentials, server list,
                    // remaining days and a new refresh time are saved before login() reads them
                    // back. If ip_bundle is empty, nothing is saved and no message is shown.
                    if (responseCode.equals("1")) {

                        String days = jsonObject.getString("expire_in_days");

                        JSONArray jsonArray = jsonObject.getJSONArray("ip_bundle");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            UserDefaults defaults = new UserDefaults(getApplicationContext());
                            defaults.setUserName(username);
                            defaults.setPassword(password);
                            defaults.setServerList("");
                            defaults.setServerList(jsonArray.toString());
                            defaults.setRemainingDays(days);
                            long nextRenewalTIme = TimeInterval.getNextRefreshTime();
                            defaults.setNextRefreshTime(nextRenewalTIme);

                            defaults.save();

                            DemoActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    login(username, password);
                                }
                            });

                        }
                    } else {
                        String responseMessage = jsonObject.getString("message");
                        tvStatus.setVisibility(View.VISIBLE);
                        tvStatus.setText(responseMessage);
                    }

                } catch (Exception ex) {
                    hideProgressBar();
                    ex.printStackTrace();
                    tvStatus.setText(ex.getLocalizedMessage() + ". please contact admin.");
                    return;
                }
            }

            @Override
            public void onError(Throwable e) {
                hideProgressBar();
                e.printStackTrace();

                // If the request fails but a server list was saved earlier, the login goes ahead
                // with that cached list; with nothing saved, the screen stays as it is.
                if (!new UserDefaults(getApplicationContext()).getServerList().isEmpty()) {
                    DemoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            login(username, password);
                        }
                    });
                }


            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    void login(String username, String password) {
        super.login(username, password);
        // Reparses the list that loginAndFetchServers just saved, so the adapter shows the new
        // servers and the field is replaced.
        adapter.setData(parseServers(new UserDefaults(getApplicationContext()).getServerList()));
        showRemainingDays();
    }

    /**
     * Binding a ServerSocket to the port shows that nothing else holds it; the socket is closed at
     * once so the SSL helper can bind the port.
     */
    private boolean isLocalPortFree(int port) {
        try {
            new ServerSocket(port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A saved username and saved UDID are reused as they are. Otherwise, once read permission is
     * granted, the UDID comes from the Application's file and the credentials from readFile().
     */
    void loadUdid() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        if (!defaults.getUserName().isEmpty()) {
            if (!defaults.getUdid().isEmpty()) {
                UDID = defaults.getUdid();
                return;
            }
        }
        Permissions.check(this/*context*/, android.Manifest.permission.READ_EXTERNAL_STORAGE, null/*rationale*/, new PermissionHandler() {
            @Override
            public void onGranted() {
                String line = readFile();
                // UDID is set before the line is checked, so it is filled even when the
                // credentials file is empty or malformed.
                UDID = Application.getInstance().readFileForUDID();
                if (line == null || line.isEmpty()) {
                    return;
                }
                line = line.replace("\n", "");
                // The expected format is "user~~pass": after newlines are removed it splits into
                // the username and password, and any further segments are ignored.
                String[] arrCredentials = line.split("~~");
                if (arrCredentials.length < 2) {
                    return;
                }

                String username = arrCredentials[0];
                String password = arrCredentials[1];


                // The values are saved on the UI thread; the permission callback itself may run
                // elsewhere.
                DemoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        defaults.setUdid(UDID);
                        defaults.setUserName(username);
                        defaults.setPassword(password);
                        defaults.save();
                    }
                });

            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                super.onDenied(context, deniedPermissions);

            }
        });

    }


    /**
     * Clears session fields and the auto-logout flag, which stops the periodic check from
     * repeating the logout. The username and password are left saved. The screen closes in favour
     * of LoginActivity.
     */
    void logout() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        defaults.setLoggedIn(false);
        defaults.setValidity("");
        defaults.setEtisalatServerList("");
        defaults.setDuServerList("");
        defaults.setRemainingDays("");
        defaults.setShouldAutoLogout(false);
        defaults.save();

        Intent intent = new Intent(DemoActivity.this, LoginActivity.class);
        startActivity(intent);
        DemoActivity.this.finish();
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
    }

    /**
     * Reparses the stored list, so the position refers to fresh objects and must be in range or
     * get() throws. Type 1 marks only that row, stops any running tunnel before connecting, and
     * saves the position for updateOpenConnectUI. Type 2 only stops the tunnel, and other types do
     * nothing.
     */
    @Override
    public void onServerChanged(int position, int type) {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        servers = parseServers(defaults.getServerList());

        if (type == 1) {

            for (int i = 0; i < servers.size(); i++) {
                servers.get(i).isConnected = false;
            }

            servers.get(position).isConnected = true;

            adapter.setData(servers);

            stopVpn();

            defaults.setSelectedServerPosition(position);
            defaults.save();

            Server server = servers.get(position);

            // Set before connecting, because updateOpenConnectUI and the connector callback do
            // nothing while this flag is false.
            Application.isOpenConnect = true;

            connectServer(server);
        } else if (type == 2) {

            for (int i = 0; i < servers.size(); i++) {
                if (new UserDefaults(getApplicationContext()).getSelectedServerPosition() < servers.size()) {
                    servers.get(position).isConnected = false;
                }
            }
            stopVpn();
        }
    }

    /**
     * Stops the bound service if there is one, then always calls OurUtility.stop(); failures there
     * are printed and swallowed.
     */
    void stopVpn() {

        if (mConn != null) {
            if (mConn.service != null) {
                mConn.service.stopVPN();
            }
        }

        try {
            OurUtility.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws 0–999 and adds 11999, so candidates fall in 11999–12998; for example, 37 gives 12036.
     * When a port is taken, a new random value is drawn, not the next port, and the loop keeps
     * going until a free one is found.
     */
    public int nextFreePort() {
        int port = new Random().nextInt(1000);
        while (true) {
            port = port + 11999;
            if (isLocalPortFree(port)) {
                return port;
            } else {
                port = new Random().nextInt(1000);
            }
        }
    }

}
