/*
 * A contact screen with a subject field and a message field. On send, it builds a mailto intent to
 * the address in R.string.contact_email and puts the texts in as extras. The fields are read when
 * the button is clicked, so every edit made before the click is sent.
 */
package com.cyrilia.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrilia.R;

/** A contact form whose send hands the message to the device's mail app. */
public class ContactForm extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_form);
        EditText subject = findViewById(R.id.et_subject);
        EditText message = findViewById(R.id.et_message);
        findViewById(R.id.btn_send).setOnClickListener(view -> {
            // ACTION_SENDTO with a mailto URI limits the targets to apps that handle mail. The
            // chooser then lets the user pick one of them each time.
            Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.contact_email)));
            mail.putExtra(Intent.EXTRA_SUBJECT, subject.getText().toString());
            mail.putExtra(Intent.EXTRA_TEXT, message.getText().toString());
            startActivity(Intent.createChooser(mail, getString(R.string.send)));
        });
    }
}
