/*
 * Stand-in for the camera, encoder and streamer library (served by no registry here): a device, so
 * only what this app calls, with a fixed camera and plain TCP connections in place of the encoders.
 */
package com.pedro.encoder.input.video;

public class CameraOpenException extends RuntimeException {

    public CameraOpenException(String message) {
        super(message);
    }
}
