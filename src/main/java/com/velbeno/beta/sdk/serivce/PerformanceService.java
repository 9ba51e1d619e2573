/*
 * Runs performance sampling for a target app as an Android service, driven by broadcast commands
 * and by the bound ServiceBinder. startPerformance resets the state, asks the server for a session
 * id, then starts the PerformanceProxy; every 10 s UploadTask drains the proxy's samples and the
 * extra data received by broadcast and posts them under that session id. A 500 ms RefreshTask
 * shows the float window while the configured app is in front and removes it otherwise, and an
 * optional task dumps JaCoCo coverage each minute. The lock on this object orders stops,
 * session-id replies, extra-data merges and uploads.
 */
package com.velbeno.beta.sdk.serivce;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velbeno.beta.sdk.Constants;
import com.velbeno.beta.sdk.FloatWindowManager;
import com.velbeno.beta.sdk.performance.DynamicData;
import com.velbeno.beta.sdk.performance.PerformanceProxy;
import com.velbeno.beta.sdk.utils.CoverageUtils;
import com.velbeno.beta.sdk.utils.DeviceUtils;
import com.velbeno.beta.sdk.utils.HttpClient;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class PerformanceService extends Service {

    /**
     * Built when the service object is constructed, so its runnables run on that thread's looper;
     * timer tasks use it to change the float window off the timer thread.
     */
    private Handler handler = new Handler();
    private PerformanceProxy performanceProxy;
    /**
     * A daemon timer; all periodic tasks share its single thread, so a slow upload delays the next
     * refresh.
     */
    private Timer perpetualTimer = new Timer(true);
    private IBinder binder = new ServiceBinder();
    private Intent intent;

    private List<DynamicData> extraDataList = new CopyOnWriteArrayList<>();
    /**
     * Zero means no session; upload sends nothing while it stays zero.
     */
    private int sessionId = 0;
    // Counts the stops, so that a session id answering a request made before the last stop is dropped.
    private int stopCount = 0;
    public static String PERFORMANCE_BROADCAST_ACTION = "com.velbeno.beta.sdk.serivce.performance";
    public static int START_PERFORMANCE = 1;
    public static int STOP_PERFORMANCE = -1;

    private PerformanceBroadcastReceiver performanceBroadcastReceiver;

    public void startPerformance() {
        try {
            // Stopping first bumps stopCount, so a session-id reply still pending from an earlier
            // start is ignored; the new request captures the bumped count.
            stopPerformance();
            getSessionId();
            performanceProxy.startPerformance();
            Log.d(Constants.TAG, "start performance ----------------------");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void stopPerformance() {
        // Example: stopCount 3 becomes 4 here; a reply to a request captured at 3 no longer
        // matches and leaves sessionId at 0.
        stopCount++;
        sessionId = 0;
        performanceProxy.stopPerformance();
        Log.d(Constants.TAG, "stop performance ----------------------");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(Constants.TAG, "service get a bind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(Constants.TAG, "service on create+++++++++++++++++++++++");
        // Resets the upload flag to false on every service creation; commit writes it
        // synchronously.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean(Constants.UPLOAD_PERFORMANCE_DATA, false);
        editor.commit();
        performanceBroadcastReceiver = new PerformanceBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PERFORMANCE_BROADCAST_ACTION);
        registerReceiver(performanceBroadcastReceiver, intentFilter);
        // init creates performanceProxy, which the broadcast handlers and upload dereference.
        init();
    }

    private void init() {
        Log.d(Constants.TAG, "init timer");
        // Refresh starts at once; uploads start after 10 s and coverage dumps after 60 s, each at
        // a fixed rate.
        perpetualTimer.scheduleAtFixedRate(new RefreshTask(), 0, 500);
        if (CoverageUtils.isJacocoPlugin()) {
            perpetualTimer.scheduleAtFixedRate(new DumpJacocoTask(), 60 * 1000, 60 * 1000);
        }
        perpetualTimer.scheduleAtFixedRate(new UploadTask(), 10 * 1000, 10 * 1000);

        performanceProxy = new PerformanceProxy(android.os.Process.myPid(), this);
    }

    private boolean canUpload() {
        return sessionId != 0;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept for isApp, which reads the target package from its extras; before any start command
        // it is null and isApp returns false.
        this.intent = intent;
        Log.d(Constants.TAG, "service get a start command");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(Constants.TAG, "destroy service+++++++++++++++++++++++");
        if (performanceBroadcastReceiver != null) {
            unregisterReceiver(performanceBroadcastReceiver);
        }
        stopPerformance();
        perpetualTimer.cancel();
        // purge after cancel only drops the cancelled tasks from the queue.
        perpetualTimer.purge();
    }


    public class ServiceBinder extends Binder {
        public PerformanceService getService() {
            return PerformanceService.this;
        }
    }

    public class PerformanceBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing cmd gives -2, which matches neither command, so such a broadcast only
            // delivers data.
            int msg = intent.getIntExtra("cmd", -2);
            DynamicData data = intent.getParcelableExtra("data");
            Log.d(Constants.TAG, "broadcast cmd:" + msg + ",data:" + data);
            // Data is merged before the command runs, so it is queued even when the same broadcast
            // stops sampling.
            if (data != null){
                addExtraData(data);
            }
            if (msg == START_PERFORMANCE) {
                startPerformance();
            } else if (msg == STOP_PERFORMANCE) {
                stopPerformance();
            }
        }
    }

    public synchronized void addExtraData(DynamicData data){
        // An entry equal to the new one by DynamicData.equals absorbs its values, so the list
        // holds no duplicates; the copy-on-write list lets this loop run while the list changes.
        for (DynamicData dynamicData:extraDataList){
            if(dynamicData.equals(data)){
                dynamicData.addAllValue(data.getValues());
                return;
            }
        }
        extraDataList.add(data);
    }

    private synchronized void upload() {
        Log.d(Constants.TAG, "start to upload");
        Gson gson = new Gson();
        JsonParser jsonParser = new JsonParser();
        // Serialized and then cleared under this object's lock, so addExtraData cannot slip an
        // entry in between and lose it.
        JsonArray extraDataJsonArray = jsonParser.parse(gson.toJson(extraDataList)).getAsJsonArray();
        extraDataList.clear();
        JsonArray dynamicDataJsonArray;
        // Read and clear happen under the proxy's monitor, so code that also locks the proxy
        // cannot add samples between them.
        synchronized (performanceProxy) {
            List<DynamicData> dynamicDataList = performanceProxy.getPerformanceData();
            dynamicDataJsonArray = jsonParser.parse(gson.toJson(dynamicDataList)).getAsJsonArray();
            performanceProxy.clearPerformanceData();
        }
        Log.d(Constants.TAG, String.format("dynamic_data: %s", dynamicDataJsonArray.toString()));
        Log.d(Constants.TAG, String.format("static_data: %s", extraDataJsonArray.toString()));

        // Both lists are already cleared here, so data gathered while sessionId is 0 is only
        // logged and then dropped.
        if (canUpload()) {
            JsonObject requestBody = new JsonObject();
            requestBody.addProperty("session_id", sessionId);
            requestBody.add("dynamic_data", dynamicDataJsonArray);
            requestBody.add("static_data", extraDataJsonArray);
            requestBody.addProperty("timestamp", System.currentTimeMillis());
            // The post is asynchronous; the callbacks only log, and a failed upload is not
            // retried.
            HttpClient.getInstance().postJsonAsyncHttp(Constants.UPLOAD_DATA_URL, requestBody, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(Constants.TAG, String.format("requests %s fail", call.request().url()));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.d(Constants.TAG, String.format("requests %s response %s", call.request().url(), response));
                    String jsonData = response.body().string();
                    Log.d(Constants.TAG, String.format("response:%s", jsonData));
                }
            });
        } else {
            Log.e(Constants.TAG, "session id: 0");
        }

    }


    class DumpJacocoTask extends TimerTask {

        @Override
        public void run() {
            try {
                CoverageUtils.generateCoverageReport();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class UploadTask extends TimerTask {

        @Override
        public void run() {
            try {
                upload();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    class RefreshTask extends TimerTask {
        @Override
        public void run() {
            try {
                // The window is created only when the target app is in front and none is showing,
                // and removed only in the opposite case, so repeated ticks change nothing.
                if (isApp() && !FloatWindowManager.isWindowShowing()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            FloatWindowManager.createFloatWindow(getApplicationContext());
                        }
                    });

                } else if (!isApp() && FloatWindowManager.isWindowShowing()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            FloatWindowManager.removeFloatWindow(getApplicationContext());
                        }
                    });

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when the foreground package equals the APP_PACKAGE_NAME extra and the
     * activity class is not one of REPORT_ACTIVITY_NAMES; any exception, such as a null activity
     * or intent, yields false.
     */
    private boolean isApp() {
        try {
            ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            String currentPackageName;
            String currentActivityClassName;
            // From Lollipop on, the foreground activity is found by reflection in this process;
            // older releases ask ActivityManager for the top task.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Activity currentActivity = getCurrentActivity();
                currentPackageName = currentActivity.getPackageName();
                currentActivityClassName = currentActivity.getClass().getName();
            } else {
                List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
                currentPackageName = rti.get(0).topActivity.getPackageName();
                currentActivityClassName = rti.get(0).topActivity.getClassName();
            }

            if (intent.getExtras().get(Constants.APP_PACKAGE_NAME).equals(currentPackageName)) {
                for (String activityClassName : Constants.REPORT_ACTIVITY_NAMES) {
                    if (currentActivityClassName.equals(activityClassName)) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Walks ActivityThread's activity records by reflection and returns the first whose paused
     * flag is false; it only sees activities of this process and returns null on any reflection
     * failure.
     */
    private Activity getCurrentActivity() {
        Activity resultActivity = null;
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    resultActivity = (Activity) activityField.get(activityRecord);
                    break;
                }
            }
        } catch (Exception e) {

        }
        return resultActivity;
    }


    /**
     * Posts the device summary as JSON and sets sessionId from the reply's session_id field; a
     * failure or unparsable reply leaves it at 0, so uploads stay disabled.
     */
    public void getSessionId() {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        Gson gson = new Gson();
        String body = gson.toJson(DeviceUtils.getDeviceSimpleInfo());
        RequestBody requestBody = RequestBody.create(JSON, body);
        // Remembers which start this request belongs to; a stop before the reply changes stopCount
        // and the reply is discarded.
        final int requestStopCount = stopCount;
        HttpClient.getInstance().postAsyncHttp(Constants.GET_SESSION_ID_URL, requestBody, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(Constants.TAG, String.format("requests %s fail", call.request().url()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(Constants.TAG, String.format("requests %s response %s", call.request().url(), response));
                String jsonData = response.body().string();
                Log.d(Constants.TAG, String.format("response:%s", jsonData));
                try {
                    JSONObject jsonObject = new JSONObject(jsonData);
                    // Locks the service so the check and the write cannot interleave with
                    // stopPerformance.
                    synchronized (PerformanceService.this) {
                        if (requestStopCount == stopCount) {
                            sessionId = jsonObject.getInt("session_id");
                        }
                    }
                    Log.d(Constants.TAG, String.format("sessionId %s ", sessionId));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


}
