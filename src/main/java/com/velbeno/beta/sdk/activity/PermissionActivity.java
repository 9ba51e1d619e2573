/*
 * Obtains the overlay permission for StartBetaSDK and then retries the start. onCreate opens the
 * overlay settings screen with request code 4096, unless a saved flag shows that a request is
 * already pending. onActivityResult checks the permission again. It either calls StartBetaSDK with
 * the stored Constants.PRODUCT or shows a toast, and finishes in both cases.
 */
package com.velbeno.beta.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.velbeno.beta.sdk.BetaSDKManager;
import com.velbeno.beta.sdk.Constants;
import com.velbeno.beta.sdk.utils.PermissionUtils;

public class PermissionActivity extends Activity {
    private static final String EXTRA_WAITING_FOR_RESULT = "SettingActivity.intent.extra.WAITING_FOR_RESULT";
    private boolean waitingForResult = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the Activity is recreated, for example on rotation, while settings is open, the
        // restored flag stops a second settings screen from being launched.
        waitingForResult = (savedInstanceState != null) && savedInstanceState.getBoolean(EXTRA_WAITING_FOR_RESULT, false);
        if (waitingForResult) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                waitingForResult = true;
                // The request code 4096 must match the one checked in onActivityResult.
                PermissionUtils.checkSettingAlertPermission(this, 4096);
                Toast.makeText(this, "SettingActivity 需要选悬浮窗权限，请勾选", Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Reached below Android 6 or when the permission is already granted; the Activity only
        // relaunches the start and closes.
        BetaSDKManager.getInstance().StartBetaSDK(this, Constants.PRODUCT);
        finish();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 4096) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        waitingForResult = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this, "未拿到悬浮窗权限，无法加载 SettingActivity", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
        BetaSDKManager.getInstance().StartBetaSDK(this, Constants.PRODUCT);
        finish();
    }

    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(EXTRA_WAITING_FOR_RESULT, waitingForResult);
        super.onSaveInstanceState(outState);
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, PermissionActivity.class);
        // NEW_TASK is needed because launch can be given a non-Activity context, such as the
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
