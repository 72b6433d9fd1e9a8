/*
 * Shows the terms. Accepting stores the acceptance flag in UserDefaults, opens LoginActivity, and
 * finishes this screen so that Back does not return to the terms.
 */
package com.cyrilia.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrilia.R;
import com.utils.UserDefaults;

/** Shows the terms; accepting them is stored and leads to the login. */
public class TOSActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tos);
        findViewById(R.id.btn_accept).setOnClickListener(view -> {
            UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            userDefaults.setTos(true);
            // Saved before LoginActivity opens, so the stored flag is already in place when the
            // next screen and later launches read it.
            userDefaults.save();
            startActivity(new Intent(TOSActivity.this, LoginActivity.class));
            finish();
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        });
    }
}
