/*
 * Stand-in for the camera, encoder and streamer library (served by no registry here): a device, so
 * only what this app calls, with a fixed camera and plain TCP connections in place of the encoders.
 */
package com.pedro.rtplibrary.rtsp;

import android.content.Context;
import com.pedro.rtplibrary.base.Camera2Base;
import com.pedro.rtplibrary.view.OpenGlView;
import com.pedro.rtsp.utils.ConnectCheckerRtsp;

public class RtspCamera2 extends Camera2Base {

    private final ConnectCheckerRtsp connectChecker;

    public RtspCamera2(OpenGlView openGlView, ConnectCheckerRtsp connectChecker) {
        super(openGlView);
        this.connectChecker = connectChecker;
    }

    public RtspCamera2(Context context, boolean useOpengl, ConnectCheckerRtsp connectChecker) {
        super(context, useOpengl);
        this.connectChecker = connectChecker;
    }

    @Override
    protected int defaultPort() {
        return 554;
    }

    @Override
    protected void onConnectionSuccess() {
        connectChecker.onConnectionSuccessRtsp();
    }

    @Override
    protected void onConnectionFailed(String reason) {
        connectChecker.onConnectionFailedRtsp(reason);
    }

    @Override
    protected void onNewBitrate(long bitrate) {
        connectChecker.onNewBitrateRtsp(bitrate);
    }

    @Override
    protected void onDisconnect() {
        connectChecker.onDisconnectRtsp();
    }
}
