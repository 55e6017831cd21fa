// Stand-in for CWAC camera's CameraView (com.commonsware.cwac:camera, no registry serves it): a view that opens the
// host's camera through android.hardware.Camera in onResume, lays out a TextureView preview at the preview's aspect,
// and closes the camera in onPause. The camera is a device, and this stand-in plays the device's part where the
// platform's camera gives nothing (as under Robolectric): while the preview runs it fills one added callback buffer
// with an NV21 frame of a test image (a light page on a dark table) every 33 ms, focus succeeds at once, and a
// picture with no data from the camera is a JPEG of the test image at the picture size.
package com.commonsware.cwac.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayDeque;

public class CameraView extends ViewGroup implements Camera.AutoFocusCallback {

    private static final long FRAME_INTERVAL_MS = 33;

    protected PreviewStrategy previewStrategy;

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final Runnable nextFrame = this::deliverFrame;
    private final Runnable focusDone = () -> onAutoFocus(true, this.camera);
    private final ArrayDeque<byte[]> callbackBuffers = new ArrayDeque<>();
    private CameraHost host;
    private Camera camera;
    private int cameraId = -1;
    private Camera.Size previewSize;
    private int displayOrientation;
    private boolean inPreview;
    private boolean autoFocusing;
    /** The picture orientation held by lockPicture(true), or -1. */
    private int lockedPictureOrientation = -1;
    private volatile Camera.PreviewCallback previewCallback;

    public CameraView(Context context) {
        super(context);
        TextureView preview = new TextureView(context);
        previewStrategy = () -> preview;
        addView(preview);
    }

    public CameraHost getCameraHost() {
        return host;
    }

    public void setCameraHost(CameraHost host) {
        this.host = host;
    }

    /** Opens the host's camera; the preview starts once the view has a size. Does nothing without such a camera. */
    public void onResume() {
        if (camera != null) {
            return;
        }
        cameraId = host.getCameraId();
        if (cameraId < 0) {
            return;
        }
        camera = Camera.open(cameraId);
        onCameraOpen(camera);
        mainThread.post(this::initPreview);
    }

    /** Stops the preview and closes the camera. */
    public void onPause() {
        if (camera == null) {
            return;
        }
        stopPreview();
        cancelAutoFocus();
        camera.release();
        camera = null;
        previewSize = null;
        synchronized (callbackBuffers) {
            callbackBuffers.clear();
        }
    }

    /** Called when the camera has opened, before the preview is set up. */
    public void onCameraOpen(Camera camera) {
    }

    /** Chooses the preview size and parameters for the view's size, then starts the preview. */
    private void initPreview() {
        if (camera == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        displayOrientation = cameraOrientation(true);
        camera.setDisplayOrientation(displayOrientation);
        Camera.Parameters parameters = camera.getParameters();
        previewSize = host.getPreviewSize(displayOrientation, getWidth(), getHeight(), parameters);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setRecordingHint(host.getRecordingHint() != CameraHost.RecordingHint.STILL_ONLY);
        camera.setParameters(host.adjustPreviewParameters(parameters));
        requestLayout();
        startPreview();
    }

    public void startPreview() {
        if (camera == null || inPreview) {
            return;
        }
        camera.startPreview();
        inPreview = true;
        mainThread.postDelayed(nextFrame, FRAME_INTERVAL_MS);
    }

    public void stopPreview() {
        mainThread.removeCallbacks(nextFrame);
        if (camera != null && inPreview) {
            camera.stopPreview();
        }
        inPreview = false;
    }

    /** Stops the preview and sets it up again (sizes and parameters afresh). */
    public void restartPreview() {
        stopPreview();
        initPreview();
    }

    public Camera.Parameters getCameraParameters() {
        return camera == null ? null : camera.getParameters();
    }

    public void setCameraParameters(Camera.Parameters parameters) {
        if (camera != null) {
            camera.setParameters(parameters);
        }
    }

    public void setCameraParametersSync(Camera.Parameters parameters) {
        setCameraParameters(parameters);
    }

    public int getDisplayOrientation() {
        return displayOrientation;
    }

    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    /** The callback gets each frame in one of the added buffers; setting null also drops the buffers. */
    public void setPreviewCallback(Camera.PreviewCallback callback) {
        previewCallback = callback;
        if (callback == null) {
            synchronized (callbackBuffers) {
                callbackBuffers.clear();
            }
        }
    }

    public void setPreviewCallbackSync(Camera.PreviewCallback callback) {
        setPreviewCallback(callback);
    }

    /** Hands a buffer back for a coming frame (any thread). */
    public void addCallbackBuffer(byte[] buffer) {
        synchronized (callbackBuffers) {
            callbackBuffers.add(buffer);
        }
    }

    public void addCallbackBufferSync(byte[] buffer) {
        addCallbackBuffer(buffer);
    }

    private void deliverFrame() {
        if (camera == null || !inPreview) {
            return;
        }
        mainThread.postDelayed(nextFrame, FRAME_INTERVAL_MS);
        Camera.PreviewCallback callback = previewCallback;
        int frameSize = previewSize.width * previewSize.height * 3 / 2;
        byte[] buffer;
        synchronized (callbackBuffers) {
            buffer = callbackBuffers.peek() != null && callbackBuffers.peek().length >= frameSize
                    ? callbackBuffers.poll() : null;
        }
        // Without a free buffer the frame is dropped, as a camera does.
        if (callback != null && buffer != null) {
            TestImage.fillNv21(buffer, previewSize.width, previewSize.height);
            callback.onPreviewFrame(buffer, camera);
        }
    }

    public void setFlashMode(String flashMode) {
        Camera.Parameters parameters = getCameraParameters();
        if (parameters != null) {
            parameters.setFlashMode(flashMode);
            setCameraParameters(parameters);
        }
    }

    public boolean isAutoFocusAvailable() {
        return camera != null && inPreview && !autoFocusing;
    }

    /** Focuses; onAutoFocus follows on the main thread. */
    public void autoFocus() {
        if (camera == null || !inPreview) {
            return;
        }
        autoFocusing = true;
        mainThread.post(focusDone);
    }

    public void cancelAutoFocus() {
        mainThread.removeCallbacks(focusDone);
        autoFocusing = false;
        if (camera != null) {
            camera.cancelAutoFocus();
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        autoFocusing = false;
        host.onAutoFocus(success, camera);
    }

    /** Holds (or frees) the camera's exposure and white balance where it can hold them. */
    public void lockFocus(boolean lock) {
        Camera.Parameters parameters = getCameraParameters();
        if (parameters == null) {
            return;
        }
        if (parameters.isAutoExposureLockSupported()) {
            parameters.setAutoExposureLock(lock);
        }
        if (parameters.isAutoWhiteBalanceLockSupported()) {
            parameters.setAutoWhiteBalanceLock(lock);
        }
        setCameraParameters(parameters);
    }

    /** Frees the held exposure and white balance and stops a running focus. */
    public void unlockFocus() {
        lockFocus(false);
        cancelAutoFocus();
    }

    /** Holds the picture orientation at the current one, so pictures ignore later turns of the display. */
    public void lockPicture(boolean lock) {
        lockedPictureOrientation = lock && camera != null ? cameraOrientation(false) : -1;
    }

    public ZoomTransaction zoomTo(int level) {
        if (camera == null) {
            throw new IllegalStateException("The camera is not open");
        }
        return new ZoomTransaction(camera, level);
    }

    /**
     * Takes a picture: the preview stops, the host's shutter callback runs, and the host's saveImage gets the JPEG on
     * the main thread; then the preview starts again, unless the transaction is single-shot.
     */
    public void takePicture(PictureTransaction xact) {
        if (camera == null || !inPreview) {
            throw new IllegalStateException("The preview must run to take a picture");
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = host.getPictureSize(xact, parameters);
        parameters.setPictureSize(size.width, size.height);
        if (xact.flashMode != null) {
            parameters.setFlashMode(xact.flashMode);
        }
        camera.setParameters(parameters);
        int orientation = lockedPictureOrientation >= 0 ? lockedPictureOrientation : cameraOrientation(false);
        mainThread.removeCallbacks(nextFrame);
        inPreview = false;
        camera.takePicture(host.getShutterCallback(), null, (data, taken) -> {
            byte[] jpeg = data != null && data.length > 0 ? data : TestImage.jpeg(size.width, size.height);
            mainThread.post(() -> {
                if (xact.needByteArray) {
                    xact.host.saveImage(xact, jpeg, orientation);
                }
                if (!xact.singleShot) {
                    startPreview();
                }
            });
        });
    }

    /**
     * The turn of the camera's image against the display: for the preview (mirrored for a front camera) or for a
     * picture (the turn that shows it upright).
     */
    private int cameraOrientation(boolean forPreview) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        WindowManager windows = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int degrees = 90 * windows.getDefaultDisplay().getRotation();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int turn = (info.orientation + degrees) % 360;
            return forPreview ? (360 - turn) % 360 : turn;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /** The preview's size as shown, and where it sits: fitted in the view, or filling it (cropped) for full bleed. */
    private int[] previewBounds(int width, int height) {
        if (previewSize == null) {
            return new int[] {0, 0, width, height};
        }
        boolean turned = displayOrientation % 180 != 0;
        float pw = turned ? previewSize.height : previewSize.width;
        float ph = turned ? previewSize.width : previewSize.height;
        float scale = host.useFullBleedPreview() ? Math.max(width / pw, height / ph) : Math.min(width / pw, height / ph);
        int w = Math.round(pw * scale);
        int h = Math.round(ph * scale);
        return new int[] {(width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2};
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int[] bounds = previewBounds(width, height);
        View preview = previewStrategy.getWidget();
        preview.measure(MeasureSpec.makeMeasureSpec(bounds[2] - bounds[0], MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(bounds[3] - bounds[1], MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int[] bounds = previewBounds(r - l, b - t);
        previewStrategy.getWidget().layout(bounds[0], bounds[1], bounds[2], bounds[3]);
        if (camera != null && previewSize == null) {
            mainThread.post(this::initPreview);
        }
    }
}
