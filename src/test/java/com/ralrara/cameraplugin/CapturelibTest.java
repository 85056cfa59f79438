/*
 * Drives capturelib under Robolectric through open, configure, start, stop, close and release
 * against PXRCapture. The camera posts its state changes and errors to the main looper, so tests
 * idle the looper before checking their effects. Each test first calls noCamera to reset
 * capturelib's static fields, which keeps tests independent of run order. The tests then check
 * return codes, the state capturelib records, the camera's parameters, and log lines counted by
 * tag and prefix. Native callbacks are counted under the CameraRenderingPlugin tag.
 */
package com.ralrara.cameraplugin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.ralrara.capturelib.PXRCapture;
import com.ralrara.capturelib.PXRCapture.PXRCaptureState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CapturelibTest {
    /**
     * PXRCapture draws into this surface and tracks it only while isValid() holds.
     */
    private final Surface surface = new Surface(new SurfaceTexture(0));

    /** capturelib's state lives across tests: each starts from no camera and the defaults. */
    private static void noCamera() {
        capturelib.mPXRCamera = null;
        // mCaptureState holds PXRCaptureState ordinals, the same ints the camera reports through
        // captureOnStateChanged.
        capturelib.mCaptureState = PXRCaptureState.CAPTURE_STATE_CLOSED.ordinal();
        capturelib.isStart = false;
        capturelib.configure();
        // Cleared last so the counts in each test also leave out anything the resets above logged.
        ShadowLog.clear();
    }

    private static void openCamera() {
        noCamera();
        capturelib.openCameraAsync(Map.of("camera-id", "0"));
        // The camera only posts its OPENED report, and idling runs it; by then capturelib is
        // expected to have reached CONFIGURED.
        shadowOf(getMainLooper()).idle();
    }

    private static long logs(String tag, String prefix) {
        // Matches by prefix, so "openCameraAsyncCallback 1" also counts longer messages that begin
        // with it.
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.startsWith(prefix)).count();
    }

    private static long nativeLogs(String prefix) {
        return logs("CameraRenderingPlugin", prefix);
    }

    @Test
    public void openCallsBackOncePerRequest() {
        openCamera();
        assertEquals(1, nativeLogs("openCameraAsyncCallback 1"));
        assertEquals(PXRCaptureState.CAPTURE_STATE_CONFIGURED.ordinal(), capturelib.mCaptureState);

        // Called on the camera directly, so no capturelib request is pending when this report
        // arrives.
        capturelib.mPXRCamera.openCameraAsync(null); // the camera reports OPENED again
        shadowOf(getMainLooper()).idle();
        assertEquals(1, nativeLogs("openCameraAsyncCallback"));

        // A fresh request through capturelib, even with an empty map, earns a second callback.
        capturelib.openCameraAsync(new HashMap<>());
        shadowOf(getMainLooper()).idle();
        assertEquals(2, nativeLogs("openCameraAsyncCallback 1"));
    }

    @Test
    public void configureStoresParametersForTheNextOpen() {
        noCamera();
        capturelib.configure(true, 30);
        capturelib.openCameraAsync(new HashMap<>());
        shadowOf(getMainLooper()).idle();
        // The stored booleans and ints are expected to become strings: true as "1", false as "0",
        // fps in decimal.
        assertEquals(Map.of("enable-mvhevc", "1", "video-fps", "30"), capturelib.mPXRCamera.getParameters());

        capturelib.configure(false, 24);
        capturelib.startPreview(surface, 0, 64, 48);
        // New values also apply at the next start on an already open camera.
        assertEquals(Map.of("enable-mvhevc", "0", "video-fps", "24"), capturelib.mPXRCamera.getParameters());
    }

    @Test
    public void defaultsAndStoredParametersApplyAtOpenAndAtAConfiguredStart() {
        noCamera();
        Map<String, String> params = new HashMap<>(Map.of("video-fps", "60"));
        capturelib.configure(params);
        // Changing the caller's map afterwards must not leak in: open still sees 60, not 90.
        params.put("video-fps", "90");
        capturelib.openCameraAsync(new HashMap<>());
        shadowOf(getMainLooper()).idle();
        assertEquals(Map.of("video-fps", "60"), capturelib.mPXRCamera.getParameters());

        capturelib.configure();
        capturelib.startPreview(surface, 0, 64, 48);
        // assertSame proves configure(null) reached the camera, because PXRCapture installs
        // DEFAULT_PARAMETERS itself only for null and copies any other map.
        assertSame(PXRCapture.DEFAULT_PARAMETERS, capturelib.mPXRCamera.getParameters());
        // The reset to the defaults leaves the stored map in place.
        assertEquals(Map.of("video-fps", "60"), capturelib.configureParams);
    }

    @Test
    public void startPreviewStopsTheRunningOneAndMapsRenderModes() {
        openCamera();
        int[] modes = {0, 1, 2, 3, 4, -1};
        // 0 to 3 are the four PXRCaptureRenderMode ordinals and pass through; 4 and -1 are out of
        // range and are expected to become 0.
        int[] expected = {0, 1, 2, 3, 0, 0};
        for (int i = 0; i < modes.length; i++) {
            ShadowLog.clear();
            // Every start after the first must stop the running preview, because PXRCapture's
            // startPreview returns -1 unless the camera is CONFIGURED.
            assertEquals(1, capturelib.startPreview(surface, modes[i], 64, 48));
            // The trailing space keeps mode=1 from also matching a longer number.
            assertEquals(1, logs(capturelib.TAG, "startPreview start mode=" + expected[i] + " "));
        }
    }

    @Test
    public void startNeedsAnOpenedCameraAndASurface() {
        noCamera();
        assertEquals(-1, capturelib.startPreview(surface, 0, 64, 48));
        assertEquals(-1, capturelib.startPerformance(0, 64, 48));
        openCamera();
        // PXRCapture would call isValid on a null surface, so capturelib has to return -1 before
        // reaching it.
        assertEquals(-1, capturelib.startPreview(null, 0, 64, 48));
    }

    @Test
    public void aFailedStartLeavesThePreviewUnstarted() {
        noCamera();
        capturelib.openCameraAsync(new HashMap<>());
        assertEquals(-1, capturelib.startPreview(surface, 0, 64, 48)); // OPENED is not reported yet
        // A start that returns -1 must leave isStart false.
        assertFalse(capturelib.isStart);
        shadowOf(getMainLooper()).idle();
        // After the queued OPENED report runs, the same call succeeds.
        assertEquals(1, capturelib.startPreview(surface, 0, 64, 48));
    }

    @Test
    public void performanceModeHandsFramesToTheNativeSide() throws InterruptedException {
        openCamera();
        assertEquals(1, capturelib.startPerformance(1, 64, 48));
        assertEquals(1, capturelib.startPerformance(0, 32, 16));
        UnityHostExample.waitForFrame();
        // The second start replaces the first stream: 32 x 16 pixels at 4 bytes each gives 2048
        // bytes, and none of 64 x 48 x 4 = 12288 bytes reach the native side.
        assertEquals(1, nativeLogs("frame of " + 32 * 16 * 4 + " bytes"));
        assertEquals(0, nativeLogs("frame of " + 64 * 48 * 4 + " bytes"));
        // The first stream stops before its reader's surface is released.
        assertEquals(0, logs(capturelib.TAG, "captureOnError error: " + PXRCapture.ERROR_SURFACE_ABANDONED));
    }

    @Test
    public void closeStopsResetsAndClosesTheCamera() {
        openCamera();
        capturelib.configure(Map.of("video-fps", "60"));
        capturelib.startPreview(surface, 0, 64, 48);
        assertEquals(0, capturelib.closeCamera());
        shadowOf(getMainLooper()).idle();
        assertEquals(PXRCaptureState.CAPTURE_STATE_CLOSED.ordinal(), capturelib.mCaptureState);
        assertSame(PXRCapture.DEFAULT_PARAMETERS, capturelib.mPXRCamera.getParameters());
        // PXRCapture.reset restores DEFAULT_PARAMETERS, so closing is expected to go through reset
        // before closing the camera.
        assertFalse(capturelib.isStart);
    }

    @Test
    public void releaseReleasesTheCameraAndClosesTheReader() {
        openCamera();
        capturelib.startPerformance(0, 64, 48);
        assertEquals(0, capturelib.releaseCamera());
        shadowOf(getMainLooper()).idle();
        assertEquals(PXRCaptureState.CAPTURE_STATE_CLOSED.ordinal(), capturelib.mCaptureState);
        // Release is also expected to drop the image reader that startPerformance created.
        assertNull(capturelib.mImageReader);
    }

    @Test
    public void extrinsicsAndIntrinsicsAreFilled() {
        openCamera();
        double[] left = new double[7];
        double[] right = new double[7];
        int[] leftLen = new int[1];
        int[] rightLen = new int[1];
        assertEquals(1, capturelib.getCameraExtrinsics(left, leftLen, right, rightLen));
        assertEquals(7, leftLen[0]);
        assertEquals(7, rightLen[0]);
        // The poses sit at x = -0.032 and +0.032, half the baseline on each side.
        assertEquals(0.064, right[0] - left[0], 1e-9);

        double[] intrinsics = new double[4];
        int[] len = new int[1];
        assertEquals(1, capturelib.getCameraIntrinsics(640, 480, 90, 90, intrinsics, len));
        assertEquals(4, len[0]);
        // At 90 degrees, tan(45 degrees) is 1, so fx = 320 and fy = 240, equal to the centre cx =
        // 320, cy = 240.
        assertArrayEquals(new double[] {320, 240, 320, 240}, intrinsics, 1e-9);
    }

    @Test
    public void withoutACameraNothingIsTouched() {
        noCamera();
        double[] values = new double[4];
        // Starting at -1 shows that no call wrote a length.
        int[] len = {-1};
        assertEquals(0, capturelib.closeCamera());
        assertEquals(0, capturelib.releaseCamera());
        assertEquals(0, capturelib.getCameraExtrinsics(values, len, values, len));
        assertEquals(0, capturelib.getCameraIntrinsics(640, 480, 90, 90, values, len));
        assertArrayEquals(new double[4], values, 0);
        assertEquals(-1, len[0]);
    }
}
