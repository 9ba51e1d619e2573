/*
 * Checks the coverage path end to end under Robolectric. A tap on the settings screen's coverage
 * item writes JaCoCo execution data to coverage.ec on external storage and posts it to the portal
 * as a multipart form; the portal's answer code then decides which toast appears. Each upload test
 * queues one portal response before the tap, so the request it takes afterwards is the one that
 * tap caused. Two further tests check that the commit id asset matches the checked-out git HEAD,
 * and that a started SDK writes the coverage file only after about a minute.
 */
package com.velbeno.beta.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.preference.PreferenceFragment;

import com.velbeno.beta.sdk.activity.SettingActivity;
import com.velbeno.beta.sdk.utils.DeviceUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Runs in the JaCoCo build: surefire's jacoco-test execution, with the agent on the JVM. */
@RunWith(RobolectricTestRunner.class)
public class CoverageTest extends SdkTestSupport {

    /** Starts the SDK, opens the settings screen and taps "dumps_coverage_data", the second item. */
    private void tapDumpCoverage() {
        startSdk();
        // setup() drives the activity through create, start and resume before the fragment is
        // looked up.
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // Under the JaCoCo build the coverage item is enabled and the performance switch is
        // disabled. ScreensTest expects the reverse.
        assertTrue(fragment.findPreference("dumps_coverage_data").isEnabled());
        assertFalse(fragment.findPreference(Constants.UPLOAD_PERFORMANCE_DATA).isEnabled());
        fragment.getPreferenceScreen().onItemClick(null, null, 1, 0);
    }

    private static String awaitToast() throws InterruptedException {
        // The asynchronous upload callback gets up to 100 rounds of runMainLooper(50) to post its
        // toast. If it never does, the result is still null.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            runMainLooper(50);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private static String builtCommit() throws Exception {
        // git runs in the JVM's working directory, and readAllBytes needs Java 9 or later. The
        // trimmed output is the full commit hash that both the asset and the commit_id form field
        // are compared against.
        Process git = new ProcessBuilder("git", "rev-parse", "HEAD").start();
        return new String(git.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    }

    @Test
    public void tapDumpsCoverageAndUploadsItWithTheCommitId() throws Exception {
        // Queued before the tap so that the upload receives this 200 answer.
        portal.enqueue(new MockResponse().setResponseCode(200));
        tapDumpCoverage();
        // This is the same path that CoverageUtils.generateCoverageReport writes to.
        File coverage = new File(Environment.getExternalStorageDirectory(), "coverage.ec");
        byte[] data = Files.readAllBytes(coverage.toPath());
        // A JaCoCo execution data file starts with its header block: 0x01, then 0xC0C0.
        assertArrayEquals(new byte[]{0x01, (byte) 0xC0, (byte) 0xC0}, Arrays.copyOf(data, 3));
        // ISO-8859-1 maps each byte to exactly one char, so class names stored as bytes in the
        // execution data can be searched as text. Finding BetaSDKManager shows that the SDK's own
        // classes were recorded.
        assertTrue(new String(data, StandardCharsets.ISO_8859_1).contains("com/velbeno/beta/sdk/BetaSDKManager"));

        // takeRequest returns null after 5 s with no request, and the next line then fails on it.
        RecordedRequest upload = portal.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/android_coverage/upload_coverage_data", upload.getPath());
        assertTrue(upload.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = upload.getBody().readString(StandardCharsets.ISO_8859_1);
        for (String field : new String[]{"commit_id", "timestamp", "brand", "model", "platform", "product"}) {
            assertTrue(field, body.contains("name=\"" + field + "\""));
        }
        // A form part's headers end with CRLF CRLF before its value. The 40-byte length fits a
        // full git hash, and the value must equal the checked-out HEAD.
        assertTrue(body.contains("name=\"commit_id\"\r\nContent-Length: 40\r\n\r\n" + builtCommit()));
        assertTrue(body.contains("name=\"coverage_file_name\"; filename=\"coverage.ec\""));
        // The whole file must appear byte for byte in the body. Reading both through ISO-8859-1
        // keeps the byte positions one to one.
        assertTrue(body.contains(new String(data, StandardCharsets.ISO_8859_1)));
        // Expects the toast that the fragment shows on a 200 answer.
        assertEquals("上传成功", awaitToast());
    }

    @Test
    public void otherAnswerThan200ToastsFailure() throws Exception {
        // HTTP treats 201 as a success too, but this test expects the failure toast for it, so the
        // fragment's check must be for exactly 200.
        portal.enqueue(new MockResponse().setResponseCode(201));
        tapDumpCoverage();
        assertEquals("/android_coverage/upload_coverage_data", portal.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertEquals("上传失败", awaitToast());
    }

    @Test
    public void commitIdComesFromTheAssetOrFails() throws Exception {
        // The asset must hold the current HEAD hash, so this fails when the build came from a
        // different commit.
        assertEquals(builtCommit(), DeviceUtils.readAssetsTxt(app, "commit_id.txt"));
        try {
            DeviceUtils.readAssetsTxt(app, "no_commit_id.txt");
            throw new AssertionError("read a missing asset");
        } catch (java.io.IOException expected) {
            // the fragment toasts and uploads nothing
        }
    }

    @Test
    public void serviceDumpsCoverageEveryMinute() throws Exception {
        File coverage = new File(Environment.getExternalStorageDirectory(), "coverage.ec");
        startSdk();
        // No file may exist after 59 s, and one must exist by 62 s, which pins the first dump to
        // between those two times. The test takes about a minute of real time.
        Thread.sleep(59 * 1000);
        assertFalse(coverage.exists());
        Thread.sleep(3 * 1000);
        assertTrue(coverage.length() > 0);
    }
}
