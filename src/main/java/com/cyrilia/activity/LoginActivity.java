/*
 * Signs the user in against a configurable URL and, on success, stores the account and server
 * data, schedules a forced logout and moves on. onCreate prefills the form from stored preferences
 * or, when none exist, from a file. The sign-in button runs attemptLogin, which settles a device
 * id before calling performLogin. performLogin handles the JSON reply on the main thread and
 * writes it to UserDefaults, the store every step reads from.
 */
package com.cyrilia.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.cyrilia.Application;
import com.cyrilia.R;
import com.cyrilia.requestHandler.ApiUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.utils.AutoLogout;
import com.utils.KeyboardControl;
import com.utils.TimeInterval;
import com.utils.UserDefaults;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class LoginActivity extends BaseActivity {


    private TextInputLayout user_form, password_form;
    private Switch rememberMeSwitch;
    private Button btnSignIn;
    TextView tvStatus;
    String udid;


    /**
     * Queues one AutoLogout worker to run twelve hours after a successful login. Because the
     * unique name is fixed and the policy is REPLACE, each new login cancels any pending request
     * and restarts the twelve-hour countdown instead of stacking workers. A failed run retries
     * with linear backoff starting from the minimum allowed delay.
     */
    final void scheduleAutoLogout() {

        WorkManager mWorkManager = WorkManager.getInstance(getApplicationContext());
        OneTimeWorkRequest mRequest = new OneTimeWorkRequest.Builder(AutoLogout.class)
                .setInitialDelay(12, TimeUnit.HOURS) // initial delay to start work
                .setConstraints(Constraints.NONE) // constraints to follow
                .setBackoffCriteria(BackoffPolicy.LINEAR, OneTimeWorkRequest.MIN_BACKOFF_MILLIS, TimeUnit.MILLISECONDS) // criteria in case work execution fails
                .addTag("AutoLogout")
                .build();

        mWorkManager.enqueueUniqueWork("AutoLogout", ExistingWorkPolicy.REPLACE, mRequest);
    }


    /**
     * Sends the login call with the reseller id and level read from integer resources. subscribeOn
     * moves the network work to the IO scheduler, and observeOn brings every callback back to the
     * main thread, which is why the handlers can touch tvStatus directly. The progress bar shown
     * here is hidden again in both onNext and onError.
     */
    void performLogin(String url, final String username, final String password, final String deviceId) {
        showProgressBar();
        ApiUtils.getAPIService()
                .login(url, username, password, deviceId, getResources().getInteger(R.integer.reseller_id), getResources().getInteger(R.integer.reseller_level))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String response) {
                        hideProgressBar();
                        String status;
                        // A null or empty body is treated like a malformed reply and shows Invalid
                        // Response without any parsing.
                        if (response != null && !response.equalsIgnoreCase("")) {
                            try {
                                JSONObject object = new JSONObject(response);
                                // getString throws if the key is absent, which lands in the catch
                                // below. Only the string "1" counts as success; any other code
                                // shows the reply's message field instead.
                                String responseCode = object.getString("response_code");
                                if (responseCode.equals("1")) {
                                    // success response, save data in local storage;
                                    String expireInDay = object.getString("expire_in_days");
                                    JSONArray serverArrayList = object.getJSONArray("ip_bundle");
                                    String validity = object.getString("validity_date");
                                    // The account is saved only when the reply carries at least
                                    // one server entry. An empty ip_bundle such as [] shows
                                    // Invalid Response and leaves the stored data untouched.
                                    if (serverArrayList != null && serverArrayList.length() > 0) {
                                        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                                        userDefaults.setUserName(username);
                                        userDefaults.setPassword(password);
                                        userDefaults.setServerList(serverArrayList.toString());
                                        userDefaults.setRemainingDays(expireInDay);
                                        userDefaults.setLoggedIn(true);
                                        userDefaults.setValidity(validity);
                                        // The next refresh moment comes from TimeInterval and is
                                        // written in the same save() as the rest of the account
                                        // data.
                                        long refreshTime = TimeInterval.getNextRefreshTime();
                                        userDefaults.setNextRefreshTime(refreshTime);
                                        userDefaults.save();
                                        // The calls run in a fixed order: proceedToMain first,
                                        // then the logout timer is started, then finishLogin.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                proceedToMain(username, password);
                                                scheduleAutoLogout();
                                                finishLogin();
                                            }
                                        });
                                    } else {
                                        tvStatus.setText("Invalid Response");
                                        tvStatus.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // error response ;
                                    status = object.getString("message");
                                    tvStatus.setVisibility(View.VISIBLE);
                                    tvStatus.setText(status);
                                }
                            } catch (Exception e) {
                                // Any parse failure, such as a missing key or a body that is not
                                // JSON, hides the progress bar and shows the exception message
                                // with a contact-admin suffix.
                                hideProgressBar();
                                e.printStackTrace();
                                status = e.getLocalizedMessage() + ". please contact admin.";
                                tvStatus.setText(status);
                                tvStatus.setVisibility(View.VISIBLE);
                            }
                        } else {
                            status = "Invalid Response";
                            tvStatus.setText(status);
                            tvStatus.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Even when the server is unreachable, a returning user still gets in. If
                        // an earlier successful login saved a server list, proceedToMain runs with
                        // the typed credentials; otherwise only the error text shows.
                        hideProgressBar();
                        String status = "Could not connect to server.";
                        tvStatus.setText(status);
                        tvStatus.setVisibility(View.VISIBLE);
                        e.printStackTrace();
                        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                        String servers = userDefaults.getServerList();
                        if (!servers.isEmpty()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    proceedToMain(username, password);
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
     * Settles the device id before logging in. If udid is already filled, from preferences or from
     * the id file, it is saved and used at once. Otherwise the Android ID is used, or a generated
     * id when that is null, and the write-storage permission is requested first.
     */
    void attemptLogin() {
        // Values are trimmed here just as in the click handler, so surrounding spaces never reach
        // the server or storage.
        final String username = user_form.getEditText().getText().toString().trim();
        final String password = password_form.getEditText().getText().toString().trim();
        if (udid != null && udid.length() != 0) {
            UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            userDefaults.setUdid(udid);
            userDefaults.save();
            performLogin(userDefaults.getConfigURL(), username, password, udid);
        } else {
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId == null) {
                deviceId = Application.getInstance().UniqueDeviceId(getString(R.string.app));
            }
            udid = deviceId;
            UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            userDefaults.setUdid(udid);
            userDefaults.save();
            String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            // Login proceeds whether the permission is granted or denied; granting only adds a
            // background write of the id to a file. The id is already in UserDefaults before the
            // request, so a user who denies it keeps the same id next time.
            Permissions.check(this, storage, null, new PermissionHandler() {
                @Override
                public void onGranted() {
                    Application.getInstance().runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            Application.getInstance().writeUDIDToSDFile(udid);
                        }
                    });
                    UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                    performLogin(userDefaults.getConfigURL(), username, password, udid);
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    super.onDenied(context, deniedPermissions);
                    UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                    performLogin(userDefaults.getConfigURL(), username, password, udid);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);
        // find views and do setup.
        user_form = findViewById(R.id.email_form);
        password_form = findViewById(R.id.password_form);
        rememberMeSwitch = findViewById(R.id.rememberMeSwitch);
        btnSignIn = findViewById(R.id.btnSignIn);
        tvStatus = findViewById(R.id.tv_status);

        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        // The remember flag is stored as an int, where 0 means unchecked and any other value means
        // checked.
        if (userDefaults.getRemember() == 0) {
            rememberMeSwitch.setChecked(false);
        } else {
            rememberMeSwitch.setChecked(true);
        }
        // Every toggle is saved immediately, whether or not the user goes on to sign in.
        rememberMeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                    userDefaults.setRemember(1);
                    userDefaults.save();
                } else {
                    UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                    userDefaults.setRemember(0);
                    userDefaults.save();
                }
            }
        });

        // Stored credentials are used only when both a username and a device id exist. In that
        // case udid is filled so that attemptLogin skips the permission step.
        if(!userDefaults.getUserName().isEmpty() && !userDefaults.getUdid().isEmpty()){
            user_form.getEditText().setText(userDefaults.getUserName());
            password_form.getEditText().setText(userDefaults.getPassword());
            udid = userDefaults.getUdid();
        }else{
            String storage = Manifest.permission.READ_EXTERNAL_STORAGE;
            // With no stored data, the form is filled from a file once read permission is granted,
            // and udid comes from a separate id file. udid may still end up null or empty, in
            // which case attemptLogin derives one.
            Permissions.check(this, storage, null, new PermissionHandler() {
                @Override
                public void onGranted() {
                    final String loginData = readFile();
                    udid = Application.getInstance().readFileForUDID();
                    if (loginData != null && !loginData.isEmpty()) {
                        // The file holds the username and password separated by ~~, with newlines
                        // stripped first, so "user~~pass\n" yields user and pass. Fewer than two
                        // parts leaves the form empty.
                        String data = loginData.replace("\n", "");
                        String[] parts = data.split("~~");
                        if (parts.length < 2) {
                            return;
                        }
                        final String username = parts[0];
                        final String password = parts[1];
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                user_form.getEditText().setText(username);
                                password_form.getEditText().setText(password);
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

        // Both fields must be non-empty after trimming; otherwise the tap does nothing and shows
        // no message.
        btnSignIn.setOnClickListener((View view) -> {
            String username = user_form.getEditText().getText().toString().trim();
            String password = password_form.getEditText().getText().toString().trim();
            if (!username.isEmpty() && !password.isEmpty()) {
                KeyboardControl.hideKeyboard(getApplicationContext(), view);
                attemptLogin();
            }
        });

        AppCompatTextView versionName = findViewById(R.id.tv_version);
        try {
            // The version label is best-effort: if the lookup fails, the error is only logged and
            // the label keeps its layout text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName.setText("Version: " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        // A new sign-up flag makes onResume copy the stored credentials into the form once and
        // then clear the flag, so later resumes keep whatever the user has typed.
        boolean is_new = userDefaults.isNewSignUp();
        if (is_new) {
            String username = userDefaults.getUserName();
            String password = userDefaults.getPassword();
            if (username != null && password != null) {
                user_form.getEditText().setText(username);
                password_form.getEditText().setText(password);
                userDefaults.setNewSignUp(false);
                userDefaults.save();
            }
        }
    }
}
