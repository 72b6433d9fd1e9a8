/*
 * Decides the first screen after launch. onCreate shows the app version. When no config URL is
 * stored, it runs fetchRemoteConfig, which downloads a JSON document, stores the URLs and server
 * lists it finds through UserDefaults, and then routes to the demo, login or terms screen. When a
 * config URL is already stored, it binds a VPNConnector instead; once the service reports in, the
 * screen is chosen from the connection state and the stored login flags. Each route starts the
 * next activity and finishes this one, and onDestroy releases the pending request and the service
 * binding.
 */
package com.cyrilia.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.cyrilia.Application;
import com.cyrilia.R;
import com.cyrilia.requestHandler.ApiUtils;
import com.cyrilia.service.OpenVpnService;
import com.openconnect.core.VPNConnector;
import com.utils.UserDefaults;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {


    /**
     * Service binding created only on the stored-config path of onCreate; it stays null on the
     * fetch path, which onDestroy checks before unbinding.
     */
    private VPNConnector mConn;
    /**
     * Subscription for the config download; disposed in onDestroy so its callbacks stop being
     * delivered to a destroyed activity.
     */
    private Disposable configRequest;

    /**
     * Opens the terms screen; finish removes the splash from the back stack so Back does not
     * return here, and the slide animation applies to this switch.
     */
    private void gotoTos() {
        Intent intent = new Intent(SplashActivity.this, TOSActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * The document URL is the "configDocumentURL" entry of the private "PREFS_PRIVATE"
     * preferences, falling back to the config_document_url string resource. The request runs on
     * the io scheduler and results arrive on the main thread, where toasts and navigation can run.
     */
    void fetchRemoteConfig(){
        configRequest = ApiUtils.getAPIService().getCUrl(getSharedPreferences("PREFS_PRIVATE", MODE_PRIVATE).getString("configDocumentURL", getString(R.string.config_document_url))).
                subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<String>() {


                    @Override
                    public void onNext(@NonNull String userResponseString) {
                      // A null or empty body does nothing at all, so the splash stays on screen.
                      if(userResponseString != null && !userResponseString.equalsIgnoreCase("")){
                          try {
                              UserDefaults userDefaults = new UserDefaults(getApplicationContext());

                              // Expected shape is fields.so_url.stringValue and
                              // fields.reset_url.stringValue, plus optional fields.valdu and
                              // fields.valeti. A body that is not JSON throws here and ends in the
                              // catch below as a toast.
                              JSONObject object = new JSONObject(userResponseString);

                              if (object.has("fields")){
                                  JSONObject fields = object.getJSONObject("fields");
                                  // Once so_url is present, reset_url must be too, because
                                  // getJSONObject throws on a missing key and skips all saving and
                                  // navigation. If fields lacks so_url, nothing is saved, no toast
                                  // shows and the splash stays.
                                  if(fields.has("so_url")) {

                                      JSONObject solink = fields.getJSONObject("so_url");
                                      JSONObject resetLink = fields.getJSONObject("reset_url");

                                      String val = solink.getString("stringValue");
                                      String reseturl = resetLink.getString("stringValue");
                                      userDefaults.setConfigURL(val);
                                      userDefaults.setReseturl(reseturl);

                                      // Saved before the optional lists, so the URLs persist even
                                      // if the list parsing below throws.
                                      userDefaults.save();



                                      // The lists are stored only when both keys exist; with just
                                      // one of them present, neither list changes.
                                      if (fields.has("valdu") && fields.has("valeti")){
                                          JSONObject duVal = fields.getJSONObject("valdu");
                                          JSONObject etisalatVal = fields.getJSONObject("valeti");


                                          String duServers = duVal.getString("stringValue");
                                          String etisalatServers = etisalatVal.getString("stringValue");

                                          userDefaults.setEtisalatServerList(etisalatServers);
                                          userDefaults.setDuServerList(duServers);
                                          userDefaults.save();
                                      }

                                      // Routing order: a logged-in user goes to the demo screen;
                                      // otherwise accepted terms lead to login and unaccepted
                                      // terms to the terms screen.
                                      if (userDefaults.isLoggedIn()) {
                                          openDemo();
                                      } else {
                                          if(userDefaults.isTos()) {
                                              openLogin();
                                          } else {
                                              gotoTos();
                                          }
                                      }

                                  }


                              }else {
                                  // Reached when the response has no "fields" object at all;
                                  // nothing is stored and no screen change follows.
                                  Toast.makeText(getApplicationContext(),"Cant Establish connection", Toast.LENGTH_SHORT).show();
                              }

                          } catch (Exception e) {
                              e.printStackTrace();
                              Toast.makeText(SplashActivity.this.getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                              return;
                          }


                      }

                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // Request failures only show their message; no navigation happens, so the
                        // user stays on the splash.
                        Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Same transition as gotoTos, targeting the login screen.
     */
    void openLogin() {
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Same transition, targeting the demo screen; also the target whenever the VPN is found
     * connected.
     */
    void openDemo() {
        Intent intent = new Intent(SplashActivity.this, DemoActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        TextView tvVersion = findViewById(R.id.tv_version);
        try {
            // If the package lookup throws, the label keeps whatever text the layout gives it.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            tvVersion.setText("Version: " + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        // An empty stored config URL means first-time setup: fetch the remote config and skip the
        // VPN binding entirely.
        if(userDefaults.getConfigURL().isEmpty()){
            fetchRemoteConfig();
            return;
        }else {


            mConn = new VPNConnector(SplashActivity.this, true) {

                @Override
                public void onUpdate(final OpenVpnService service) {

                    // The state check is deferred by 300 ms; new Handler() posts to the looper of
                    // the thread that calls onUpdate.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 5 is the connected state
                            if (service.getConnectionState() != 5) {

                                UserDefaults defaults = new UserDefaults(SplashActivity.this.getApplicationContext());
                                // A pending auto-logout wipes the session only while disconnected.
                                // It stops the VPN, clears login, validity, both server lists and
                                // remaining days, resets the flag and saves, then routes like a
                                // logged-out user.
                                if (defaults.shouldAutoLogout()) {
                                    try {
                                        // A failure to stop is only printed, so the stored session
                                        // is still cleared.
                                        mConn.service.stopVPN();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    defaults.setLoggedIn(false);
                                    defaults.setValidity("");
                                    defaults.setEtisalatServerList("");
                                    defaults.setDuServerList("");
                                    defaults.setRemainingDays("");
                                    defaults.setShouldAutoLogout(false);
                                    defaults.save();
                                    // isTos is read through the userDefaults instance made in
                                    // onCreate, whereas the other flags here go through the fresh
                                    // defaults instance.
                                    if (userDefaults.isTos()) {
                                        openLogin();
                                    } else {
                                        gotoTos();
                                    }

                                } else if (!defaults.isLoggedIn()) {
                                    if (userDefaults.isTos()) {
                                        openLogin();
                                    } else {
                                        gotoTos();
                                    }

                                } else {
                                    openDemo();
                                }

                            } else {
                                // A live connection skips the auto-logout and login checks and
                                // goes straight to the demo screen after setting the shared
                                // Application flags.
                                Application.isOpenConnect = true;
                                Application.isConnected = true;
                                openDemo();
                            }
                        }
                    }, 300);
                }
            };
        }

    }

    @Override
    protected void onDestroy() {
        // Either may be null: configRequest when the stored-URL path ran, mConn when the fetch
        // path ran.
        if (configRequest != null) configRequest.dispose();
        if (mConn != null) mConn.unbind();
        super.onDestroy();
    }
}
