// Stand-in for CWAC camera's SimpleCameraHost (com.commonsware.cwac:camera, no registry serves it): the usual answers
// of a CameraHost, for subclasses to change (io.gallero.sdk.camera.ScanCameraView does).
package com.commonsware.cwac.camera;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaActionSound;

public class SimpleCameraHost implements CameraHost {

    private final Context context;

    public SimpleCameraHost(Context context) {
        this.context = context.getApplicationContext();
    }

    protected boolean useFrontFacingCamera() {
        return false;
    }

    /** The first camera facing the wanted way. */
    @Override
    public int getCameraId() {
        int facing = useFrontFacingCamera() ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }

    /** The largest picture size. */
    @Override
    public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters) {
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            if (best == null || size.width * size.height > best.width * best.height) {
                best = size;
            }
        }
        return best;
    }

    /** The largest preview size that fits in the view, else the smallest. */
    @Override
    public Camera.Size getPreviewSize(int displayOrientation, int width, int height, Camera.Parameters parameters) {
        boolean turned = displayOrientation % 180 != 0;
        int maxWidth = turned ? height : width;
        int maxHeight = turned ? width : height;
        Camera.Size fitting = null;
        Camera.Size smallest = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            int area = size.width * size.height;
            if (size.width <= maxWidth && size.height <= maxHeight
                    && (fitting == null || area > fitting.width * fitting.height)) {
                fitting = size;
            }
            if (smallest == null || area < smallest.width * smallest.height) {
                smallest = size;
            }
        }
        return fitting != null ? fitting : smallest;
    }

    /** Continuous focus for pictures where the camera has it. */
    @Override
    public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
        if (parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        return parameters;
    }

    @Override
    public DeviceProfile getDeviceProfile() {
        return DeviceProfile.getInstance(context);
    }

    @Override
    public RecordingHint getRecordingHint() {
        return RecordingHint.STILL_ONLY;
    }

    @Override
    public boolean useFullBleedPreview() {
        return false;
    }

    @Override
    public Camera.ShutterCallback getShutterCallback() {
        return null;
    }

    /** Hosts that keep pictures override this; the plain host keeps none. */
    @Override
    public void saveImage(PictureTransaction xact, byte[] image, int imageOrientation) {
    }

    /** Sounds the focus-complete tone when the focus succeeded. */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (success) {
            new MediaActionSound().play(MediaActionSound.FOCUS_COMPLETE);
        }
    }
}
