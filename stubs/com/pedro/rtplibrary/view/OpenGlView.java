/*
 * Stand-in for the camera, encoder and streamer library (served by no registry here): a device, so
 * only what this app calls, with a fixed camera and plain TCP connections in place of the encoders.
 */
package com.pedro.rtplibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class OpenGlView extends SurfaceView {

    public OpenGlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
