/*
 * A lazily created singleton that starts the SDK once and forwards performance commands to a
 * PerformanceBinder. StartBetaSDK stores the product in Constants. On Android 6 and later without
 * overlay permission, it hands off to PermissionActivity, which calls StartBetaSDK again once
 * permission is granted. Otherwise it starts the float window service and creates the binder.
 * addExtraData, startPerformance and stopPerformance do nothing until that binder exists.
 */
package com.velbeno.beta.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.velbeno.beta.sdk.activity.PermissionActivity;
import com.velbeno.beta.sdk.performance.DynamicData;

public class BetaSDKManager {
    private static BetaSDKManager instance = null;
    private PerformanceBinder binder;
    private boolean isServiceStart = false;

    public static synchronized BetaSDKManager getInstance() {
        if (instance == null) {
            instance = new BetaSDKManager();
            Log.d(Constants.TAG, "get sdk instance-----------------");
        }
        return instance;
    }

    private BetaSDKManager() {
    }

    /**
     * 添加需要上传的数据
     */
    public void addExtraData(DynamicData data) {
        if (binder != null) {
            binder.addExtraData(data);
        }
    }

    /**
     * 开始性能数据的发送
     */
    public void startPerformance() {
        if (binder != null) {
            binder.startPerformance();
        }
    }

    /**
     * 停止性能数据的上传
     */
    public void stopPerformance() {
        if (binder != null) {
            binder.stopPerformance();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void StartBetaSDK(Context context, String product) {
        // Only the first start that gets the service going counts. Below API 16 nothing starts at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || isServiceStart || context == null) {
            return;
        }
        Constants.PRODUCT = product;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                PermissionActivity.launch(context);
                return;
            }
        }

        //开始监听并记录性能数据
        try {
            Log.d(Constants.TAG, "begin to start service-----------------");
            FloatWindowManager.startService(context);
            // The binder keeps the application context rather than the caller's, so it stays valid
            // after a short-lived Activity passed in here is finished.
            binder = new PerformanceBinder(context.getApplicationContext());
            // The flag is set only after both calls return without an exception, so a failed start
            // can be retried by calling StartBetaSDK again.
            isServiceStart = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release(Context context){
        Log.d(Constants.TAG, "begin to stop service-----------------");
        // isServiceStart and binder are left as they are, so StartBetaSDK on this instance still
        // returns at its first check after release.
        FloatWindowManager.stopService(context);
    }
}
