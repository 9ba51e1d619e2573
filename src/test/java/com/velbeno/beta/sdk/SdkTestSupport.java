package com.velbeno.beta.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.velbeno.beta.sdk.serivce.PerformanceService;

import java.net.InetAddress;
import java.net.URI;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does Android's part for the SDK as a host app runs it: overlay permission, the process's pid,
 * the started service's lifecycle and the main looper; the portal at Constants.DOMAIN is a
 * MockWebServer.
 */
public abstract class SdkTestSupport {
    protected Application app;
    protected MockWebServer portal = new MockWebServer();
    protected ServiceController<PerformanceService> service;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(BetaSDKManager.class, "instance", null);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        portal.start(InetAddress.getByName("127.0.0.1"), URI.create(Constants.DOMAIN).getPort());
    }

    @After
    public void tearDownHost() throws Exception {
        if (service != null) {
            service.destroy();
        }
        FloatWindowManager.removeFloatWindow(app);
        portal.shutdown();
    }

    /** StartBetaSDK, then Android creates the started service and gives it its start command. */
    protected void startSdk() {
        BetaSDKManager.getInstance().StartBetaSDK(app, "test");
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(PerformanceService.class, started).create().startCommand(0, 1);
    }

    /** Runs the main looper for the given time, as Android would. */
    protected static void runMainLooper(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static long countLog(String text) {
        return ShadowLog.getLogsForTag(Constants.TAG).stream().filter(log -> log.msg.contains(text)).count();
    }
}
