/*
 * Drives the SDK's screens under Robolectric: the overlay-permission flow through
 * PermissionActivity, the floating button that follows host activities, and the settings switch
 * that starts and stops a session. The overlay permission is set with ShadowSettings before
 * StartBetaSDK, which decides whether the SDK takes the permission path. The system permission
 * screen's answer is fed back with receiveResult. Started activities, services and toasts are read
 * back from the shadows.
 */
package com.velbeno.beta.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.velbeno.beta.sdk.activity.PermissionActivity;
import com.velbeno.beta.sdk.activity.SettingActivity;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends SdkTestSupport {

    /** StartBetaSDK without overlay permission: PermissionActivity opens and asks for it. */
    private ActivityController<PermissionActivity> askForOverlay() {
        // Without overlay permission, StartBetaSDK launches PermissionActivity instead of starting
        // the service.
        ShadowSettings.setCanDrawOverlays(false);
        BetaSDKManager.getInstance().StartBetaSDK(app, "test");
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), launch.getComponent().getClassName());
        // Built from the launch intent, so the activity sees the same extras the SDK sent.
        return Robolectric.buildActivity(PermissionActivity.class, launch).setup();
    }

    @Test
    public void grantedOverlayPermissionStartsTheSdk() {
        PermissionActivity activity = askForOverlay().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The request must open the system overlay screen for this package, under request code
        // 4096.
        assertEquals(4096, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals("package:" + app.getPackageName(), request.intent.getDataString());
        assertEquals("SettingActivity 需要选悬浮窗权限，请勾选", ShadowToast.getTextOfLatestToast());
        // Nothing starts before the answer arrives.
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // The permission is turned on before the result is delivered, as it would be after a user
        // grants it. The service then starts and the activity finishes.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertNotNull(shadowOf(app).getNextStartedService());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedOverlayPermissionToastsAndFinishes() {
        PermissionActivity activity = askForOverlay().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // With the permission still off and the result canceled, the activity toasts, finishes and
        // starts no service.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("未拿到悬浮窗权限，无法加载 SettingActivity", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void recreatedPermissionActivityDoesNotAskAgain() {
        ActivityController<PermissionActivity> controller = askForOverlay();
        // Drains every request the first creation made, so any request seen after recreate comes
        // from the new instance.
        while (shadowOf(controller.get()).getNextStartedActivityForResult() != null) {
            // drops what the first creation started
        }
        // recreate hands saved state to the new instance, and the test expects that instance not
        // to ask again.
        controller.recreate();
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }

    @Test
    public void floatingButtonShowsOverHostActivitiesAndOpensSettings() throws Exception {
        startSdk();
        runMainLooper(1100);
        // With the SDK started but no host activity shown, no button appears even after 1100 ms.
        assertFalse(FloatWindowManager.isWindowShowing());

        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        // Once a host activity is set up, the button must show within 1100 ms of looper time.
        runMainLooper(1100);
        assertTrue(FloatWindowManager.isWindowShowing());
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(WindowManager.class));
        // The last view added to the window manager is taken as the floating button.
        View button = windowManager.getViews().get(windowManager.getViews().size() - 1);
        assertEquals("Beta", ((Button) button).getText().toString());
        // performClick runs the listener set in FloatWindowManager.createFloatWindow, which starts
        // SettingActivity.
        button.performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());

        host.pause().stop().destroy();
        // After the host is destroyed and only SettingActivity is up, the button must be gone.
        Robolectric.buildActivity(SettingActivity.class, settings).setup();
        runMainLooper(1100);
        assertFalse(FloatWindowManager.isWindowShowing());
    }

    @Test
    public void settingsSwitchStartsAndStopsASession() throws Exception {
        portal.enqueue(new MockResponse().setBody("{\"session_id\": 3}"));
        startSdk();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // In this build the switch is enabled and the coverage item is disabled, the reverse of
        // CoverageTest's JaCoCo build.
        assertTrue(fragment.findPreference(Constants.UPLOAD_PERFORMANCE_DATA).isEnabled());
        assertFalse(fragment.findPreference("dumps_coverage_data").isEnabled());

        // A tap on the switch, the first item of the screen.
        fragment.getPreferenceScreen().onItemClick(null, null, 0, 0);
        runMainLooper(100);
        // The first tap must ask the portal for a session id and log start performance once.
        assertEquals("/performance/get_session_id", portal.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertEquals(1, countLog("start performance"));
        fragment.getPreferenceScreen().onItemClick(null, null, 0, 0);
        runMainLooper(100);
        // The second tap stops the session. At this point the test expects two stop performance
        // log lines.
        assertEquals(2, countLog("stop performance"));
    }
}
