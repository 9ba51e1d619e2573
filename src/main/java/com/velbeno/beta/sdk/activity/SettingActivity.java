package com.velbeno.beta.sdk.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by the floating button. It shows SettingPreferenceFragment as its content.
 */
public class SettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingPreferenceFragment())
                    .commit();
        }
    }
}
