/*
 * Calls run in the order an engine uses them, and each waits for the reports the one before
 * queued. The looper is idled after opening so the preview starts on a configured camera.
 * waitForFrame, which CapturelibTest also calls, keeps the looper running until the performance
 * stream has produced a frame before the queries and teardown.
 */
package com.ralrara.cameraplugin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the engine's part: calls capturelib as the engine's scripts do and prints each result.
 * It asserts nothing and the plain test run leaves it out; the README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws InterruptedException {
        print("configure(true, 30)", capturelib.configure(true, 30));
        Map<String, String> params = new HashMap<>();
        params.put("camera-id", "0");
        params.put("width", "1920");
        params.put("height", "1080");
        print("openCameraAsync", capturelib.openCameraAsync(params));
        shadowOf(getMainLooper()).idle();

        print("startPreview", capturelib.startPreview(new Surface(new SurfaceTexture(0)), 2, 1920, 1080));
        // Expected to print -1, since a null surface is refused.
        print("startPreview with a null surface", capturelib.startPreview(null, 0, 1920, 1080));
        // Runs the pending reports, including the gray fill posted for the first preview's
        // surface.
        shadowOf(getMainLooper()).idle();
        print("startPerformance", capturelib.startPerformance(0, 640, 480));
        waitForFrame();

        double[] intrinsics = new double[4];
        int[] len = new int[1];
        // With hFov 90 and vFov 60: fx = 320 / tan 45 = 320, fy = 240 / tan 30 ≈ 415.7, cx = 320,
        // cy = 240.
        print("getCameraIntrinsics", capturelib.getCameraIntrinsics(640, 480, 90, 60, intrinsics, len));
        System.out.println("  intrinsics " + Arrays.toString(intrinsics) + " len " + len[0]);
        double[] left = new double[7];
        double[] right = new double[7];
        int[] leftLen = new int[1];
        int[] rightLen = new int[1];
        print("getCameraExtrinsics", capturelib.getCameraExtrinsics(left, leftLen, right, rightLen));
        System.out.println("  left " + Arrays.toString(left) + " right " + Arrays.toString(right));

        print("closeCamera", capturelib.closeCamera());
        print("releaseCamera", capturelib.releaseCamera());
        // Runs the CLOSED reports queued by close and release.
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until the native side has logged a frame, for ten seconds at most. */
    static void waitForFrame() throws InterruptedException {
        // Ends as soon as any log under the tag starts with "frame", including one left earlier in
        // the same test. After 100 rounds it returns quietly without a frame, leaving any failure
        // to the caller's assertions.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("CameraRenderingPlugin").stream()
                .noneMatch(item -> item.msg.startsWith("frame")); i++) {
            shadowOf(getMainLooper()).idle();
            // Lets real time pass between idles so work outside the main looper can deliver its
            // frame.
            Thread.sleep(100);
        }
    }

    private static void print(String call, int result) {
        System.out.println(call + " -> " + result);
    }
}
