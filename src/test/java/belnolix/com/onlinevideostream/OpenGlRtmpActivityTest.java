/*
 * Exercises OpenGlRtmpActivity, the streaming screen, under Robolectric. open builds the activity
 * with the "myurl" extra the start screen sends and reads its private RtmpCamera1 by reflection.
 * Tests can then tap buttons and feed surface, key and touch events, and check both the views and
 * the camera's preview, facing, zoom and streaming state. Streaming tests use real sockets:
 * rtmpServer answers one RTMP handshake on a loopback port, and awaitToast keeps idling the main
 * looper while the connection thread reports. MyIntentService's static logo and logo text are set
 * before open where a test needs them and are reset after each test.
 */
package belnolix.com.onlinevideostream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pedro.rtplibrary.rtmp.RtmpCamera1;
import com.pedro.rtplibrary.view.OpenGlView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class OpenGlRtmpActivityTest {

    private OpenGlRtmpActivity activity;
    /**
     * Replaced on every open, so it always belongs to the activity opened last.
     */
    private RtmpCamera1 camera;

    @After
    public void resetShared() {
        MyIntentService.bitmap = null;
        MyIntentService.logotext = "Church Live";
    }

    private void open(String url) throws ReflectiveOperationException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OpenGlRtmpActivity.class).putExtra("myurl", url);
        activity = Robolectric.buildActivity(OpenGlRtmpActivity.class, intent).setup().get();
        // If the private field rtmpCamera1 is renamed, every test fails here with
        // NoSuchFieldException.
        Field field = OpenGlRtmpActivity.class.getDeclaredField("rtmpCamera1");
        field.setAccessible(true);
        camera = (RtmpCamera1) field.get(activity);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int imageOf(int id) {
        // The shadow records which drawable resource the ImageView's drawable was made from, so
        // icons can be compared by resource id.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A loopback RTMP endpoint that answers one handshake: S0, S1, then S2 echoing C1. */
    private static ServerSocket rtmpServer() throws IOException {
        // Port 0 lets the system pick a free port, a backlog of 1 serves the single client, and
        // binding to loopback keeps the server off the network.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket client = server.accept()) {
                // C0 (one version byte) and C1 (1536 bytes) are read together: 1 + 1536 = 1537.
                byte[] c0c1 = new byte[1537];
                DataInputStream in = new DataInputStream(client.getInputStream());
                in.readFully(c0c1);
                // S0 is version 3, the value RtmpCamera1 checks for; S1 follows as 1536 zero
                // bytes.
                client.getOutputStream().write(3);
                client.getOutputStream().write(new byte[1536]);
                // S2 echoes C1 by skipping the version byte at index 0.
                client.getOutputStream().write(c0c1, 1, 1536);
                // Reads C2, then blocks on one more read until the client closes, which keeps the
                // connection open while the test streams.
                in.readFully(new byte[1536]);
                in.read();
            } catch (IOException ignored) {
                // The client has gone.
            }
        }).start();
        return server;
    }

    private static void awaitToast(String start) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds. That outlasts RtmpCamera1's 5000 ms connect
        // timeout, so a failed connection can report before the deadline.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // The connection reports from its own thread, so anything queued on the main looper is
            // run before the toast is read.
            shadowOf(Looper.getMainLooper()).idle();
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && toast.startsWith(start)) {
                return;
            }
        }
        fail("No toast \"" + start + "\", last: " + ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensWithOverlaysAndTheLogoChosenOnTheMainScreen() throws Exception {
        open("rtmp://127.0.0.1/live/key");
        assertTrue(shown(R.id.mylogo) && shown(R.id.tree1) && shown(R.id.tree2) && shown(R.id.adtext));
        assertFalse(shown(R.id.snowfall) || shown(R.id.drawer) || shown(R.id.logotext));
        assertEquals(R.drawable.logo, imageOf(R.id.mylogo));

        // A bitmap stored here before the activity opens must be the exact object the logo shows.
        MyIntentService.bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        open("rtmp://127.0.0.1/live/key");
        assertSame(MyIntentService.bitmap, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.mylogo)).getDrawable()).getBitmap());
    }

    @Test
    public void startAndStopStreaming() throws Exception {
        try (ServerSocket server = rtmpServer()) {
            open("rtmp://127.0.0.1:" + server.getLocalPort() + "/live/key");
            tap(R.id.b_start_stop);
            // The pause icon appears as soon as streaming starts, before the connection outcome is
            // known.
            assertEquals(R.drawable.ic_pause, imageOf(R.id.b_start_stop));
            // The overlay layout mainlay is handed to the GL view's filter, which draws that view
            // over the stream.
            assertSame(activity.findViewById(R.id.mainlay), camera.getGlInterface().getFilter().getView());
            awaitToast("Connection success");

            tap(R.id.b_start_stop);
            assertEquals(R.drawable.ic_play, imageOf(R.id.b_start_stop));
            // Read without idling: the camera was connected, so stopStream calls onDisconnectRtmp
            // on this thread before returning.
            assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
            assertFalse(camera.isStreaming());
        }
    }

    @Test
    public void failedConnectionStopsTheStream() throws Exception {
        // The URL pattern needs a non-empty stream name after "live2/", so startStream fails on
        // this thread without touching the network.
        open("rtmp://a.rtmp.youtube.com/live2/"); // the stream key left empty
        tap(R.id.b_start_stop);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connection failed. "));
        // startStream set the streaming flag, so this holds only if the failure led the activity
        // to stop the stream.
        assertFalse(camera.isStreaming());
        assertEquals(R.drawable.ic_play, imageOf(R.id.b_start_stop));

        int closedPort;
        // The port is bound and closed again, so nothing listens on it and the connection is
        // refused.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = server.getLocalPort();
        }
        // Clears the earlier failure toast, which would otherwise satisfy awaitToast at once.
        ShadowToast.reset();
        open("rtmp://127.0.0.1:" + closedPort + "/live/key");
        tap(R.id.b_start_stop);
        awaitToast("Connection failed. ");
        assertFalse(camera.isStreaming());
        assertEquals(R.drawable.ic_play, imageOf(R.id.b_start_stop));
    }

    @Test
    public void previewFollowsTheSurface() throws Exception {
        try (ServerSocket server = rtmpServer()) {
            open("rtmp://127.0.0.1:" + server.getLocalPort() + "/live/key");
            OpenGlView openGlView = activity.findViewById(R.id.surfaceView);
            for (SurfaceHolder.Callback callback : shadowOf(openGlView).getFakeSurfaceHolder().getCallbacks()) {
                // Reports a 1280x720 surface to every registered callback, which must start the
                // preview.
                callback.surfaceChanged(openGlView.getHolder(), 0, 1280, 720);
            }
            assertTrue(camera.isOnPreview());

            tap(R.id.b_start_stop);
            awaitToast("Connection success");
            for (SurfaceHolder.Callback callback : shadowOf(openGlView).getFakeSurfaceHolder().getCallbacks()) {
                // Losing the surface must stop both preview and stream and put the play icon back.
                callback.surfaceDestroyed(openGlView.getHolder());
            }
            assertFalse(camera.isOnPreview() || camera.isStreaming());
            assertEquals(R.drawable.ic_play, imageOf(R.id.b_start_stop));
        }
    }

    @Test
    public void switchCameraFlipsOrToastsWhy() throws Exception {
        open("rtmp://127.0.0.1/live/key");
        // With one camera, Camera.getNumberOfCameras is below 2, so switchCamera throws and the
        // activity toasts the exception's message.
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, new Camera.CameraInfo());
        tap(R.id.switch_camera);
        assertEquals("This device has no other camera to switch to", ShadowToast.getTextOfLatestToast());
        assertFalse(camera.isFrontCamera());

        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, new Camera.CameraInfo());
        tap(R.id.switch_camera);
        assertTrue(camera.isFrontCamera());
    }

    @Test
    public void volumeKeysAndPinchZoom() throws Exception {
        open("rtmp://127.0.0.1/live/key");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // Zoom starts at 0 and volume up adds 500, within the cap of 1000; volume down then takes
        // it back to the floor of 0.
        assertEquals(500, camera.getZoom());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(0, camera.getZoom());
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));

        View openGlView = activity.findViewById(R.id.surfaceView);
        // The first two-finger event only records a spread of 100, since no earlier spread exists,
        // so the zoom stays unchanged.
        assertFalse(openGlView.dispatchTouchEvent(pinch(100)));
        openGlView.dispatchTouchEvent(pinch(300));
        // The spread grew from 100 to 300, so the zoom rises by 200 from 0.
        assertEquals(200, camera.getZoom());
    }

    private static MotionEvent pinch(float spread) {
        // The first pointer stays at the origin and the second sits at (spread, 0), so their
        // distance equals spread.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[1].x = spread;
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, fingers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void drawerSlidesInAndOut() throws Exception {
        open("rtmp://127.0.0.1/live/key");
        View drawer = activity.findViewById(R.id.drawer);
        // Robolectric draws nothing, so the slide animation is stepped by hand before the drawer
        // is checked.
        tap(R.id.publishscorecard);
        runAnimation(drawer);
        assertTrue(shown(R.id.drawer));

        tap(R.id.closedrawer);
        // The drawer stays visible until the slide-out animation has ended.
        assertTrue(shown(R.id.drawer));
        runAnimation(drawer);
        assertFalse(shown(R.id.drawer));
    }

    /** Steps the view's animation from its first frame past its end, as drawing it would. */
    private static void runAnimation(View view) {
        // The first call starts the animation at time 0; the second, 10 seconds later, is past its
        // end, so its end listeners run. A view with no animation throws NullPointerException
        // here.
        view.getAnimation().getTransformation(0, new Transformation());
        view.getAnimation().getTransformation(10_000, new Transformation());
    }

    @Test
    public void submitPutsTheTextIntoTheBanner() throws Exception {
        open("rtmp://127.0.0.1/live/key");
        ((EditText) activity.findViewById(R.id.edittext)).setText("Sunday service at 10");
        tap(R.id.submit);
        TextView adtext = activity.findViewById(R.id.adtext);
        assertEquals("Sunday service at 10", adtext.getText().toString());
        // A marquee TextView scrolls only while selected, so submit must also select the banner.
        assertTrue(adtext.isSelected());
    }

    @Test
    public void logoFormsSwap() throws Exception {
        MyIntentService.logotext = "St Mary";
        open("rtmp://127.0.0.1/live/key");
        tap(R.id.textlogo);
        assertTrue(shown(R.id.logotext) && !shown(R.id.mylogo));
        assertEquals("St Mary", ((TextView) activity.findViewById(R.id.logotext)).getText().toString());

        tap(R.id.imagelogo);
        assertTrue(shown(R.id.mylogo) && !shown(R.id.logotext));
    }

    @Test
    public void overlayTogglesAndAllViews() throws Exception {
        open("rtmp://127.0.0.1/live/key");
        int[][] toggles = {{R.id.snowfallview, R.id.snowfall}, {R.id.leftview, R.id.tree1},
                {R.id.rightview, R.id.tree2}, {R.id.adview, R.id.adtext}, {R.id.logoview, R.id.mylogo}};
        for (int[] toggle : toggles) {
            boolean before = shown(toggle[1]);
            tap(toggle[0]);
            assertEquals(!before, shown(toggle[1]));
            assertEquals(!before, ((CheckBox) activity.findViewById(toggle[0])).isChecked());
            // A single toggle leaves allviews unchecked.
            assertFalse(((CheckBox) activity.findViewById(R.id.allviews)).isChecked());
        }

        // The logo toggle and allviews follow the chosen logo form.
        tap(R.id.textlogo);
        // After textlogo, the logo toggle shows the text logo and keeps the image logo hidden.
        tap(R.id.logoview);
        assertTrue(shown(R.id.logotext) && !shown(R.id.mylogo));
        tap(R.id.logoview);
        // allviews checks every toggle and shows every overlay, with the logo still in its text
        // form.
        tap(R.id.allviews);
        for (int[] toggle : toggles) {
            assertTrue(((CheckBox) activity.findViewById(toggle[0])).isChecked());
        }
        assertTrue(shown(R.id.snowfall) && shown(R.id.tree1) && shown(R.id.tree2) && shown(R.id.adtext));
        assertTrue(shown(R.id.logotext) && !shown(R.id.mylogo));
        assertTrue(((CheckBox) activity.findViewById(R.id.allviews)).isChecked());
    }
}
