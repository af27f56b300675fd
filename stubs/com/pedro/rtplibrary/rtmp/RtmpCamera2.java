/*
 * Stand-in for the camera, encoder and streamer library (served by no registry here): a device, so
 * only what this app calls, with a fixed camera and plain TCP connections in place of the encoders.
 */
package com.pedro.rtplibrary.rtmp;

import android.content.Context;
import com.pedro.rtplibrary.base.Camera2Base;
import com.pedro.rtplibrary.view.OpenGlView;
import net.ossrs.rtmp.ConnectCheckerRtmp;

public class RtmpCamera2 extends Camera2Base {

    private final ConnectCheckerRtmp connectChecker;

    public RtmpCamera2(OpenGlView openGlView, ConnectCheckerRtmp connectChecker) {
        super(openGlView);
        this.connectChecker = connectChecker;
    }

    public RtmpCamera2(Context context, boolean useOpengl, ConnectCheckerRtmp connectChecker) {
        super(context, useOpengl);
        this.connectChecker = connectChecker;
    }

    @Override
    protected int defaultPort() {
        return 1935;
    }

    @Override
    protected void onConnectionSuccess() {
        connectChecker.onConnectionSuccessRtmp();
    }

    @Override
    protected void onConnectionFailed(String reason) {
        connectChecker.onConnectionFailedRtmp(reason);
    }

    @Override
    protected void onNewBitrate(long bitrate) {
        connectChecker.onNewBitrateRtmp(bitrate);
    }

    @Override
    protected void onDisconnect() {
        connectChecker.onDisconnectRtmp();
    }
}
