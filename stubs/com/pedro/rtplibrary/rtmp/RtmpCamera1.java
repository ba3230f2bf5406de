// Stand-in for the streaming library's camera streamer. The camera and its encoders are a device
// and only keep their state here (preview, facing, zoom); the RTMP connection is real: it checks
// the URL, connects and does the RTMP handshake, then reports through ConnectCheckerRtmp.
package com.pedro.rtplibrary.rtmp;

import android.hardware.Camera;
import android.view.MotionEvent;

import com.pedro.encoder.input.video.CameraOpenException;
import com.pedro.rtplibrary.view.OpenGlView;

import net.ossrs.rtmp.ConnectCheckerRtmp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocketFactory;

public class RtmpCamera1 {

    private static final int MAX_ZOOM = 1000;
    private static final int TIMEOUT_MS = 5000;
    private static final int HANDSHAKE_SIZE = 1536;
    private static final int RTMP_VERSION = 3;
    // rtmp[s]://host[:port]/app/streamname
    private static final Pattern RTMP_URL = Pattern.compile("^rtmp(s?)://([^/:]+)(?::(\\d{1,5}))?/([^/]+)/(.+)$");

    private final OpenGlView openGlView;
    private final ConnectCheckerRtmp connectChecker;
    private boolean onPreview;
    private boolean frontCamera;
    private int zoom;
    private float lastSpacing;
    private volatile boolean streaming;
    private boolean connected;
    private Socket socket;

    public RtmpCamera1(OpenGlView openGlView, ConnectCheckerRtmp connectChecker) {
        this.openGlView = openGlView;
        this.connectChecker = connectChecker;
    }

    public OpenGlView getGlInterface() {
        return openGlView;
    }

    /**
     * Returns true without preparing anything; the library's prepareAudio sets up the microphone
     * and audio encoder and can return false.
     */
    public boolean prepareAudio() {
        return true;
    }

    public boolean prepareVideo() {
        return true;
    }

    /**
     * Fixed to false here; the library reports whether a recording is running.
     */
    public boolean isRecording() {
        return false;
    }

    public void stopRecord() {
    }

    /**
     * Only sets the flag here; the library opens the camera and starts drawing its frames.
     */
    public void startPreview() {
        onPreview = true;
    }

    public void stopPreview() {
        onPreview = false;
    }

    public boolean isOnPreview() {
        return onPreview;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public int getZoom() {
        return zoom;
    }

    public void switchCamera() throws CameraOpenException {
        if (Camera.getNumberOfCameras() < 2) {
            throw new CameraOpenException("This device has no other camera to switch to");
        }
        frontCamera = !frontCamera;
    }

    public void setZoom(int level) {
        zoom = Math.min(MAX_ZOOM, zoom + level);
    }

    public void setZoomout(int level) {
        zoom = Math.max(0, zoom - level);
    }

    /** Zooms by the change in the spread of two fingers since the last event. */
    public void setZoom(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            lastSpacing = 0;
            return;
        }
        float spacing = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        if (lastSpacing > 0) {
            int change = Math.round(spacing - lastSpacing);
            if (change > 0) {
                setZoom(change);
            } else {
                setZoomout(-change);
            }
        }
        lastSpacing = spacing;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * After the handshake nothing more is sent here; the library goes on to publish the stream
     * with encoded audio and video.
     */
    public void startStream(String url) {
        streaming = true;
        Matcher matcher = RTMP_URL.matcher(url == null ? "" : url);
        if (!matcher.matches()) {
            connectChecker.onConnectionFailedRtmp("Endpoint malformed, should be: rtmp://host:port/app/streamname");
            return;
        }
        final boolean tls = !matcher.group(1).isEmpty();
        final String host = matcher.group(2);
        final int port = matcher.group(3) != null ? Integer.parseInt(matcher.group(3)) : tls ? 443 : 1935;
        final Socket newSocket;
        try {
            newSocket = tls ? SSLSocketFactory.getDefault().createSocket() : new Socket();
        } catch (IOException e) {
            connectChecker.onConnectionFailedRtmp(reason(e));
            return;
        }
        synchronized (this) {
            socket = newSocket;
        }
        new Thread(() -> connect(newSocket, host, port), "rtmp-connect").start();
    }

    private void connect(Socket newSocket, String host, int port) {
        try {
            newSocket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            newSocket.setSoTimeout(TIMEOUT_MS);
            handshake(new DataInputStream(newSocket.getInputStream()), newSocket.getOutputStream());
            synchronized (this) {
                if (socket != newSocket) {
                    return;
                }
                connected = true;
            }
            connectChecker.onConnectionSuccessRtmp();
        } catch (IOException | RuntimeException e) {
            synchronized (this) {
                // Stopped while connecting: closing the socket is what failed it.
                if (socket != newSocket) {
                    return;
                }
            }
            connectChecker.onConnectionFailedRtmp(reason(e));
        }
    }

    /** Simple RTMP handshake: C0 and C1 out, S0, S1 and S2 in, then C2, the echo of S1. */
    private static void handshake(DataInputStream in, OutputStream out) throws IOException {
        byte[] c1 = new byte[HANDSHAKE_SIZE];
        new Random().nextBytes(c1);
        int time = (int) (System.currentTimeMillis() / 1000);
        c1[0] = (byte) (time >>> 24);
        c1[1] = (byte) (time >>> 16);
        c1[2] = (byte) (time >>> 8);
        c1[3] = (byte) time;
        c1[4] = c1[5] = c1[6] = c1[7] = 0;
        out.write(RTMP_VERSION);
        out.write(c1);
        out.flush();
        int version = in.readUnsignedByte();
        if (version != RTMP_VERSION) {
            throw new IOException("Handshake failed: server answered RTMP version " + version);
        }
        byte[] s1 = new byte[HANDSHAKE_SIZE];
        in.readFully(s1);
        in.readFully(new byte[HANDSHAKE_SIZE]);
        out.write(s1);
        out.flush();
    }

    private static String reason(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    public void stopStream() {
        boolean wasConnected;
        synchronized (this) {
            streaming = false;
            wasConnected = connected;
            connected = false;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // Closing is all that is left to do.
                }
                socket = null;
            }
        }
        if (wasConnected) {
            connectChecker.onDisconnectRtmp();
        }
    }
}
