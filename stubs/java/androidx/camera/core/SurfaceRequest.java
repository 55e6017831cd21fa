// Stand-in for CameraX (androidx.camera, not served by the registries this build reaches): a Preview's request for a surface to
// show the camera's stream on, from the time the camera streams to the time it stops (then the request is cancelled).
package androidx.camera.core;

import android.util.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class SurfaceRequest {

    private final Size resolution;
    private final List<Runnable> cancellationListeners = new ArrayList<>();
    private boolean cancelled;

    SurfaceRequest(Size resolution) {
        this.resolution = resolution;
    }

    public Size getResolution() {
        return resolution;
    }

    /** Runs listener on executor once the stream stops (at once if it has stopped already). */
    public void addRequestCancellationListener(Executor executor, Runnable listener) {
        Runnable onExecutor = () -> executor.execute(listener);
        if (cancelled) {
            onExecutor.run();
        } else {
            cancellationListeners.add(onExecutor);
        }
    }

    void cancel() {
        if (!cancelled) {
            cancelled = true;
            for (Runnable listener : cancellationListeners) {
                listener.run();
            }
            cancellationListeners.clear();
        }
    }
}
