/*
 * A base class for screens. It shares a progress dialog that is created lazily, plus a login file
 * on shared storage that goes through Application's file helpers. login writes "user~~password"
 * and readFile returns it. proceedToMain writes the file and then opens ServerConnectActivity with
 * the slide animations, while proceedWithServers only writes the file.
 */
package com.cyrilia.activity;

import android.app.ProgressDialog;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrilia.Application;
import com.cyrilia.R;

/** The screens' shared parts: the progress dialog and the "user~~password" login file. */
public class BaseActivity extends AppCompatActivity {

    /**
     * Created on the first showProgressBar and reused after that, so the message and the
     * non-cancelable setting are applied once.
     */
    private ProgressDialog progressDialog;

    void showProgressBar() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
        }
        // Skipped while the activity is finishing, so no dialog is shown over a window that is
        // going away.
        if (!isFinishing()) progressDialog.show();
    }

    void hideProgressBar() {
        // Does nothing if the dialog was never created or is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    /** The stored login as "user~~password", or null when there is none. */
    String readFile() {
        return Application.readFromSD(".cyrilia_login");
    }

    void login(String username, String password) {
        // Overwrites any earlier login. Write failures are swallowed inside writeToSD.
        Application.writeToSD(".cyrilia_login", username + "~~" + password);
    }

    void proceedWithServers(String username, String password) {
        login(username, password);
    }

    void proceedToMain(String username, String password) {
        login(username, password);
        startActivity(new Intent(this, ServerConnectActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    void finishLogin() {
        finish();
    }
}
