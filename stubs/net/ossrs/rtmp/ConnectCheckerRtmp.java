/*
 * Stand-in for the camera, encoder and streamer library (served by no registry here): a device, so
 * only what this app calls, with a fixed camera and plain TCP connections in place of the encoders.
 */
package net.ossrs.rtmp;

public interface ConnectCheckerRtmp {

    void onConnectionSuccessRtmp();

    void onConnectionFailedRtmp(String reason);

    void onNewBitrateRtmp(long bitrate);

    void onDisconnectRtmp();

    void onAuthErrorRtmp();

    void onAuthSuccessRtmp();
}
