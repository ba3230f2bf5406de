/*
 * Drives MainActivity, the start screen, under Robolectric. Each test grants a chosen set of
 * permissions, launches the app through the manifest's launcher intent, then taps and types into
 * views. It then checks the intents, permission requests, toasts and shared state that result.
 * Logo picks are answered through receiveResult with a PNG written to the cache directory, and the
 * RealImageLoading shadow decodes that file for real, so the sizes read back are genuine.
 * MyIntentService's static bitmap and logotext carry this screen's choices to the stream screen,
 * and resetShared restores them after each test.
 */
package belnolix.com.onlinevideostream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Registering the shadow here replaces Robolectric's default MediaStore.Images.Media shadow for
 * every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RealImageLoading.class)
public class MainActivityTest {

    /**
     * Compared with assertArrayEquals, so the activity's requests must list exactly these three
     * permissions in this order.
     */
    private static final String[] STREAM_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Robolectric's own shadow answers a blank 100x100 bitmap for any Uri: decode the file for real. */
    @Implements(MediaStore.Images.Media.class)
    public static class RealImageLoading {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // @Direct on the reflector interface calls the framework's own static method past this
            // shadow. Calling MediaStore.Images.Media.getBitmap directly here would land back in
            // this shadow and recurse.
            return reflector(Media.class).getBitmap(resolver, uri);
        }
    }

    @ForType(MediaStore.Images.Media.class)
    interface Media {
        @Static @Direct
        Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException;
    }

    /**
     * Set by launch, which every test calls first because the helpers below read it.
     */
    private MainActivity activity;

    /**
     * MyIntentService's fields are static, so a logo or logo text set in one test could otherwise
     * still be there in the next.
     */
    @After
    public void resetShared() {
        MyIntentService.bitmap = null;
        MyIntentService.logotext = "Church Live";
    }

    /** Starts the app the way the launcher does: the manifest's MAIN/LAUNCHER intent. */
    private void launch(String... granted) throws ClassNotFoundException {
        // Only the listed permissions are granted before the activity exists, so its start-up
        // check sees exactly this set.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        // Looked up from the manifest rather than naming MainActivity. The test therefore also
        // fails if the launcher entry is lost (launcher is null) or points at another activity
        // (the cast below throws).
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("belnolix.com.onlinevideostream");
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume and makes it visible.
        activity = (MainActivity) Robolectric.buildActivity(main, launcher).setup().get();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Types the text when one is given and returns the field's content either way, so passing null
     * only reads it.
     */
    private String typed(int id, String text) {
        EditText field = activity.findViewById(id);
        if (text != null) {
            field.setText(text);
        }
        return field.getText().toString();
    }

    /** Only permission requests were started. */
    private void assertNoStreamScreen() {
        // getNextStartedActivity removes each intent it returns and gives null once the queue is
        // empty. A permission request appears as an activity started with the request-permissions
        // action; any other intent, such as the stream screen, fails the test.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started.getAction());
        }
    }

    @Test
    public void startAsksForPermissionsAndPresetsFillServerUrl() throws Exception {
        // Nothing is granted, so the start-up request must name all three permissions.
        launch();
        assertArrayEquals(STREAM_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        tap(R.id.youtube);
        assertEquals("rtmp://a.rtmp.youtube.com/live2/", typed(R.id.serverurl, null));
        tap(R.id.facebook);
        assertEquals("rtmps://live-api-s.facebook.com:443/rtmp/", typed(R.id.serverurl, null));
    }

    @Test
    public void goLiveOpensStreamScreenWithUrlAndLogoText() throws Exception {
        launch(STREAM_PERMISSIONS);
        // With everything already granted, no request is made at start-up.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        tap(R.id.vimeo);
        typed(R.id.serverkey, "key123");
        typed(R.id.logotext, "St Mary");
        tap(R.id.golive);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpenGlRtmpActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("rtmp://rtmp-global.cloud.vimeo.com/live/key123", started.getStringExtra("myurl"));
        // The logo text reaches the stream screen through this static field, not through the
        // intent.
        assertEquals("St Mary", MyIntentService.logotext);

        typed(R.id.logotext, ""); // an empty logo text keeps the earlier one
        tap(R.id.golive);
        assertEquals("St Mary", MyIntentService.logotext);
    }

    @Test
    public void goLiveWithoutPermissionsAsksAgain() throws Exception {
        launch(Manifest.permission.CAMERA);
        ShadowActivity.PermissionsRequest atStart = shadowOf(activity).getLastRequestedPermission();
        tap(R.id.golive);
        assertEquals("You need permissions before", ShadowToast.getTextOfLatestToast());
        // assertNotSame compares objects, so the start-up request kept above must not be the last
        // one: tapping go-live has to ask again.
        assertNotSame(atStart, shadowOf(activity).getLastRequestedPermission());
        assertArrayEquals(STREAM_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNoStreamScreen();
    }

    @Test
    public void pickedLogoIsShrunkShownAndKept() throws Exception {
        launch(STREAM_PERMISSIONS);
        tap(R.id.selectlogo);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // receiveResult below answers this same pick intent, which is how the result is matched to
        // request code 121.
        assertEquals(121, pick.requestCode);

        // A 2700x300 image comes back at 900x100, both sides divided by 3, which keeps the 9:1
        // shape.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image(2700, 300)));
        assertEquals(900, MyIntentService.bitmap.getWidth());
        assertEquals(100, MyIntentService.bitmap.getHeight());
        ImageView selectlogo = activity.findViewById(R.id.selectlogo);
        // The button shows the very Bitmap object stored in MyIntentService.
        assertSame(MyIntentService.bitmap, ((BitmapDrawable) selectlogo.getDrawable()).getBitmap());

        // Below twice 900 wide the ratio is 1 and the image is kept as it is.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image(1799, 50)));
        assertEquals(1799, MyIntentService.bitmap.getWidth());
    }

    @Test
    public void logoPickerErrorsAndMissingPermissions() throws Exception {
        launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(R.id.selectlogo);
        // With storage alone, the logo button asks for permissions again with request code 1112
        // and opens no picker.
        assertEquals(1112, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNoStreamScreen();

        // With storage and camera granted, though not audio, the picker now opens.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(R.id.selectlogo);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Text bytes under a file Uri cannot decode to an image, so the result must end in the
        // error toast.
        File notAnImage = new File(activity.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notAnImage)) {
            out.write("not an image".getBytes());
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notAnImage)));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error in file"));

        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals("You haven't picked Image", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Writes a blank PNG of the given size to the cache directory and returns its file Uri. The
     * width is part of the name, so two sizes in one test get separate files.
     */
    private Uri image(int width, int height) throws IOException {
        File file = new File(activity.getCacheDir(), "logo" + width + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
