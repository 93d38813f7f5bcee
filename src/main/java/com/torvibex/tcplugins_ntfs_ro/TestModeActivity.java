/*
 * Shows the test mode layout with its own title and an up arrow.
 */
package com.torvibex.tcplugins_ntfs_ro;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.torvibex.mounter.R;

public class TestModeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_mode);
        ActionBar actionBar = getSupportActionBar();
        // The title and up arrow are set only when the theme provides an action bar.
        if (actionBar != null) {
            actionBar.setTitle(R.string.test_mode_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
