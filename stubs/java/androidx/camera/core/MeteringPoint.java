// Stand-in for CameraX (androidx.camera, not served by the registries this build reaches): a point to focus or meter at, in the
// camera's output as fractions (0..1) of its width and height; made by a MeteringPointFactory.
package androidx.camera.core;

public class MeteringPoint {

    final float x;
    final float y;

    MeteringPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
