package com.galneren.changer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.dns.DnsProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MainActivityTest {
    SharedPreferences prefs;

    @Before
    public void setUp() {
        TestNet.reset(RuntimeEnvironment.getApplication(), TestNet.LOCAL);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherListsPresetsStatusAndVersion() {
        TestNet.reset(RuntimeEnvironment.getApplication());
        MainActivity activity = start();
        assertEquals(10, activity.list.getAdapter().getItemCount());
        assertEquals("Déconnecté", activity.status.getText().toString());
        assertEquals("Version 1.2", text(activity.list.getRootView(), R.id.text_version));
        assertEquals(View.GONE, activity.disconnectButton.getVisibility());
        // What the launcher screen shows, for the README's start command.
        System.out.println("== " + activity.getTitle() + " ==\n" + activity.status.getText() + " - " + activity.statusDetail.getText());
        for (int i = 0; i < activity.list.getChildCount(); i++) {
            View row = activity.list.getChildAt(i);
            System.out.println("  " + text(row, R.id.text_name) + "  [" + text(row, R.id.text_servers) + "]  " + text(row, R.id.text_description));
        }
        System.out.println(activity.autoStartButton.getText() + "   " + text(activity.list.getRootView(), R.id.text_version));
    }
}
