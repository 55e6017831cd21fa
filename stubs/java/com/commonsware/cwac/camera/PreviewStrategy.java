// Stand-in for CWAC camera's PreviewStrategy (com.commonsware.cwac:camera, no registry serves it): the view that
// shows a CameraView's preview.
package com.commonsware.cwac.camera;

import android.view.View;

public interface PreviewStrategy {
    View getWidget();
}
