/*
 * Screen for entering a custom DNS profile. onCreate binds the name, primary and secondary fields
 * and routes the save and cancel buttons to CustomDnsClickListener, told apart by the indexes 0
 * and 1. showError reveals the error text, and isValidIpv4 checks a single address string.
 */
package com.galneren.changer;

import data.ProfileStore;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.dns.CustomDnsClickListener;

import kotlin.text.StringsKt;

import java.util.Iterator;
import java.util.List;

public final class CustomDnsActivity extends AppCompatActivity {
    public EditText nameField;
    public EditText primaryField;
    public EditText secondaryField;
    public TextView error;
    public ProfileStore store;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_dns);
        this.store = new ProfileStore(this, 20);

        this.nameField = findViewById(R.id.field_name);
        this.primaryField = findViewById(R.id.field_primary);
        this.secondaryField = findViewById(R.id.field_secondary);
        this.error = findViewById(R.id.text_error);

        findViewById(R.id.button_save).setOnClickListener(new CustomDnsClickListener(this, 0));
        findViewById(R.id.button_cancel).setOnClickListener(new CustomDnsClickListener(this, 1));
        nameField.requestFocus();
    }

    /**
     * The error view is only made visible here; nothing in this class hides it again.
     */
    public final void showError(String message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }

    public static boolean isValidIpv4(String s) {
        List parts = StringsKt.split(s, new String[]{"."}, false, 0);
        if (parts.size() != 4) return false;
        Iterator it = parts.iterator();
        while (it.hasNext()) {
            String part = (String) it.next();
            if (part.length() == 0 || part.length() > 3) return false;
            Integer number = StringsKt.toIntOrNull(part);
            if (number == null || number.intValue() < 0 || number.intValue() >= 256) return false;
        }
        return true;
    }
}
