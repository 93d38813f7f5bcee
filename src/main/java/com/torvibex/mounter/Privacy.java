/*
 * Shows the privacy policy text with tappable links and a switch that mirrors the App object's
 * analytics setting. Each toggle updates that setting and saves the choice in the default shared
 * preferences.
 */
package com.torvibex.mounter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.TextView;

public class Privacy extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String TAG = "Privacy";
        Log.d(TAG, "Privacy onCreate");
        setContentView(R.layout.privacy_policy);
        TextView mTextView = findViewById(R.id.privacy_policy_text_view);
        // The string resource holds HTML markup, which fromHtml turns into styled text; the
        // movement method set below makes its links respond to taps.
        mTextView.setText(Html.fromHtml(getString(R.string.privacy_policy_message)));
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        final SwitchCompat mSwitch = findViewById(R.id.privacy_switch);
        // The initial state is set before the listener is attached, so this does not trigger
        // onCheckedChanged or rewrite the preference.
        mSwitch.setChecked(((App) getApplication()).isAnalyticsEnabled());
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((App)getApplication()).setAnalyticsEnabled(isChecked);
                // Remember switch state
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("PRIVACY_POLICY", isChecked);
                // commit writes synchronously before returning.
                editor.commit();
            }
        });
    }
}
