/*
 * Drives the main VPN screen, which loads the stored server list into a RecyclerView, logs in to
 * refresh that list, and starts or stops an OpenConnect tunnel for the selected server. In
 * onCreate the device id is resolved (initUdid, then prepareLogin), and a login request refreshes
 * the stored servers before showStoredServers redraws the list. Connect goes through
 * connectToServer, which saves the server ip and hands a VpnProfile UUID to
 * GrantPermissionsActivity. From then on, the VPNConnector created in onResume pushes service
 * updates to the UI thread, where updateConnectionStats and updateOpenConnectUI switch the layouts
 * by numeric connection state. State shared across calls lives in UserDefaults, the serverList
 * field and the Application flags isOpenConnect and isConnected.
 */
package com.cyrilia.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cyrilia.Application;
import com.cyrilia.R;
import com.cyrilia.adapter.ServerConnectListAdapter;
import com.cyrilia.model.OurUtility;
import com.cyrilia.model.Server;
import com.cyrilia.requestHandler.ApiUtils;
import com.cyrilia.service.OpenVpnService;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.openconnect.VpnProfile;
import com.openconnect.core.ProfileManager;
import com.openconnect.core.VPNConnector;
import com.utils.TimeInterval;
import com.utils.UserDefaults;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as both the click listener for its own buttons and the adapter's row callback, so every
 * user action enters through onClick or onServerClick.
 */
public class ServerConnectActivity extends BaseActivity implements View.OnClickListener, ServerConnectListAdapter.ServerClickChangedListener {

    private Button bt_connect;
    private ImageButton help,logout;
    private LinearLayout serverlistLayout,progress_layout;
    private FrameLayout connected_layout;
    private ProgressBar ProgressBar_connect;
    private TextView upload_speed_text, upload_volume_text, download_speed_text, download_volume_text;
    /**
     * Created fresh in every onResume and unbound in onPause, so it is non-null whenever the
     * activity is in the foreground; its service field stays null until the binding completes.
     */
    private VPNConnector mConn;
    private Button cancel_connection;
    private Button disconnect_connection;
    private TextView validity_text_toolbar;

    /**
     * Shared by reference with the adapter and replaced wholesale by parseServerList, so the
     * adapter only sees a new list after setData is called again.
     */
    ArrayList<Server> serverList = new ArrayList<>();

    private RecyclerView mRecyclerView;
    private ServerConnectListAdapter adapter;
    private RadioButton du;
    private RadioButton etisalat;
    /**
     * Filled by initUdid from stored defaults or a read-permission callback, otherwise by
     * prepareLogin from ANDROID_ID or a generated id.
     */
    String UDID;
    private SwipeRefreshLayout swipe_refresh_layout;
    private TextView actionRefresh;
    private Server server=new Server();
    private Chronometer session_time_text;

    private ArrayList<Server> addDummyServers() {
        ArrayList<Server> serverList = new ArrayList<>();
        serverList.add(new Server("ETISALAT Wi-Fi", true));
        serverList.add(new Server("ETISALAT DATA", false));
        serverList.add(new Server("ETISALAT Wi-Fi", false));
        serverList.add(new Server("DU Wi-Fi", false));
        serverList.add(new Server("DU DATA", false));
        return serverList;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up before any helper runs, because the later helpers and callbacks
        // touch these fields directly.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);


        Toolbar toolbar = findViewById(R.id.custom_connect_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        validity_text_toolbar = findViewById(R.id.validity_text_new);
        swipe_refresh_layout = findViewById(R.id.swipe_refresh_layout);
        actionRefresh = findViewById(R.id.actionRefresh);
        help = findViewById(R.id.help);
        logout = findViewById(R.id.logout);

        serverlistLayout = findViewById(R.id.serverlistLayout);
        progress_layout = findViewById(R.id.progress_layout);
        ProgressBar_connect = findViewById(R.id.ProgressBar_connect);
        connected_layout = findViewById(R.id.connection_connected);
        bt_connect = findViewById(R.id.bt_connect);
        cancel_connection = findViewById(R.id.cancel_connection);
        upload_speed_text = findViewById(R.id.upload_speed_text);
        upload_volume_text = findViewById(R.id.upload_volume_text);
        download_speed_text = findViewById(R.id.download_speed_text);
        download_volume_text = findViewById(R.id.download_volume_text);
        session_time_text = findViewById(R.id.session_time_text);
        disconnect_connection = findViewById(R.id.disconnect_connection);

        bt_connect.setOnClickListener(this);
        cancel_connection.setOnClickListener(this);
        disconnect_connection.setOnClickListener(this);
        help.setOnClickListener(this);
        logout.setOnClickListener(this);

        // Order matters: prepareLogin runs right after initUdid and checks UDID at once, so if
        // UDID is still null at that point it takes the ANDROID_ID path instead.
        initUdid();
        prepareLogin();
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // The server list is read from storage as JSON; a missing or malformed value yields an
        // empty list rather than an exception.
        serverList = parseServerList(defaults.getServerList());

        // Clears every selection flag so that, at most, only the stored position is marked below.
        for (int i = 0; i < serverList.size(); i++) {
            serverList.get(i).isConnected = false;
        }

        // A stored position equal to or beyond the list size, such as 5 with 3 servers, simply
        // leaves nothing selected.
        int selectedPOS = defaults.getSelectedServerPos();
        if (selectedPOS < serverList.size()) serverList.get(selectedPOS).isConnected = true;

        mRecyclerView = findViewById(R.id.list_view_server_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setClipToPadding(true);
        adapter = new ServerConnectListAdapter(this, serverList, true, this);
        mRecyclerView.setAdapter(adapter);


        // A remaining-days value of "zero" (any case) overrides the stored validity text with
        // "Expired".
        if (defaults.getRemainingDays().equalsIgnoreCase("zero")) {
            validity_text_toolbar.setText("Expired");
        } else {
            validity_text_toolbar.setText(defaults.getValidity());
        }


        // Pull-to-refresh only re-reads the stored list; it makes no network call, and the spinner
        // is stopped immediately afterwards.
        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                showStoredServers();
                swipe_refresh_layout.setRefreshing(false);
            }
        });

        // May stop the VPN and clear the login flag when the stored validity date has passed; this
        // runs after the list is shown, so the list stays visible either way.
        checkValidity();

        // Any failure here is only printed, so the screen still opens.
        try {
            OurUtility.checkAndExtract(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Safe to dereference because onResume always runs before onPause and assigns mConn;
        // unbinding here pairs with the new connector made on the next resume.
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume binds a new connector whose onUpdate fires from the service side, so the UI
        // work is posted to the main thread.
        mConn = new VPNConnector(ServerConnectActivity.this, true) {
            @Override
            public void onUpdate(final OpenVpnService service) {
                ServerConnectActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Updates are ignored until connectClicked has set isOpenConnect. Stats
                        // are refreshed before the layout switch, so on the first state-5 update
                        // Application.isConnected may still be false; stats then show the list,
                        // and updateOpenConnectUI case 5 hides it again within the same runnable.
                        if (Application.isOpenConnect) {
                            // 5: connected
                            if (ServerConnectActivity.this.mConn.service.getConnectionState() == 5) {
                                updateConnectionStats(service);
                            }
                            updateOpenConnectUI(service);
                        }
                    }
                });
            }
        };

    }

    @Override
    public void onClick(View v) {

        // Cancel and disconnect share one path that stops the service and restores the idle layout
        // at once, without waiting for the service to report a new state.
        switch (v.getId()) {

            case R.id.cancel_connection:
            case R.id.disconnect_connection:

                stopVpn();
                serverlistLayout.setVisibility(View.VISIBLE);
                bt_connect.setVisibility(View.VISIBLE);
                progress_layout.setVisibility(View.INVISIBLE);
                connected_layout.setVisibility(View.GONE);

                break;


            case R.id.logout:
                logout();
                break;

            case R.id.help:
                startActivity(new Intent(ServerConnectActivity.this, AccountInfoActivity.class));
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;

            case R.id.bt_connect:
                connectClicked();
                break;
        }
    }

    /**
     * Reads the selected position from storage rather than from the adapter's flags; an
     * out-of-range position makes the click do nothing.
     */
    private void connectClicked() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // For a stored position of 2 with three servers, the third server is used; with two
        // servers, server is null and nothing starts.
        int pos = defaults.getSelectedServerPos();
        Server server = pos < serverList.size() ? serverList.get(pos) : null;
        if (server != null) {
            Application.isOpenConnect = true;
            connectToServer(server);
        }

    }


    /**
     * Binding a ServerSocket and closing it at once tells whether the port can be opened; any
     * IOException, including one from close, is reported as busy.
     */
    private boolean isLocalPortFree(int port) {
        try {
            new ServerSocket(port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }


    private void startOpenConnectVPN(VpnProfile vpnProfile) {

        // The connection itself is started by GrantPermissionsActivity, which receives only the
        // profile UUID as a string extra.
        Intent intent = new Intent(ServerConnectActivity.this, GrantPermissionsActivity.class);
        // The extra key is the package name followed by ".UUID", so the receiving activity must
        // build the same key.
        intent.putExtra(getPackageName() + ".UUID", vpnProfile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);


    }

    // Reflects the service's numeric connection state in the layout.
    private void updateOpenConnectUI(OpenVpnService service) {
        // Also guarded here because the method can be reached with the flag cleared between
        // posting and running.
        if (!Application.isOpenConnect) return;


        // Before the service is bound, mConn.service is null and the layout is left unchanged.
        if (mConn != null && mConn.service != null) {
            switch (mConn.service.getConnectionState()) {

                // States 1, 3 and 4 all show the progress panel with the connect button hidden;
                // they differ only in the progress value set (50, 70 and 30).
                case 1: {
                    //VPN CONNECTING
                    serverlistLayout.setVisibility(View.VISIBLE);
                    bt_connect.setVisibility(View.INVISIBLE);
                    progress_layout.setVisibility(View.VISIBLE);
                    ProgressBar_connect.setProgress(50);
                    connected_layout.setVisibility(View.GONE);
                    Application.isConnected = false;
                    break;
                }

                // Same layout as state 1, with progress set to 70.
                case 3: {
                    serverlistLayout.setVisibility(View.VISIBLE);
                    bt_connect.setVisibility(View.INVISIBLE);
                    progress_layout.setVisibility(View.VISIBLE);
                    ProgressBar_connect.setProgress(70);
                    connected_layout.setVisibility(View.GONE);
                    Application.isConnected = false;
                    break;
                }

                // Same layout as state 1, with progress set to 30.
                case 4: {
                    serverlistLayout.setVisibility(View.VISIBLE);
                    bt_connect.setVisibility(View.INVISIBLE);
                    progress_layout.setVisibility(View.VISIBLE);
                    ProgressBar_connect.setProgress(30);
                    connected_layout.setVisibility(View.GONE);
                    Application.isConnected = false;
                    break;
                }

                case 5: {
                    //SHOW UPDTE DATA

                    serverlistLayout.setVisibility(View.GONE);
                    // Only the list and stats panels are switched here; the button and progress
                    // views keep whatever visibility the earlier state gave them.
                    connected_layout.setVisibility(View.VISIBLE);
                    Application.isConnected = true;

                    break;
                }

                // Restores the idle layout, the same one the cancel and disconnect buttons set.
                case 6: {
                    serverlistLayout.setVisibility(View.VISIBLE);
                    bt_connect.setVisibility(View.VISIBLE);
                    progress_layout.setVisibility(View.INVISIBLE);
                    connected_layout.setVisibility(View.GONE);
                    Application.isConnected = false;
                    break;
                }

            }
        }
    }

    /**
     * Parses a JSON array of server objects into Server instances, copying each field one to one.
     */
    ArrayList<Server> parseServerList(String jsonData) {
        // Assigns the field as a side effect, so after a failure the field holds the partly filled
        // list while the caller receives an empty one.
        serverList = new ArrayList<>();
        try {

            // Every key listed below is required: one missing key or wrong type in any element
            // throws, and the whole result becomes empty.
            JSONArray jsonArray = new JSONArray(jsonData);
            int length = jsonArray.length();

            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                if (jsonObject != null) {
                    String ip = jsonObject.getString("ip");
                    String bundleName = jsonObject.getString("bundleName");
                    String ipName = jsonObject.getString("ipName");
                    String note = jsonObject.getString("note");
                    String typeTxt = jsonObject.getString("typeTxt");
                    String priority = jsonObject.getString("priority");
                    String config = jsonObject.getString("config");
                    // type and network must be numeric (getInt also accepts numeric strings); the
                    // other fields are read as strings.
                    int type = jsonObject.getInt("type");
                    int network = jsonObject.getInt("network");

                    Server server1 = new Server();
                    server1.ip = ip;
                    server1.bundleName = bundleName;
                    server1.ipName = ipName;
                    server1.note = note;
                    server1.typeTxt = typeTxt;
                    server1.priority = priority;
                    server1.type = type;
                    server1.config = config;
                    server1.network = network;
                    serverList.add(server1);
                }
            }
        } catch (final Exception e) {
            // An empty or null stored string also lands here, giving an empty list.
            e.printStackTrace();
            return new ArrayList<>();
        }

        return serverList;
    }

    /**
     * Saves the chosen server's ip first, so the stored value is in place before the connection is
     * started.
     */
    void connectToServer(Server server) {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        defaults.setAnyConnectServer(server.ip);
        defaults.save();

        // Reuses the first stored profile if any exist; otherwise it creates one from a fixed host
        // string. The real endpoint is the ip saved above.
        VpnProfile savedProfile = null;
        if (ProfileManager.getProfiles().size() > 0) {
            savedProfile = ProfileManager.getProfiles().iterator().next();
        } else {
            savedProfile = ProfileManager.create("1.1.1.1");
        }
        startOpenConnectVPN(savedProfile);
    }

    /**
     * Shows live stats only when the app-wide connected flag is set and the connector reports
     * valid stats; otherwise it falls back to showing the server list.
     */
    void updateConnectionStats(OpenVpnService service) {
        if (Application.isConnected && mConn.statsValid) {
            try {
                serverlistLayout.setVisibility(View.GONE);
                connected_layout.setVisibility(View.VISIBLE);
                // The session time is derived from the service's start timestamp.
                String time = OpenVpnService.formatElapsedTime(service.startTime.getTime());
                session_time_text.setText(time);
                // Speeds come from deltaStats with the rate flag set to true, and volumes from the
                // cumulative newStats with it set to false.
                upload_speed_text.setText(OpenVpnService.humanReadableByteCount(mConn.deltaStats.txBytes, true));
                upload_volume_text.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, false));
                download_speed_text.setText(OpenVpnService.humanReadableByteCount(mConn.deltaStats.rxBytes, true));
                download_volume_text.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, false));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Catches failures only so that a view update cannot crash the UI thread.
            try {
                serverlistLayout.setVisibility(View.VISIBLE);
                connected_layout.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the login on an IO thread and delivers the result on the main thread. A successful
     * reply replaces the stored credentials, server list and validity, then refreshes the list.
     */
    void loginAndFetchServers(String baseURL, final String userName, final String password, String UDID) {

        showProgressBar();

        // The reseller values are read from integer resources and sent with each login.
        ApiUtils.getAPIService().login(baseURL, userName, password, UDID,
                getResources().getInteger(R.integer.reseller_id),
                getResources().getInteger(R.integer.reseller_level))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String apiResponse) {
                        // The spinner is hidden before parsing, so every branch below, including a
                        // null or empty reply that does nothing further, leaves it hidden.
                        hideProgressBar();
                        // A null or empty body produces neither a toast nor a list refresh.
                        if (apiResponse != null && !apiResponse.equalsIgnoreCase("")) {
                            try {
                                JSONObject jsonObject = new JSONObject(apiResponse);
                                String responseCode = jsonObject.getString("response_code");
                                // Only the exact string "1" counts as success; any other code
                                // shows the server's message as a toast.
                                if (responseCode.equals("1")) {

                                    String remainingDays = jsonObject.getString("expire_in_days");
                                    JSONArray ip_bundle = jsonObject.getJSONArray("ip_bundle");
                                    String validity_date = jsonObject.getString("validity_date");

                                    // A success reply with an empty ip_bundle saves nothing and
                                    // leaves the old stored list untouched.
                                    if (ip_bundle != null && ip_bundle.length() > 0) {
                                        UserDefaults defaults = new UserDefaults(getApplicationContext());
                                        defaults.setUserName(userName);
                                        defaults.setPassword(password);
                                        defaults.setServerList("");
                                        defaults.setServerList(ip_bundle.toString());
                                        defaults.setRemainingDays(remainingDays);
                                        defaults.setValidity(validity_date);

                                        defaults.setNextRefreshTime(TimeInterval.getNextRefreshTime());
                                        defaults.save();

                                        ServerConnectActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                proceedWithServers(userName, password);
                                            }
                                        });
                                    }
                                } else {
                                    // A missing message key throws into the catch below, which
                                    // shows the exception text instead.
                                    String message = jsonObject.getString("message");
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                hideProgressBar();

                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), e.getLocalizedMessage() + ". please contact admin.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On network failure the screen falls back to the previously stored
                        // servers, but only when some were saved before.
                        hideProgressBar();
                        e.printStackTrace();
                        UserDefaults defaults = new UserDefaults(getApplicationContext());
                        // Assumes getServerList never returns null, since isEmpty is called on it
                        // directly.
                        String servers = defaults.getServerList();
                        if (!servers.isEmpty()) {
                            ServerConnectActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    proceedWithServers(userName, password);
                                }
                            });
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    /**
     * Picks random ports in the range 11999 to 12998 until one can be bound. For example, nextInt
     * returning 1 gives 12000; the loop has no limit and keeps drawing while every port is busy.
     */
    public int nextFreePort() {
        Random random = new Random();
        int portNr = random.nextInt(1000);
        portNr = portNr + 11999;

        // set default port number
        while (!isLocalPortFree(portNr)) {
            // Each retry draws a fresh random value, so a busy port can be drawn again.
            portNr = random.nextInt(1000);
            portNr = portNr + 11999;
        } // end while loop


        return portNr;
    } // end nextFreePort method


    /**
     * Reuses the stored device id only when a username is also stored; otherwise it asks for read
     * permission and imports credentials from a file.
     */
    void initUdid() {
        final UserDefaults defaults = new UserDefaults(getApplicationContext());
        // Both values must be non-empty; a stored UDID without a username still takes the
        // permission path.
        if (!defaults.getUserName().isEmpty() && !defaults.getUdid().isEmpty()) {
            UDID = defaults.getUdid();
        } else {

            // UDID is set only inside this callback, and nothing happens if permission is denied.
            Permissions.check(this, Manifest.permission.READ_EXTERNAL_STORAGE, null, new PermissionHandler() {
                @Override
                public void onGranted() {
                    String loginData = readFile();
                    UDID = Application.getInstance().readFileForUDID();
                    if (loginData != null && !loginData.isEmpty()) {
                        // Newlines are removed before splitting on "~~", so content such as
                        // "name~~pass\n" yields the parts "name" and "pass"; any parts after the
                        // second are ignored.
                        final String result = loginData.replace("\n", "");
                        String[] splittedData = result.split("~~");
                        // A file without the separator gives a single part and is ignored
                        // entirely, and the UDID read above is then not saved either.
                        if (splittedData.length < 2) {
                            return;
                        }
                        final String userName = splittedData[0];
                        final String password = splittedData[1];

                        // The credentials and UDID are persisted on the main thread.
                        ServerConnectActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                defaults.setUdid(UDID);
                                defaults.setUserName(userName);
                                defaults.setPassword(password);
                                defaults.save();

                            }
                        });

                    }
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    super.onDenied(context, deniedPermissions);

                }
            });


        }
    }

    /**
     * Compares today with the stored validity date at day precision; only a date strictly before
     * today triggers expiry.
     */
    void checkValidity() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        String date_validity = defaults.getValidity();
        // The month-name pattern is parsed in the default locale, so the stored text must use that
        // locale's month abbreviations.
        SimpleDateFormat sd = new SimpleDateFormat("dd-MMM-yyyy");
        try {
            Date date = sd.parse(date_validity);
            // Formatting today and parsing it back drops the time of day, so a validity date equal
            // to today still counts as valid.
            String currentDate = sd.format(new Date());
            Date d2 = sd.parse(currentDate);

            // An empty or unparsable stored date throws in parse, and the catch below leaves the
            // user logged in.
            if (d2.after(date)) {
                Toast.makeText(getApplicationContext(), "Your package has been expired. Please contact admin.", Toast.LENGTH_LONG).show();

                // Expiry stops any running tunnel and clears the logged-in flag, the validity and
                // the server before saving.
                stopVpn();
                defaults.setLoggedIn(false);
                defaults.setValidity("");
                defaults.setServer("");
                defaults.save();
            } else {
                Log.e("info-", "user valid");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always ends in loginAndFetchServers; the branches differ only in how the UDID is obtained
     * and whether it is written to external storage first.
     */
    void prepareLogin() {

        UserDefaults defaults1 = new UserDefaults(getApplicationContext());
        final String userName = defaults1.getUserName();
        final String password = defaults1.getPassword();
        // A UDID already resolved by initUdid is saved and used at once, with no permission
        // prompt.
        if (UDID != null && UDID.length() != 0) {
            final UserDefaults defaults = new UserDefaults(getApplicationContext());
            defaults.setUdid(UDID);
            defaults.save();

            loginAndFetchServers(defaults.getConfigURL(), userName, password, UDID);
        } else {
            // ANDROID_ID is preferred; only when it is null does the app generate an id from a
            // fixed seed string.
            String udid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (udid == null) {
                UDID = Application.getInstance().UniqueDeviceId("digitel");
            } else {
                UDID = udid;
            }

            final UserDefaults defaults = new UserDefaults(getApplicationContext());
            defaults.setUdid(UDID);
            defaults.save();

            // The id is saved before the permission prompt, so it persists even if writing to
            // external storage is refused.
            Permissions.check(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, null, new PermissionHandler() {
                @Override
                public void onGranted() {
                    // The file write runs in the background while the login starts at once, so the
                    // two are not ordered.
                    Application.getInstance().runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            Application.getInstance().writeUDIDToSDFile(UDID);
                        }
                    });
                    UserDefaults defaults = new UserDefaults(getApplicationContext());
                    loginAndFetchServers(defaults.getConfigURL(), userName, password, UDID);
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    super.onDenied(context, deniedPermissions);
                    // Denial only skips the file write; the login still proceeds with the same
                    // UDID.
                    UserDefaults defaults = new UserDefaults(getApplicationContext());
                    loginAndFetchServers(defaults.getConfigURL(), userName, password, UDID);
                }
            });
        }

    }

    /**
     * Clears only the logged-in flag; the stored credentials and server list stay, and the running
     * VPN is not stopped here.
     */
    void logout() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        defaults.setLoggedIn(false);
        defaults.save();

        Intent intent = new Intent(ServerConnectActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
    }


    /**
     * After the base class handles the credentials, the list is redrawn from the stored data the
     * login just saved.
     */
    @Override
    void proceedWithServers(String userName, String password) {
        super.proceedWithServers(userName, password);
        showStoredServers();
    }

    /** Shows the stored server list with the stored selection marked. */
    void showStoredServers() {
        // Re-reading storage builds new Server objects, so any selection made only in memory is
        // replaced by the stored position.
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        int selected = defaults.getSelectedServerPos();
        serverList = parseServerList(defaults.getServerList());
        if (selected < serverList.size()) serverList.get(selected).isConnected = true;
        adapter.setData(serverList);
    }

    /**
     * Does nothing until the connector is bound; the tunnel is stopped through the bound service.
     */
    void stopVpn() {
        if (mConn != null && mConn.service != null) {
            mConn.service.stopVPN();
        }
    }


    /**
     * Action 1 makes the clicked row the only selected one, and action 2 clears it; both then stop
     * any running tunnel, while other actions return before that.
     */
    @Override
    public void onServerClick(int position, int action) {

        // The adapter receives the current list before the flags change, and for action 1 it is
        // passed again below after the change.
        adapter.setData(serverList);
        // For action 1 with three rows and position 1, flags become false, true, false.
        switch (action) {
            case 1:


                for (int i = 0; i < serverList.size(); i++) {
                    serverList.get(i).isConnected = false;
                }
                serverList.get(position).isConnected = true;

                adapter.setData(serverList);
                break;
            case 2:
                // The adapter is not refreshed after this change, so the row keeps its old look
                // until the next setData.
                serverList.get(position).isConnected = false;
                break;
            // Unknown actions leave the VPN untouched.
            default:
                return;
        }
        // Changing or clearing the selection always drops the current connection, so the user must
        // press connect again.
        stopVpn();

    }
}
