// Stand-in for CameraX (androidx.camera, not served by the registries this build reaches): facts about one image.
package androidx.camera.core;

public interface ImageInfo {
    /** The clockwise turn that shows the image upright at its use case's target rotation. */
    int getRotationDegrees();
}
