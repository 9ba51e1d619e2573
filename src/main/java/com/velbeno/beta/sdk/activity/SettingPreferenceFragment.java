/*
 * A preference screen that switches performance upload on and off and, when the Jacoco plugin is
 * present, dumps and uploads a coverage file. The switch forwards its new value to
 * BetaSDKManager's start or stop. Exactly one of the two preferences is enabled, chosen by
 * CoverageUtils.isJacocoPlugin. A click on the coverage entry generates the report and then posts
 * a multipart form with device info, a commit id read from assets, a timestamp and the coverage
 * file. Results are reported by toasts on the UI thread.
 */
package com.velbeno.beta.sdk.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Toast;

import com.velbeno.beta.sdk.BetaSDKManager;
import com.velbeno.beta.sdk.Constants;
import com.velbeno.beta.sdk.R;
import com.velbeno.beta.sdk.utils.CoverageUtils;
import com.velbeno.beta.sdk.utils.DeviceUtils;
import com.velbeno.beta.sdk.utils.HttpClient;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SettingPreferenceFragment extends PreferenceFragment {
    private Context context;
    public static String TAG = "Jacoco:";
    /**
     * The path is fixed when the class loads, and uploadJacocEc reads the coverage file only from
     * this location.
     */
    private static String DEFAULT_COVERAGE_FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/coverage.ec";
    private static final String COMMIT_ID_ASSETS = "commit_id.txt";

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The host Activity is kept as the context for every toast in this fragment, including
        // those posted from network callbacks.
        context = getActivity();
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The key must exist in R.xml.preference; if findPreference returned null, the listener
        // call below would throw.
        final Preference performanceDataUploadSwitch = findPreference(Constants.UPLOAD_PERFORMANCE_DATA);
        performanceDataUploadSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The cast assumes a two-state preference whose value is a Boolean; any other
                // value type throws on unboxing.
                if ((boolean) newValue){
                    BetaSDKManager.getInstance().startPerformance();
                }else {
                    BetaSDKManager.getInstance().stopPerformance();
                }
                // Returning true lets the preference persist the new value.
                return true;
            }
        });


        final Preference dumpsCoverageData = findPreference("dumps_coverage_data");

        // With the plugin present, performance upload is disabled and coverage dumping is enabled;
        // without it, the reverse.
        if (CoverageUtils.isJacocoPlugin()) {
            dumpsCoverageData.setEnabled(true);
            performanceDataUploadSwitch.setEnabled(false);
        } else {
            dumpsCoverageData.setEnabled(false);
            performanceDataUploadSwitch.setEnabled(true);
        }
        dumpsCoverageData.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Both steps run in order on the UI thread, and the upload stops if the report
                // file is not present afterwards.
                CoverageUtils.generateCoverageReport();
                uploadJacocEc();
                return true;
            }
        });
        verifyStoragePermissions(getActivity());
    }

    //获取读写 SD 卡的权限
    private void verifyStoragePermissions(Activity activity) {
        try {
            int permission = ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            //如果没有写的权限，就申请，否则什么都不做
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        PERMISSIONS_STORAGE,
                        REQUEST_EXTERNAL_STORAGE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void threadToast(final String msg) {
        // Network callbacks can arrive after the fragment is detached; getActivity is then null
        // and the message is dropped.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void uploadJacocEc() {
        final File jacocoEc = new File(DEFAULT_COVERAGE_FILE_PATH);
        if (!jacocoEc.exists()) {
            // This runs on the UI thread, so the toast is shown directly rather than through
            // threadToast.
            Toast.makeText(context, "覆盖率文件生成失败", Toast.LENGTH_LONG).show();
            return;
        }
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        // Every entry of this map becomes a plain form field, along with the commit_id and
        // timestamp added below.
        Map<String, String> uploadInfo = DeviceUtils.getDeviceSimpleInfo();

        try {
            String commitId = DeviceUtils.readAssetsTxt(context, COMMIT_ID_ASSETS);
            uploadInfo.put("commit_id", commitId);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "读取commit id失败", Toast.LENGTH_LONG).show();
            // Without a commit id the upload is abandoned entirely.
            return;
        }
        uploadInfo.put("timestamp", System.currentTimeMillis() + "");

        for (Map.Entry<String, String> entry : uploadInfo.entrySet()) {
            builder.addFormDataPart(entry.getKey(), entry.getValue());
        }
        final RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), jacocoEc);
        // The file goes in the part named coverage_file_name, with coverage.ec as its file name.
        builder.addFormDataPart("coverage_file_name", jacocoEc.getName(), requestBody);


        // Both callbacks report through threadToast, which posts the toast to the UI thread.
        HttpClient.getInstance().postAsyncHttp(Constants.COVERAGE_UPLOAD_URL, builder.build(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                threadToast("服务不可用");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only status 200 counts as success; for example, a 201 or 302 response shows the
                // failure toast.
                if (response.code() == 200) {
                    threadToast("上传成功");
                } else {
                    threadToast("上传失败");
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
