/*
 * Stand-in for the headset's camera capture library, not the real one: a plain camera that keeps
 * its state and parameters, reports every state change (or error) to its callback later, on the
 * main looper, draws one frame into the surface that a preview starts on, and reports an error
 * when that surface is released before the preview stops. On the headset the real library takes
 * its place.
 */
package com.ralrara.capturelib;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class PXRCapture {
    /** The states reported to captureOnStateChanged, as ordinals. */
    public enum PXRCaptureState {
        CAPTURE_STATE_CLOSED,
        CAPTURE_STATE_CAMERA_OPENED,
        CAPTURE_STATE_CONFIGURED,
        CAPTURE_STATE_PREVIEWING
    }

    /** What a preview shows, passed to startPreview as an ordinal. */
    public enum PXRCaptureRenderMode {
        PXRCapture_RenderMode_LEFT,
        PXRCapture_RenderMode_RIGHT,
        PXRCapture_RenderMode_3D,
        PXRCapture_RenderMode_Interlace
    }

    /** Reported to captureOnError when a call does not fit the camera's state. */
    public static final int ERROR_WRONG_STATE = 1;

    /** Reported to captureOnError when a valid surface being streamed into was released first. */
    public static final int ERROR_SURFACE_ABANDONED = 2;

    /** The parameters in force after configure(null). */
    public static final Map<String, String> DEFAULT_PARAMETERS = Map.of("enable-mvhevc", "0", "video-fps", "30");

    /** The distance between the two cameras, in metres. */
    static final double BASELINE = 0.064;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PXRCaptureCallBack mCallback;
    private PXRCaptureState mState = PXRCaptureState.CAPTURE_STATE_CLOSED;
    private Map<String, String> mParameters = DEFAULT_PARAMETERS;
    private Surface mSurface;

    public void setCallback(PXRCaptureCallBack callback) {
        mCallback = callback;
    }

    public Map<String, String> getParameters() {
        return mParameters;
    }

    /** Accepts the request; OPENED follows on the main looper. */
    public int openCameraAsync(Map<String, String> params) {
        moveTo(PXRCaptureState.CAPTURE_STATE_CAMERA_OPENED);
        return 1;
    }

    /** Takes null as the defaults, otherwise a copy of params; not while closed or streaming. */
    public int configure(Map<String, String> params) {
        if (mState == PXRCaptureState.CAPTURE_STATE_CLOSED || mState == PXRCaptureState.CAPTURE_STATE_PREVIEWING) {
            return fail();
        }
        mParameters = params == null ? DEFAULT_PARAMETERS : new HashMap<>(params);
        moveTo(PXRCaptureState.CAPTURE_STATE_CONFIGURED);
        return 1;
    }

    /** Returns 1 when a configured camera starts streaming into surface. */
    public int startPreview(Surface surface, int mode, int width, int height) {
        if (mState != PXRCaptureState.CAPTURE_STATE_CONFIGURED) {
            return fail();
        }
        mSurface = surface.isValid() ? surface : null;
        moveTo(PXRCaptureState.CAPTURE_STATE_PREVIEWING);
        mHandler.post(() -> {
            if (surface.isValid()) {
                Canvas canvas = surface.lockCanvas(null);
                canvas.drawColor(Color.GRAY);
                surface.unlockCanvasAndPost(canvas);
            }
        });
        return 1;
    }

    public int stopPreview() {
        if (mState == PXRCaptureState.CAPTURE_STATE_PREVIEWING) {
            if (mSurface != null && !mSurface.isValid()) {
                report(callback -> callback.captureOnError(ERROR_SURFACE_ABANDONED));
            }
            moveTo(PXRCaptureState.CAPTURE_STATE_CONFIGURED);
        }
        return 0;
    }

    /** Stops streaming and puts the parameters back to the defaults. */
    public int reset() {
        mParameters = DEFAULT_PARAMETERS;
        return stopPreview();
    }

    public int closeCamera() {
        moveTo(PXRCaptureState.CAPTURE_STATE_CLOSED);
        return 0;
    }

    public int release() {
        return closeCamera();
    }

    /** A pinhole model: intrinsics holds fx, fy, cx, cy for fields of view given in degrees. */
    public int getCameraIntrinsics(int width, int height, double hFov, double vFov, double[] intrinsics, int[] len) {
        intrinsics[0] = width / 2.0 / Math.tan(Math.toRadians(hFov) / 2);
        intrinsics[1] = height / 2.0 / Math.tan(Math.toRadians(vFov) / 2);
        intrinsics[2] = width / 2.0;
        intrinsics[3] = height / 2.0;
        len[0] = 4;
        return 1;
    }

    /** Each pose is a position in metres, then a rotation quaternion (x, y, z, w). */
    public int getCameraExtrinsics(double[] left, int[] leftLen, double[] right, int[] rightLen) {
        leftLen[0] = pose(left, -BASELINE / 2);
        rightLen[0] = pose(right, BASELINE / 2);
        return 1;
    }

    private static int pose(double[] pose, double x) {
        double[] values = {x, 0, 0, 0, 0, 0, 1};
        System.arraycopy(values, 0, pose, 0, values.length);
        return values.length;
    }

    private void moveTo(PXRCaptureState state) {
        mState = state;
        report(callback -> callback.captureOnStateChanged(state.ordinal()));
    }

    private int fail() {
        report(callback -> callback.captureOnError(ERROR_WRONG_STATE));
        return -1;
    }

    /** Reports later, on the main looper, to the callback set by then. */
    private void report(Consumer<PXRCaptureCallBack> report) {
        mHandler.post(() -> {
            if (mCallback != null) {
                report.accept(mCallback);
            }
        });
    }
}
