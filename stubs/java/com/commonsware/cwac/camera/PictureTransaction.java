// Stand-in for CWAC camera's PictureTransaction (com.commonsware.cwac:camera, no registry serves it): the options
// of one CameraView.takePicture call.
package com.commonsware.cwac.camera;

public class PictureTransaction {

    final CameraHost host;
    boolean needByteArray = true;
    boolean singleShot;
    String flashMode;

    public PictureTransaction(CameraHost host) {
        this.host = host;
    }

    /** No bitmap is made here, whatever is asked: hosts get the JPEG bytes. */
    public PictureTransaction needBitmap(boolean needBitmap) {
        return this;
    }

    /** Whether the host's saveImage gets the JPEG. */
    public PictureTransaction needByteArray(boolean needByteArray) {
        this.needByteArray = needByteArray;
        return this;
    }

    /** In single-shot mode the preview stays stopped after the picture until it is started again. */
    public PictureTransaction useSingleShotMode(boolean singleShot) {
        this.singleShot = singleShot;
        return this;
    }

    /** The flash mode for this picture, or null to keep the camera's. */
    public PictureTransaction flashMode(String flashMode) {
        this.flashMode = flashMode;
        return this;
    }
}
