// Stand-in for CameraX (androidx.camera, not served by the registries this build reaches): the outcome of a focus and metering run.
package androidx.camera.core;

public final class FocusMeteringResult {

    private final boolean focusSuccessful;

    FocusMeteringResult(boolean focusSuccessful) {
        this.focusSuccessful = focusSuccessful;
    }

    public boolean isFocusSuccessful() {
        return focusSuccessful;
    }
}
