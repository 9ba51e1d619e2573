package com.velbeno.beta.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.velbeno.beta.sdk.performance.DynamicData;
import com.velbeno.beta.sdk.serivce.PerformanceService;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;

/**
 * An example host app, with Robolectric as its Android. Not a test: it runs only when asked,
 * against a portal such as stubs/PerfPortal.java:
 * mvn test -Pexample -Dbeta.sdk.domain=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /** The host's part: start the SDK, later open a session and add items of its own. */
    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            BetaSDKManager.getInstance().StartBetaSDK(this, "example");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BetaSDKManager sdk = BetaSDKManager.getInstance();
                    sdk.startPerformance();
                    sdk.addExtraData(new DynamicData("page", Arrays.asList("HostActivity")));
                    sdk.addExtraData(new DynamicData("user", Arrays.asList("example-user")));
                }
            }, 2000);
        }
    }

    @Test
    public void runHostApp() throws Exception {
        // What Android does for the host: grant the overlay, give the process its pid, create
        // the started service and run the main looper.
        ShadowLog.stream = System.out;
        ShadowSettings.setCanDrawOverlays(true);
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        Robolectric.buildActivity(HostActivity.class).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<PerformanceService> service =
                Robolectric.buildService(PerformanceService.class, started).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 25 * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        BetaSDKManager.getInstance().release(RuntimeEnvironment.getApplication());
        service.destroy();
    }
}
