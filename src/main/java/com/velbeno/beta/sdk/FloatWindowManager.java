/*
 * Keeps the last floating button it added in one static field and ties the SDK's service lifecycle
 * to that button. startService copies the host package's name, version name and version code into
 * Constants, then starts PerformanceService with the package name as an extra. stopService removes
 * the button before it stops that service. createFloatWindow places a button at the right edge of
 * the screen, and a tap on it opens SettingActivity. removeFloatWindow and isWindowShowing both
 * read the same static field, so the button has to be removed through this class for that state to
 * stay true.
 */
package com.velbeno.beta.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.velbeno.beta.sdk.activity.SettingActivity;
import com.velbeno.beta.sdk.serivce.PerformanceService;

/**
 * Starts and stops PerformanceService, and shows the floating button that opens SettingActivity.
 */
public class FloatWindowManager {
    /**
     * Holds the button that createFloatWindow last added, or null once it is removed. It is the
     * only state that isWindowShowing and removeFloatWindow look at.
     */
    private static Button floatWindow = null;

    /**
     * The Constants fields are filled before the service starts, so readers after this call see
     * the host's values. For example, a versionCode of 1 becomes the string "1". If the package
     * lookup throws NameNotFoundException, no service is started.
     */
    public static void startService(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        Constants.PACKAGE_NAME = packageInfo.packageName;
        Constants.VERSION_NAME = packageInfo.versionName;
        Constants.VERSION_CODE = String.valueOf(packageInfo.versionCode);
        Intent intent = new Intent(context, PerformanceService.class);
        intent.putExtra(Constants.APP_PACKAGE_NAME, context.getPackageName());
        context.startService(intent);
    }

    public static void stopService(Context context) {
        // Removing the button first keeps isWindowShowing false once the service is gone.
        removeFloatWindow(context);
        context.stopService(new Intent(context, PerformanceService.class));
    }

    public static void createFloatWindow(final Context context) {
        Button button = new Button(context);
        button.setText("Beta");
        button.setTextColor(Color.WHITE);
        // Blue, darker while pressed; white text stays readable on both.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xFF0D47A1));
        background.addState(new int[0], new ColorDrawable(0xFF1976D2));
        button.setBackground(background);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SettingActivity.class);
                // The given context need not be an activity. Starting an activity from a
                // non-activity context without this flag fails on Android.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        // From API 26 on, app overlays must use TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_PHONE. Both types need the overlay permission.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // The window is sized to the button's content. FLAG_NOT_FOCUSABLE leaves key input with
        // the window beneath, and touches outside the button pass through to it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        // This uses the application context's window manager, the same one removeFloatWindow uses,
        // so removal works whichever context each call receives.
        getWindowManager(context).addView(button, params);
        // The field is stored only after addView returns. If addView throws, the field keeps its
        // earlier value.
        floatWindow = button;
        Log.d(Constants.TAG, "float window shown");
    }

    public static void removeFloatWindow(Context context) {
        // A repeated call, or a call before any button was added, does nothing.
        if (floatWindow != null) {
            getWindowManager(context).removeView(floatWindow);
            floatWindow = null;
            Log.d(Constants.TAG, "float window removed");
        }
    }

    public static boolean isWindowShowing() {
        return floatWindow != null;
    }

    private static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }
}
