// Stand-in for CameraX (androidx.camera, not served by the registries this build reaches): where to focus (FLAG_AF) and meter
// exposure (FLAG_AE).
package androidx.camera.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class FocusMeteringAction {

    public static final int FLAG_AF = 1;
    public static final int FLAG_AE = 2;

    /** The points with FLAG_AF or FLAG_AE. */
    final List<MeteringPoint> points;

    private FocusMeteringAction(Builder builder) {
        points = Collections.unmodifiableList(new ArrayList<>(builder.points));
    }

    public static class Builder {
        private final List<MeteringPoint> points = new ArrayList<>();

        public Builder(MeteringPoint point, int flags) {
            addPoint(point, flags);
        }

        public Builder addPoint(MeteringPoint point, int flags) {
            if ((flags & (FLAG_AF | FLAG_AE)) != 0) {
                points.add(point);
            }
            return this;
        }

        /** Focus settles at once on the stand-in camera, so there is nothing left to cancel later. */
        public Builder setAutoCancelDuration(long duration, TimeUnit unit) {
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(this);
        }
    }
}
