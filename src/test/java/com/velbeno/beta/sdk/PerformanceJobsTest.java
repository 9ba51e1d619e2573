/*
 * Tests the performance half of the SDK under Robolectric against a mock portal. It covers the
 * start intent, the version fields filled at start, and one full session: the session id request,
 * a timed upload of cpu, memory and host items, then silence after stop. It also covers a Parcel
 * round trip of DynamicData and the release path that removes the button and stops the service.
 * Portal responses are queued before the SDK acts, requests are taken in arrival order, and the
 * timeouts are long enough to span an upload.
 */
package com.velbeno.beta.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velbeno.beta.sdk.performance.DynamicData;
import com.velbeno.beta.sdk.serivce.PerformanceService;
import com.velbeno.beta.sdk.utils.DeviceUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PerformanceJobsTest extends SdkTestSupport {

    @Test
    public void startSdkStartsTheServiceOnceWithTheHostPackage() {
        // A null context is ignored and starts nothing. The later call with a real context still
        // starts the service.
        BetaSDKManager.getInstance().StartBetaSDK(null, "test");
        assertNull(shadowOf(app).getNextStartedService());

        BetaSDKManager.getInstance().StartBetaSDK(app, "test");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PerformanceService.class.getName(), started.getComponent().getClassName());
        assertEquals(app.getPackageName(), started.getStringExtra(Constants.APP_PACKAGE_NAME));

        // A repeated call with the same app starts no second service.
        BetaSDKManager.getInstance().StartBetaSDK(app, "test");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void versionInfoIsFilledWhenTheSdkStarts() {
        startSdk();
        String info = DeviceUtils.getVersionInfo();
        assertTrue(info, info.contains("PackageName: com.velbeno.beta.sdk"));
        assertTrue(info, info.contains("VersionName: 1.0"));
        // The trailing newline makes sure the code is exactly 1 and not 10 or 12.
        assertTrue(info, info.contains("VersionCode: 1\n"));
    }

    @Test
    public void sessionSamplesAndHostDataAreUploadedThenStop() throws Exception {
        // The session response is queued first, so session_id 7 must reappear in the upload
        // payload.
        portal.enqueue(new MockResponse().setBody("{\"session_id\": 7}"));
        startSdk();
        BetaSDKManager sdk = BetaSDKManager.getInstance();
        sdk.startPerformance();
        // The two items named user merge into one holding a then b, because DynamicData equality
        // uses only the name. page stays separate, which gives two static items.
        sdk.addExtraData(new DynamicData("user", Arrays.asList("a")));
        sdk.addExtraData(new DynamicData("user", Arrays.asList("b")));
        sdk.addExtraData(new DynamicData("page", Arrays.asList("home")));
        runMainLooper(100);

        // The first request must be the session request. It carries product test, as passed to
        // StartBetaSDK, platform android and the app's version name.
        RecordedRequest session = portal.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/performance/get_session_id", session.getPath());
        JsonObject device = JsonParser.parseString(session.getBody().readUtf8()).getAsJsonObject();
        assertEquals("test", device.get("product").getAsString());
        assertEquals("android", device.get("platform").getAsString());
        assertEquals("1.0", device.get("app_version").getAsString());

        // Waits up to 15 s so that at least one upload tick can fire after sampling starts.
        RecordedRequest upload = portal.takeRequest(15, TimeUnit.SECONDS);
        assertEquals("/performance/upload_data", upload.getPath());
        assertTrue(upload.getHeader("Content-Type").startsWith("application/json"));
        JsonObject payload = JsonParser.parseString(upload.getBody().readUtf8()).getAsJsonObject();
        assertEquals(7, payload.get("session_id").getAsInt());
        assertTrue(payload.get("timestamp").getAsLong() > 0);
        Map<String, JsonArray> dynamic = byName(payload.getAsJsonArray("dynamic_data"));
        // Exactly cpu and memory appear here; the host items go to static_data instead.
        assertEquals(2, dynamic.size());
        for (String name : new String[]{"cpu", "memory"}) {
            assertFalse(name, dynamic.get(name).isEmpty());
            for (JsonElement value : dynamic.get(name)) {
                // Each sample is a 13-digit millisecond time, a colon and a number, such as
                // <time>:3.50 for cpu with its two decimals, or <time>:51234 for memory in kB.
                assertTrue(value.getAsString(), value.getAsString().matches("\\d{13}:\\d+(\\.\\d+)?"));
            }
        }
        // A live process has a VmRSS above zero, so this shows that memory was read from the real
        // /proc file.
        assertTrue(Long.parseLong(dynamic.get("memory").get(0).getAsString().split(":")[1]) > 0);
        Map<String, JsonArray> extra = byName(payload.getAsJsonArray("static_data"));
        assertEquals(2, extra.size());
        // Order is kept: a was added before b.
        assertEquals("[\"a\",\"b\"]", extra.get("user").toString());

        sdk.stopPerformance();
        runMainLooper(100);
        // The next tick finds no session: it posts nothing, and the buffers start again empty.
        assertNull(portal.takeRequest(12, TimeUnit.SECONDS));
        // Each of these log lines must occur exactly once: session id 0 and an empty static_data
        // list from the tick after stop, and the last uploaded cpu sample, which must not be
        // logged again after stop.
        assertEquals(1, countLog("session id: 0"));
        assertEquals(1, countLog("static_data: []"));
        String lastSample = dynamic.get("cpu").get(dynamic.get("cpu").size() - 1).getAsString();
        assertEquals(1, countLog(lastSample));
    }

    @Test
    public void hostDataSurvivesItsParcel() {
        Parcel parcel = Parcel.obtain();
        // writeParcelable records the class name and then calls writeToParcel. Rewinding to
        // position 0 lets readParcelable find CREATOR and rebuild the item.
        parcel.writeParcelable(new DynamicData("user", Arrays.asList("a", "b")), 0);
        parcel.setDataPosition(0);
        DynamicData read = parcel.readParcelable(DynamicData.class.getClassLoader());
        // The two are equal despite different values because only the name is compared. The next
        // line checks that the values survived.
        assertEquals(new DynamicData("user", Arrays.asList("c")), read);
        assertEquals(Arrays.asList("a", "b"), read.getValues());
    }

    @Test
    public void releaseStopsTheServiceAndRemovesTheButton() throws Exception {
        startSdk();
        Robolectric.buildActivity(Activity.class).setup();
        // A plain host activity is built and the looper runs 1100 ms, long enough for the button
        // to appear over it.
        runMainLooper(1100);
        assertTrue(FloatWindowManager.isWindowShowing());

        BetaSDKManager.getInstance().release(app);
        assertFalse(FloatWindowManager.isWindowShowing());
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(PerformanceService.class.getName(), stopped.getComponent().getClassName());
        // Destroying the service controller runs onDestroy. Afterwards no receiver may remain
        // registered with the app.
        service.destroy();
        service = null;
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    private static Map<String, JsonArray> byName(JsonArray items) {
        // Keys the items by name. A repeated name would keep only its last values array, and the
        // size checks above would then fail.
        Map<String, JsonArray> map = new HashMap<>();
        for (JsonElement item : items) {
            map.put(item.getAsJsonObject().get("name").getAsString(), item.getAsJsonObject().getAsJsonArray("values"));
        }
        return map;
    }
}
