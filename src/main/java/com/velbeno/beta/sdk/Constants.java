/*
 * Shared strings for the SDK: server endpoints, the log tag, preference keys, and static fields
 * filled in at runtime.
 */
package com.velbeno.beta.sdk;

import com.velbeno.beta.sdk.activity.SettingActivity;

public class Constants {

    /**
     * Every endpoint is built from DOMAIN, e.g. UPLOAD_DATA_URL is DOMAIN +
     * "/performance/upload_data". The system property beta.sdk.domain points it at another portal.
     */
    public final static String DOMAIN = System.getProperty("beta.sdk.domain", "http://perf-portal.example");
    //获取本地覆盖率文件上传
    public final static String COVERAGE_UPLOAD_URL = String.format("%s/android_coverage/upload_coverage_data", DOMAIN);
    /**
     * The URLs are formatted once when Constants is initialized, so setting beta.sdk.domain after
     * the class has loaded does not change them.
     */
    public final static String GET_SESSION_ID_URL = String.format("%s/performance/get_session_id", DOMAIN);

    public final static String UPLOAD_DATA_URL = String.format("%s/performance/upload_data", DOMAIN);

    public final static String TAG = "BETA-SDK";

    public static final String APP_PACKAGE_NAME = "package_name";
    /**
     * The key of the upload switch, which SettingPreferenceFragment looks up with findPreference.
     */
    public static final String UPLOAD_PERFORMANCE_DATA = "open_performance_data_upload_switch";
    public static final String BETA_SDK = "beta_sdk";

    public static final String[] REPORT_ACTIVITY_NAMES = new String[]{
            SettingActivity.class.getName() //添加点击上报的界面
    };

    /**
     * 包名
     */
    public static String PACKAGE_NAME;
    /**
     * 版本号
     */
    public static String VERSION_CODE;

    /**
     * 当前版本名
     */
    public static String VERSION_NAME;

    /**
     * StartBetaSDK sets this before its permission check, so PermissionActivity can pass the same
     * product back when it retries the start.
     */
    public static String PRODUCT;
}
