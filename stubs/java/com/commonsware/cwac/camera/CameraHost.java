// Stand-in for CWAC camera's CameraHost (com.commonsware.cwac:camera, no registry serves it): what a CameraView asks
// its host for (which camera, sizes, parameters) and tells it (the picture taken, focus results).
package com.commonsware.cwac.camera;

import android.hardware.Camera;

public interface CameraHost {

    /** How the camera is used; the view asks for a recording hint only when video may be recorded. */
    enum RecordingHint { STILL_ONLY }

    /** The id of the camera to open, or -1 when the device has none that fits. */
    int getCameraId();

    Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters);

    /** The preview size for a view of width x height whose preview is turned by displayOrientation degrees. */
    Camera.Size getPreviewSize(int displayOrientation, int width, int height, Camera.Parameters parameters);

    Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters);

    DeviceProfile getDeviceProfile();

    RecordingHint getRecordingHint();

    /** True to fill the view with the preview (cropping it), false to show all of it inside the view. */
    boolean useFullBleedPreview();

    Camera.ShutterCallback getShutterCallback();

    /** The JPEG of a picture taken; imageOrientation is the turn in degrees that shows it upright. */
    void saveImage(PictureTransaction xact, byte[] image, int imageOrientation);

    void onAutoFocus(boolean success, Camera camera);
}
