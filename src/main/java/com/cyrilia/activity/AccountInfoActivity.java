/*
 * Shows the stored account on one screen. onCreate reads three values from a new UserDefaults and
 * writes each one into its TextView after the localized label and ": ". Nothing updates the views
 * later, so they show what was stored when the screen opened.
 */
package com.cyrilia.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrilia.R;
import com.utils.UserDefaults;

/** The stored account: user name, validity and remaining days. */
public class AccountInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info);
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        ((TextView) findViewById(R.id.tv_user_name)).setText(getString(R.string.user_name) + ": " + defaults.getUserName());
        ((TextView) findViewById(R.id.tv_validity)).setText(getString(R.string.validity) + ": " + defaults.getValidity());
        ((TextView) findViewById(R.id.tv_remaining_days)).setText(getString(R.string.remaining_days) + ": " + defaults.getRemainingDays());
    }
}
