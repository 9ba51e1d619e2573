package com.velbeno.beta.sdk.utils;

import android.os.Environment;
import android.util.Log;

import com.velbeno.beta.sdk.Constants;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Talks to the JaCoCo runtime through reflection, so that builds without JaCoCo still load.
 */
public class CoverageUtils {
    private static final String JACOCO_RT = "org.jacoco.agent.rt.RT";

    public static boolean isJacocoPlugin() {
        try {
            Class.forName(JACOCO_RT);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Writes the execution data of the running JaCoCo agent to the coverage file that
     * SettingPreferenceFragment uploads.
     */
    public static void generateCoverageReport() {
        String path = Environment.getExternalStorageDirectory().getPath() + "/coverage.ec";
        FileOutputStream out = null;
        try {
            Object agent = Class.forName(JACOCO_RT).getMethod("getAgent").invoke(null);
            byte[] data = (byte[]) Class.forName("org.jacoco.agent.rt.IAgent")
                    .getMethod("getExecutionData", boolean.class).invoke(agent, false);
            out = new FileOutputStream(path);
            out.write(data);
            Log.d(Constants.TAG, String.format("coverage data written to %s", path));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
