/*
 * Stand-in for the camera, encoder and streamer library (served by no registry here): a device, so
 * only what this app calls, with a fixed camera and plain TCP connections in place of the encoders.
 */
package com.pedro.rtplibrary.base;

import android.content.Context;
import android.util.Size;
import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.encoder.input.video.CameraOpenException;
import com.pedro.rtplibrary.view.OpenGlView;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's camera: its sizes per facing, preview and zoom state. A started stream opens its
 * connection on a background thread and reports through the subclass's checker.
 */
public abstract class Camera2Base {

    private static final List<Size> BACK_SIZES = Arrays.asList(new Size(3840, 2160),
            new Size(1920, 1080), new Size(1280, 720), new Size(640, 480), new Size(176, 144));
    private static final List<Size> FRONT_SIZES = Arrays.asList(new Size(1280, 720),
            new Size(640, 480), new Size(320, 240));
    private static final float MAX_ZOOM = 8f;
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private Context context;
    private OpenGlView openGlView;
    private CameraHelper.Facing facing = CameraHelper.Facing.BACK;
    private boolean onPreview;
    private float zoom = 1f;
    private int bitrate;
    private volatile boolean streaming;
    private final List<Closeable> connections = new CopyOnWriteArrayList<>();

    public Camera2Base(OpenGlView openGlView) {
        replaceView(openGlView);
    }

    public Camera2Base(Context context, boolean useOpengl) {
        replaceView(context);
    }

    public void replaceView(OpenGlView openGlView) {
        this.openGlView = openGlView;
        this.context = openGlView.getContext();
    }

    public void replaceView(Context context) {
        this.openGlView = null;
        this.context = context;
    }

    public List<Size> getResolutionsBack() {
        return BACK_SIZES;
    }

    public List<Size> getResolutionsFront() {
        return FRONT_SIZES;
    }

    public void startPreview(CameraHelper.Facing facing) {
        this.facing = facing;
        onPreview = true;
    }

    public void startPreview() {
        startPreview(facing);
    }

    public void stopPreview() {
        onPreview = false;
    }

    public boolean isOnPreview() {
        return onPreview;
    }

    public void switchCamera() throws CameraOpenException {
        facing = isFrontCamera() ? CameraHelper.Facing.BACK : CameraHelper.Facing.FRONT;
    }

    public boolean isFrontCamera() {
        return facing == CameraHelper.Facing.FRONT;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float level) {
        zoom = Math.max(1f, Math.min(MAX_ZOOM, level));
    }

    /**
     * True when the camera of the current facing has the size.
     */
    public boolean prepareVideo(int width, int height, int fps, int bitrate, int rotation) {
        this.bitrate = bitrate;
        return (isFrontCamera() ? FRONT_SIZES : BACK_SIZES).contains(new Size(width, height));
    }

    public boolean prepareAudio() {
        return true;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void startStream(String url) {
        streaming = true;
        new Thread(() -> {
            try {
                connect(URI.create(url));
                onConnectionSuccess();
                onNewBitrate(bitrate);
            } catch (IOException | IllegalArgumentException e) {
                if (streaming) {
                    stopConnections();
                    onConnectionFailed(e.toString());
                }
            }
        }, "stream").start();
    }

    public void stopStream() {
        if (streaming) {
            stopConnections();
            onDisconnect();
        }
    }

    private void stopConnections() {
        streaming = false;
        for (Closeable connection : connections) {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
        connections.clear();
    }

    /**
     * Keeps a connection for stopStream to close; one opened after the stop is closed at once.
     */
    protected <T extends Closeable> T open(T connection) throws IOException {
        connections.add(connection);
        if (!streaming) {
            connection.close();
            throw new IOException("stream stopped");
        }
        return connection;
    }

    /**
     * A client streamer connects to the URL's host and port.
     */
    protected void connect(URI uri) throws IOException {
        Socket socket = open(new Socket());
        int port = uri.getPort() == -1 ? defaultPort() : uri.getPort();
        socket.connect(new InetSocketAddress(uri.getHost(), port), CONNECT_TIMEOUT_MS);
    }

    protected abstract int defaultPort();

    protected abstract void onConnectionSuccess();

    protected abstract void onConnectionFailed(String reason);

    protected abstract void onNewBitrate(long bitrate);

    protected abstract void onDisconnect();
}
