package com.cyrilia.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrilia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The screens' shared parts: the progress dialog and the "user~~password" login file. */
public class BaseActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;

    private static File loginFile() {
        return new File(Environment.getExternalStorageDirectory(), ".cyrilia_login");
    }

    void showProgressBar() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
        }
        if (!isFinishing()) progressDialog.show();
    }

    void hideProgressBar() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    /** The stored login as "user~~password", or null when there is none. */
    String readFile() {
        try {
            return new String(Files.readAllBytes(loginFile().toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    void login(String username, String password) {
        try (FileOutputStream out = new FileOutputStream(loginFile())) {
            out.write((username + "~~" + password).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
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
