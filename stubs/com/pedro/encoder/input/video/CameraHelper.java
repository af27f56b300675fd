/*
 * Stand-in for the camera, encoder and streamer library (served by no registry here): a device, so
 * only what this app calls, with a fixed camera and plain TCP connections in place of the encoders.
 */
package com.pedro.encoder.input.video;

import android.content.Context;
import android.view.WindowManager;

public class CameraHelper {

    public enum Facing {
        BACK, FRONT
    }

    /**
     * The camera sensor lies in landscape: 90 degrees in the display's natural (portrait) rotation,
     * turning back by each quarter turn of the display.
     */
    public static int getCameraOrientation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int displayDegrees = windowManager.getDefaultDisplay().getRotation() * 90;
        return (450 - displayDegrees) % 360;
    }
}
