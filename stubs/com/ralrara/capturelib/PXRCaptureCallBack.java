/*
 * Stand-in for the headset's camera capture library, not the real one: how the camera reports
 * back to its user. On the headset the real library takes its place.
 */
package com.ralrara.capturelib;

public interface PXRCaptureCallBack {
    void captureOnTakePictureTimeOut();

    void captureOnTakePictureComplete(float disparityScale, float disparityShift, float hFov, float vFov, float cameraIpd);

    void captureOnStateChanged(int state);

    void captureOnError(int error);

    void captureOnEnviromentInfoChanged(int lut, int distance);
}
