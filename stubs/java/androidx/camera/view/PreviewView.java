// Stand-in for CameraX's PreviewView (androidx.camera, not served by the registries this build reaches): the view a
// Preview streams to. For each surface request it adds the surface view of its implementation mode (a TextureView
// in COMPATIBLE mode, else a SurfaceView) and reports STREAMING until the request ends, then IDLE. The stand-in
// camera's stream has no pixels, so nothing is drawn and the scale type is only kept.
package androidx.camera.view;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class PreviewView extends FrameLayout {

    public enum ImplementationMode { PERFORMANCE, COMPATIBLE }

    public enum ScaleType { FILL_CENTER, FIT_CENTER }

    public enum StreamState { IDLE, STREAMING }

    private ImplementationMode implementationMode = ImplementationMode.PERFORMANCE;
    private ScaleType scaleType = ScaleType.FILL_CENTER;
    private final MutableLiveData<StreamState> streamState = new MutableLiveData<>(StreamState.IDLE);
    private final Preview.SurfaceProvider surfaceProvider = this::onSurfaceRequested;

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImplementationMode getImplementationMode() {
        return implementationMode;
    }

    public void setImplementationMode(ImplementationMode implementationMode) {
        this.implementationMode = implementationMode;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public LiveData<StreamState> getPreviewStreamState() {
        return streamState;
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    private void onSurfaceRequested(SurfaceRequest request) {
        View surface = implementationMode == ImplementationMode.COMPATIBLE
                ? new TextureView(getContext()) : new SurfaceView(getContext());
        removeAllViews();
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setStreamState(StreamState.STREAMING);
        request.addRequestCancellationListener(ContextCompat.getMainExecutor(getContext()), () -> {
            removeView(surface);
            setStreamState(StreamState.IDLE);
        });
    }

    private void setStreamState(StreamState state) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            streamState.setValue(state);
        } else {
            streamState.postValue(state);
        }
    }
}
