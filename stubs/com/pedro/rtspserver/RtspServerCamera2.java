/*
 * Stand-in for the camera, encoder and streamer library (served by no registry here): a device, so
 * only what this app calls, with a fixed camera and plain TCP connections in place of the encoders.
 */
package com.pedro.rtspserver;

import android.content.Context;
import com.pedro.rtplibrary.rtsp.RtspCamera2;
import com.pedro.rtplibrary.view.OpenGlView;
import com.pedro.rtsp.utils.ConnectCheckerRtsp;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;

/**
 * Serves the stream itself: listens on its port and reports success when a viewer connects.
 */
public class RtspServerCamera2 extends RtspCamera2 {

    private final int port;

    public RtspServerCamera2(OpenGlView openGlView, ConnectCheckerRtsp connectChecker, int port) {
        super(openGlView, connectChecker);
        this.port = port;
    }

    public RtspServerCamera2(Context context, boolean useOpengl, ConnectCheckerRtsp connectChecker, int port) {
        super(context, useOpengl, connectChecker);
        this.port = port;
    }

    @Override
    protected void connect(URI uri) throws IOException {
        ServerSocket server = open(new ServerSocket(port));
        open(server.accept());
    }
}
