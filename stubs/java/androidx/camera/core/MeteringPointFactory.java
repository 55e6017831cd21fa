// Stand-in for CameraX (androidx.camera, not served by the registries this build reaches): makes MeteringPoints from the
// coordinates of a view or another space; subclasses say how a point maps to the camera's output.
package androidx.camera.core;

import android.graphics.PointF;

public abstract class MeteringPointFactory {

    /** Maps (x, y) to fractions (0..1) of the camera output's width and height. */
    protected abstract PointF convertPoint(float x, float y);

    public final MeteringPoint createPoint(float x, float y) {
        PointF point = convertPoint(x, y);
        return new MeteringPoint(point.x, point.y);
    }
}
