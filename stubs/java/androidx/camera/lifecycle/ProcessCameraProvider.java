// Stand-in for CameraX's ProcessCameraProvider (androidx.camera, not served by the registries this build reaches):
// binds use cases to the stand-in camera of the selected lens facing and lets a lifecycle drive it, streaming
// while the lifecycle is started and unbinding when it is destroyed.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.StandInCamera;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.Map;

public final class ProcessCameraProvider {

    /** Keeps a camera in step with the lifecycle it is bound to. */
    private static final class Binding implements LifecycleEventObserver {
        final StandInCamera camera;
        final LifecycleOwner owner;

        Binding(StandInCamera camera, LifecycleOwner owner) {
            this.camera = camera;
            this.owner = owner;
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_START) {
                camera.setActive(true);
            } else if (event == Lifecycle.Event.ON_STOP) {
                camera.setActive(false);
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                release();
            }
        }

        void release() {
            camera.setActive(false);
            camera.unbindAll();
            owner.getLifecycle().removeObserver(this);
        }
    }

    private static ProcessCameraProvider instance;

    private final Map<Integer, StandInCamera> cameras = new HashMap<>();
    private final Map<StandInCamera, Binding> bindings = new HashMap<>();

    private ProcessCameraProvider() {
    }

    /** The provider, ready at once. */
    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (instance == null) {
            instance = new ProcessCameraProvider();
        }
        ResolvableFuture<ProcessCameraProvider> future = ResolvableFuture.create();
        future.set(instance);
        return future;
    }

    /** Binds the use cases to the selected camera, which then follows owner's lifecycle (call on the main thread). */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("The lifecycle is destroyed");
        }
        StandInCamera camera = cameras.get(selector.getLensFacing());
        if (camera == null) {
            camera = new StandInCamera(selector.getLensFacing());
            cameras.put(selector.getLensFacing(), camera);
        }
        Binding binding = bindings.get(camera);
        if (binding != null && binding.owner != owner) {
            binding.release();
            binding = null;
        }
        camera.bind(useCases);
        if (binding == null) {
            binding = new Binding(camera, owner);
            bindings.put(camera, binding);
            // The observer gets the owner's current state at once, so a started owner starts the camera here.
            owner.getLifecycle().addObserver(binding);
        }
        return camera;
    }

    /** Unbinds every use case from every camera; the cameras stop. */
    public void unbindAll() {
        for (Binding binding : bindings.values()) {
            binding.release();
        }
        bindings.clear();
    }
}
