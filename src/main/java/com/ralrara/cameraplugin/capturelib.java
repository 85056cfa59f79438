/*
 * Bridges a native rendering plugin to the PXRCapture camera library through static methods that
 * share one camera instance and its state fields. openCameraAsync creates or reuses the camera,
 * opens it, and registers a callback. When the camera reports CAMERA_OPENED, the callback applies
 * the stored configuration and notifies native code once. startPreview streams to a caller
 * surface, while startPerformance streams into an ImageReader whose frames are pushed to native
 * code as ByteBuffers. closeCamera and releaseCamera tear the session down, and the two
 * calibration getters fill caller-supplied arrays.
 */
package com.ralrara.cameraplugin;

import android.annotation.SuppressLint;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.ralrara.capturelib.PXRCapture;
import com.ralrara.capturelib.PXRCaptureCallBack;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class capturelib {
    public static final String TAG = "CaptureLib";
    /**
     * Created lazily by openCameraAsync and reused afterwards; the preview, close and calibration
     * methods check it for null before use.
     */
    static PXRCapture mPXRCamera;
    /**
     * Last state reported by captureOnStateChanged, compared against PXRCaptureState ordinals.
     */
    static int mCaptureState;

    public static final int RECORD_MODE = 0;
    public static final int PREVIEW_MODE = 1;
    public static final int PERFORMANCE_MODE = 2;

    static int mMode = PREVIEW_MODE;

    static ImageReader mImageReader;
    /**
     * Set by each openCameraAsync call and cleared after the first CAMERA_OPENED state, so
     * openCameraAsyncCallback fires once per open request.
     */
    static boolean mIsOpenCameraCallback = false;
    /**
     * True means configure(null) is sent to the library; false means configureParams is sent
     * instead.
     */
    static boolean isDefaultConfigure = true;
    /**
     * True only when the last startPreview or startPerformance got 1 back; used to stop a running
     * stream before another one starts.
     */
    static boolean isStart = false;

    static {
        // Runs in the static initializer so the native methods below are bound before any of them
        // is called.
        System.loadLibrary("CameraRenderingPlugin");
    }

    /**
     * Receives each ImageReader frame's pixel buffer and timestamp from the startPerformance
     * listener.
     */
    public static native void passByteBuffer(ByteBuffer buffer, long timestamp);

    /**
     * Invoked with 1 from the state callback once the camera has opened and been configured.
     */
    public static native void openCameraAsyncCallback(int err);


    /**
     * Filled by the configure overloads, each of which clears it first, so only the latest call's
     * keys survive.
     */
    static Map<String, String> configureParams = new HashMap<>();

    static int _videoFps = 1;

    static boolean Closing = false;

    /**
     * Passes a copy of mapData to the library's open call and returns its result, then installs
     * the callback that drives configuration; a null mapData throws on entrySet.
     */
    public static int openCameraAsync(Map<String, String> mapData) {
        Closing = false;
        int ret = -1;

        mIsOpenCameraCallback = true;
        if (mPXRCamera == null) {
            mPXRCamera = new PXRCapture();
        }

        Log.i(TAG, " openCameraAsync ");

        Map<String, String> cameraParams = new HashMap<>();
        for (Map.Entry<String, String> entry : mapData.entrySet()) {
            Log.i(TAG, "Key: " + entry.getKey() + ", Value: " + entry.getValue());
            cameraParams.put(entry.getKey(), entry.getValue());
        }
        ret = mPXRCamera.openCameraAsync(cameraParams);

        mPXRCamera.setCallback(new PXRCaptureCallBack() {
            @Override
            public void captureOnTakePictureTimeOut() {
                Log.i(TAG, "captureOnTakePictureTimeOut  ");
            }

            @Override
            public void captureOnTakePictureComplete(final float disparityScale, final float disparityShift, final float hFov, final float vFov, final float cameraIpd) {
                Log.i(TAG, "captureOnTakePictureComplete   disparityScale=" + disparityScale
                        + "   disparityShift=" + disparityShift
                        + "   hFov=" + hFov
                        + "   vFov=" + vFov
                        + "   cameraIpd=" + cameraIpd);
            }

            @Override
            public void captureOnStateChanged(final int state) {
                Log.i(TAG, "captureOnStateChanged state: " + state);
                mCaptureState = state;
                // Configuration is applied as soon as the camera opens, using whatever the
                // configure overloads last stored.
                if (mCaptureState == PXRCapture.PXRCaptureState.CAPTURE_STATE_CAMERA_OPENED.ordinal()) {
                    if (isDefaultConfigure) {
                        Log.i(TAG, "set configure  ");
                        mPXRCamera.configure(null);
                    } else {
                        mPXRCamera.configure(configureParams);
                    }
                    // Later CAMERA_OPENED reports do not notify native code again until
                    // openCameraAsync resets the flag.
                    if (mIsOpenCameraCallback) {
                        Log.i(TAG, "OpenCamera callback ");
                        openCameraAsyncCallback(1);
                        mIsOpenCameraCallback = false;
                    }
                }

            }

            @Override
            public void captureOnError(final int error) {
                Log.e(TAG, "captureOnError error: " + error);
            }

            @Override
            public void captureOnEnviromentInfoChanged(final int lut, final int distance) {

            }
        });
        return ret;
    }

    /**
     * Only switches back to library defaults; configureParams is kept but ignored until another
     * overload clears the flag.
     */
    public static int configure() {
        isDefaultConfigure = true;
        return 0;
    }

    /**
     * For example, configure(true, 30) stores enable-mvhevc="1" and video-fps="30". Like the other
     * overloads, it only records values, which take effect when the camera opens or a preview
     * starts in CONFIGURED state.
     */
    public static int configure(boolean enableMvHevc, int videoFps) {
        Log.i(TAG, "setCconfigure  enableMvHevc=" + enableMvHevc + "  videoFps=" + videoFps);
        isDefaultConfigure = false;
        configureParams.clear();
        configureParams.put("enable-mvhevc", enableMvHevc ? "1" : "0");
        configureParams.put("video-fps", String.valueOf(videoFps));

        return 0;
    }

    /**
     * Replaces the stored parameters with a copy of mapData.
     */
    public static int configure(Map<String, String> mapData) {
        isDefaultConfigure = false;
        configureParams.clear();
        for (Map.Entry<String, String> entry : mapData.entrySet()) {
            Log.i(TAG, "Key: " + entry.getKey() + ", Value: " + entry.getValue());
            configureParams.put(entry.getKey(), entry.getValue());
        }
        return 0;
    }

    /**
     * Returns -1 when there is no camera or surface, otherwise the library's result.
     */
    public static int startPreview(Surface surface, int renderMode, int width, int height) {
        Log.i(TAG, "startPreview start renderMode" + renderMode);

        if (mPXRCamera == null) {
            Log.i(TAG, "mPXRCamera=null");
            return -1;
        }

        if (surface == null) {
            Log.i(TAG, "surface=null");
            return -1;
        }

        mMode = PREVIEW_MODE;

        // Reapplies the configuration when the camera is already configured, so configure calls
        // made since opening reach the library before streaming.
        if (mCaptureState == PXRCapture.PXRCaptureState.CAPTURE_STATE_CONFIGURED.ordinal()) {
            if (isDefaultConfigure) {
                Log.i(TAG, "set configure  ");
                mPXRCamera.configure(null);
            } else {
                mPXRCamera.configure(configureParams);
            }
        }

        // Stops the current stream so the new one can start on the given surface.
        if (isStart) {
            mPXRCamera.stopPreview();
        }

        // Maps renderMode 0 to LEFT, 1 to RIGHT, 2 to 3D and 3 to Interlace; any other value, such
        // as 7, keeps the LEFT default.
        PXRCapture.PXRCaptureRenderMode mode = PXRCapture.PXRCaptureRenderMode.PXRCapture_RenderMode_LEFT;
        switch (renderMode) {
            case 0:
                mode = PXRCapture.PXRCaptureRenderMode.PXRCapture_RenderMode_LEFT;
                break;
            case 1:
                mode = PXRCapture.PXRCaptureRenderMode.PXRCapture_RenderMode_RIGHT;
                break;
            case 2:
                mode = PXRCapture.PXRCaptureRenderMode.PXRCapture_RenderMode_3D;
                break;
            case 3:
                mode = PXRCapture.PXRCaptureRenderMode.PXRCapture_RenderMode_Interlace;
                break;
        }
        Log.i(TAG, "startPreview start mode=" + mode.ordinal() + "  width=" + width + "  height=" + height);

        // The library gets the enum ordinal, not the raw renderMode, so out-of-range input arrives
        // as LEFT's ordinal.
        int ret = mPXRCamera.startPreview(surface, mode.ordinal(), width, height);
        Log.i(TAG, "startPreview ret=" + ret);
        isStart = ret == 1;

        return ret;
    }

    @SuppressLint("WrongConstant")
    public static int startPerformance(int renderMode, int width, int height) {
        Log.i(TAG, "startPerformance start");

        if (mPXRCamera == null) {
            Log.i(TAG, "mPXRCamera=null");
            return -1;
        }

        // Stops a running stream, then closes the previous reader so repeated calls do not leak its
        // surface and buffers.
        if (mImageReader != null) {
            if (isStart) {
                mPXRCamera.stopPreview();
                isStart = false;
            }
            mImageReader.close();
        }
        // Holds at most two RGBA_8888 images of width by height; each is closed right after being
        // forwarded, which frees its slot.
        mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);

        // Hand the first plane of each frame to the native renderer
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {

                // acquireNextImage can return null, in which case nothing is forwarded.
                Image image = reader.acquireNextImage();
                long timestamp = 0;
                if (image != null) {
                    timestamp = image.getTimestamp();

                    Image.Plane[] planes = image.getPlanes();
                    // RGBA_8888 has a single plane, so planes[0] holds the whole frame.
                    ByteBuffer buffer = planes[0].getBuffer();

                    // The buffer belongs to the image, which is closed right after this call
                    // returns, so native code has to use or copy it within passByteBuffer.
                    passByteBuffer(buffer, timestamp);
                    image.close();
                }
            }
        }, new Handler());

        mMode = PREVIEW_MODE;

        if (mCaptureState == PXRCapture.PXRCaptureState.CAPTURE_STATE_CONFIGURED.ordinal()) {
            if (isDefaultConfigure) {
                Log.i(TAG, "set configure  ");
                mPXRCamera.configure(null);
            } else {
                mPXRCamera.configure(configureParams);
            }
        }

        // When an older reader existed, isStart is already false here; this branch stops a
        // caller-surface preview started by startPreview.
        if (isStart) {
            mPXRCamera.stopPreview();
        }

        PXRCapture.PXRCaptureRenderMode mode = PXRCapture.PXRCaptureRenderMode.PXRCapture_RenderMode_LEFT;
        switch (renderMode) {
            case 0:
                mode = PXRCapture.PXRCaptureRenderMode.PXRCapture_RenderMode_LEFT;
                break;
            case 1:
                mode = PXRCapture.PXRCaptureRenderMode.PXRCapture_RenderMode_RIGHT;
                break;
            case 2:
                mode = PXRCapture.PXRCaptureRenderMode.PXRCapture_RenderMode_3D;
                break;
            case 3:
                mode = PXRCapture.PXRCaptureRenderMode.PXRCapture_RenderMode_Interlace;
                break;
        }
        Log.i(TAG, "startPerformance mode=" + mode);

        int ret = mPXRCamera.startPreview(mImageReader.getSurface(), mode.ordinal(), width, height);
        Log.i(TAG, "startPerformance ret=" + ret);
        isStart = ret == 1;

        return ret;
    }

    /**
     * Stops, resets and then closes the camera, and always returns 0.
     */
    public static int closeCamera() {
        Log.i(TAG, "closeCamera start");
        if (mPXRCamera == null) {
            Log.i(TAG, "mPXRCamera=null");
            return 0;
        }
        Closing = true;
        mPXRCamera.stopPreview();
        mPXRCamera.reset();
        mPXRCamera.closeCamera();
        isStart = false;
        return 0;
    }

    /**
     * Nulls the reader so the next startPerformance creates a new one instead of closing this one
     * again.
     */
    public static int releaseCamera() {
        Log.i(TAG, "releaseCamera start");
        if (mPXRCamera != null) {
            mPXRCamera.release();
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        return 0;
    }

    /**
     * The library fills both arrays and writes their lengths into element 0 of the length arrays.
     * Returns 0 without a camera, otherwise the library's result, logging the values when it is 1.
     */
    public static int getCameraExtrinsics(double[] leftCameraExtrinsics, int[] leftCameraExtrinsicsLen, double[] rightCameraExtrinsics, int[] rightCameraExtrinsicsLen) {
        Log.i(TAG, "getCameraExtrinsics   ");
        if (mPXRCamera == null) {
            Log.i(TAG, "mPXRCamera = NULL ");
            return 0;
        }

        int ret = mPXRCamera.getCameraExtrinsics(leftCameraExtrinsics, leftCameraExtrinsicsLen, rightCameraExtrinsics, rightCameraExtrinsicsLen);
        if (ret == 1) {
            Log.i(TAG, "leftCameraExtrinsics len: " + leftCameraExtrinsicsLen[0] + " vvalue: " + Arrays.toString(leftCameraExtrinsics));
            Log.i(TAG, "rightCameraExtrinsics len: " + rightCameraExtrinsicsLen[0] + " vvalue: " + Arrays.toString(rightCameraExtrinsics));
        }
        return ret;
    }

    /**
     * Fills intrinsics from the given size and fields of view and writes its length into len[0];
     * return values follow getCameraExtrinsics.
     */
    public static int getCameraIntrinsics(int width, int height, double h_fov, double v_fov, double[] intrinsics, int[] len) {
        Log.i(TAG, "getCameraIntrinsics   ");
        if (mPXRCamera == null) {
            Log.i(TAG, "mPXRCamera = NULL ");
            return 0;
        }

        int ret = mPXRCamera.getCameraIntrinsics(width, height, h_fov, v_fov, intrinsics, len);
        if (ret == 1) {
            Log.i(TAG, "cameraIntrinsics len: " + len[0] + " vvalue: " + Arrays.toString(intrinsics));
        }
        return ret;
    }

}
