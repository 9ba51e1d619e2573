/*
 * Builds descriptions of the device and app from Build fields and Constants, and reads a first
 * line from an app asset. getDeviceSimpleInfo gives the small key-value map that
 * PerformanceService sends when it asks for a session id; getDeviceInfo and getVersionInfo give
 * readable multi-line text.
 */
package com.velbeno.beta.sdk.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.text.TextUtils;

import com.velbeno.beta.sdk.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class DeviceUtils {

    /**
     * Keys are fixed lowercase names; the values come straight from Build and Constants without
     * checks.
     */
    public static Map<String, String> getDeviceSimpleInfo() {
        HashMap<String, String> deviceInfo = new HashMap<>();
        deviceInfo.put("brand", Build.BRAND);
        deviceInfo.put("model", Build.MODEL);
        deviceInfo.put("device_id", Build.SERIAL);
        deviceInfo.put("platform", "android");
        deviceInfo.put("product", Constants.PRODUCT);
        deviceInfo.put("app_version", Constants.VERSION_NAME);
        return deviceInfo;
    }

    /**
     * Returns the trimmed first line of the asset and throws if it is blank; an empty file makes
     * readLine return null, so the trim throws instead.
     */
    public static String readAssetsTxt(Context context, String fileName) throws Exception {

        BufferedReader reader = null;
        try {

            AssetManager assetManager = context.getAssets();
            reader = new BufferedReader(
                    new InputStreamReader(assetManager.open(fileName)));
            String commitId = reader.readLine().trim();
            if (TextUtils.isEmpty(commitId)){
                throw new Exception("no commit id");
            }
            return commitId;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the same fixed string whatever the arguments, without touching the assets.
     */
    public static String readAssetsTxtMock(Context context, String fileName){
        return "4999256ffb2e379923a7e3aba99551e5bb23957e";
    }


    /**
     * One "KEY: value" line per field, each indented two spaces and ending in a newline.
     */
    public static String getDeviceInfo() {
        return "  MANUFACTURER: " + Build.MANUFACTURER + "\n" +
                "  DISPLAY: " + Build.DISPLAY + "\n" +
                "  MODEL: " + Build.MODEL + "\n" +
                "  ID: " + Build.ID + "\n" +
                "  SDK_INT: " + Build.VERSION.SDK_INT + "\n" +
                "  PRODUCT: " + Build.PRODUCT + "\n" +
                "  BOARD: " + Build.BOARD + "\n" +
                "  BRAND: " + Build.BRAND + "\n" +
                "  CPU_ABI: " + Build.CPU_ABI + "\n" +
                "  CPU_ABI2: " + Build.CPU_ABI2 + "\n" +
                "  DEVICE: " + Build.DEVICE + "\n" +
                "  HARDWARE: " + Build.HARDWARE + "\n" +
                "  VERSION: " + Build.VERSION.CODENAME + "\n" +
                "  SERIAL: " + Build.SERIAL + "\n" +
                "  TYPE: " + Build.TYPE + "\n" +
                "  BOOTLOADER: " + Build.BOOTLOADER + "\n" +
                "  TAGS: " + Build.TAGS + "\n";
    }

    public static String getVersionInfo() {
        return "  PackageName: " + Constants.PACKAGE_NAME + "\n" +
                "  VersionName: " + Constants.VERSION_NAME + "\n" +
                "  VersionCode: " + Constants.VERSION_CODE + "\n";
    }

}
