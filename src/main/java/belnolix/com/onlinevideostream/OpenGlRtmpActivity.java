/*
 * Runs a full-screen camera preview that streams over RTMP to the URL passed in the launching
 * intent. An overlay layout with snow, trees, scrolling ad text and an image or text logo is drawn
 * into the video through a view filter. The surface callbacks start and stop the camera preview.
 * The start/stop button prepares audio and video, starts the stream and installs the overlay
 * filter, while the connection callbacks report status on the UI thread and reset the button icon.
 * A slide-in drawer of checkboxes toggles each overlay element, and the shownlogo field is shared
 * by those handlers to choose between the two logo forms. Volume keys and touches drive zoom, and
 * touches that land on a sprite move and scale it.
 */
package belnolix.com.onlinevideostream;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pedro.encoder.input.gl.SpriteGestureController;
import com.pedro.encoder.input.gl.render.filters.AndroidViewFilterRender;
import com.pedro.encoder.input.video.CameraOpenException;
import com.pedro.rtplibrary.rtmp.RtmpCamera1;
import com.pedro.rtplibrary.view.OpenGlView;

import java.io.File;

import net.ossrs.rtmp.ConnectCheckerRtmp;

public class OpenGlRtmpActivity extends AppCompatActivity implements ConnectCheckerRtmp, View.OnClickListener, SurfaceHolder.Callback, View.OnTouchListener{

    /**
     * Built in onCreate around openGlView with this activity as its connection listener; every
     * preview, stream, record and zoom call goes through it.
     */
    private RtmpCamera1 rtmpCamera1;

    private EditText etUrl;

    ImageView tree1,tree2,mylogo,snowfall,closedrawer;

    RelativeLayout drawer;

    Button submit;

    EditText edittext;

    CheckBox allviews,snowfallview,leftview,rightview,adview,logoview;
    RadioButton imagelogo,textlogo;

    /**
     * Asked in onTouch whether a touch hits the sprite before the sprite is moved and scaled.
     */
    private SpriteGestureController spriteGestureController = new SpriteGestureController();

    TextView adtext,logotext;

    /**
     * Read from the "myurl" intent extra and handed unchanged to startStream; it is null when the
     * launching intent carries no such extra.
     */
    String rtmpurl = "";

    /**
     * Used only to build the "saved" toast text, and cleared after each recording stops.
     */
    private String currentDateAndTime = "";
    /**
     * Either "image" or "text". It is written by the two radio-button handlers and read by the
     * allviews and logoview handlers.
     */
    private String shownlogo = "image";
    /**
     * Only a path used in toast messages; no directory is created here.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/myvideos");

    private OpenGlView openGlView;
    private FloatingActionButton b_start_stop;

    private FloatingActionButton bRecord, publishscorecard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_open_gl);

        rtmpurl = getIntent().getStringExtra("myurl");
        openGlView = findViewById(R.id.surfaceView);
        b_start_stop = findViewById(R.id.b_start_stop);
        b_start_stop.setOnClickListener(this);
        bRecord = findViewById(R.id.b_record);
        publishscorecard = findViewById(R.id.publishscorecard);
        closedrawer = findViewById(R.id.closedrawer);
        mylogo = findViewById(R.id.mylogo);
        allviews = findViewById(R.id.allviews);
        snowfallview = findViewById(R.id.snowfallview);
        leftview = findViewById(R.id.leftview);
        rightview = findViewById(R.id.rightview);
        adview = findViewById(R.id.adview);
        logoview = findViewById(R.id.logoview);
        imagelogo = findViewById(R.id.imagelogo);
        textlogo = findViewById(R.id.textlogo);
        edittext = findViewById(R.id.edittext);
        submit = findViewById(R.id.submit);
        adtext = findViewById(R.id.adtext);
        logotext = findViewById(com.belnolix.churchlive.R.id.logotext);
        publishscorecard.setOnClickListener(this);

        tree1 = findViewById(R.id.tree1);
        tree2 = findViewById(R.id.tree2);
        snowfall = findViewById(R.id.snowfall);
        drawer = findViewById(R.id.drawer);

        // The snow overlay starts hidden; the snowfallview checkbox or allviews reveals it.
        snowfall.setVisibility(View.GONE);

        Glide.with(this).load(R.drawable.snowfall).into(snowfall);

        Glide.with(this).load(R.drawable.tree3).into(tree1);
        Glide.with(this).load(R.drawable.tree3).into(tree2);

        bRecord.setOnClickListener(this);
        FloatingActionButton switchCamera = findViewById(R.id.switch_camera);
        switchCamera.setOnClickListener(this);
        etUrl = findViewById(R.id.et_rtp_url);
        etUrl.setHint(R.string.app_name);
        // Frames from the camera are rendered into openGlView, and the RTMP callbacks below arrive
        // on this activity.
        rtmpCamera1 = new RtmpCamera1(openGlView, this);
        // With this registered, surfaceChanged starts the preview and surfaceDestroyed stops the
        // stream and the preview.
        openGlView.getHolder().addCallback(this);

        // Every touch on the preview goes to onTouch for zoom and sprite gestures.
        openGlView.setOnTouchListener(this);

        closedrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideView(drawer);
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the typed text into the banner when submit is pressed.
                adtext.setText(edittext.getText().toString());
            }
        });

        // A TextView set to marquee scrolls only while it is selected.
        adtext.setSelected(true);

        imagelogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // shownlogo is read by the allviews and logoview handlers to decide which logo
                // form to show.
                shownlogo = "image";

                // The views are swapped only when the text logo is showing. If logoview has hidden
                // the logo, picking image leaves both forms hidden until logoview is toggled
                // again.
                if (logotext.getVisibility() == View.VISIBLE) {

                    logotext.setVisibility(View.GONE);
                    mylogo.setVisibility(View.VISIBLE);

                }

            }
        });

        textlogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                shownlogo = "text";

                // Mirror of the image handler: the image is swapped out only when it is currently
                // visible.
                if(mylogo.getVisibility() == View.VISIBLE){

                    mylogo.setVisibility(View.GONE);
                    logotext.setVisibility(View.VISIBLE);

                }

            }
        });

        // Matches the initial "image" value of shownlogo.
        imagelogo.setChecked(true);

        // The logo bitmap and caption come from static fields of MyIntentService. The bundled
        // drawable is used when no bitmap is set, and the caption is applied in both branches.
        if(MyIntentService.bitmap!=null) {
            mylogo.setImageBitmap(MyIntentService.bitmap);
            logotext.setText(MyIntentService.logotext);
        }else{
            mylogo.setImageResource(R.drawable.logo);
            logotext.setText(MyIntentService.logotext);
        }

        allviews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Forces every overlay visible and every checkbox checked instead of toggling, so
                // clicking it a second time still leaves everything shown.
                allviews.setChecked(true);

                snowfall.setVisibility(View.VISIBLE);
                snowfallview.setChecked(true);

                tree1.setVisibility(View.VISIBLE);
                leftview.setChecked(true);

                tree2.setVisibility(View.VISIBLE);
                rightview.setChecked(true);

                tree2.setVisibility(View.VISIBLE);
                rightview.setChecked(true);

                adtext.setVisibility(View.VISIBLE);
                adview.setChecked(true);

                // Only the logo form chosen by the radio buttons is shown; the other form is
                // hidden.
                if(shownlogo.equals("image")) {
                    logotext.setVisibility(View.GONE);
                    mylogo.setVisibility(View.VISIBLE);
                }else{
                    mylogo.setVisibility(View.GONE);
                    logotext.setVisibility(View.VISIBLE);
                }

                logoview.setChecked(true);
                imagelogo.setChecked(shownlogo.equals("image"));

            }
        });

        snowfallview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each single-item checkbox toggles by reading the view's visibility, not the
                // checkbox's own state, and then syncs the checkbox to match.
                if (snowfall.getVisibility() == View.VISIBLE){
                    snowfall.setVisibility(View.GONE);
                    snowfallview.setChecked(false);
                } else {
                    snowfall.setVisibility(View.VISIBLE);
                    snowfallview.setChecked(true);
                }
                // Cleared because the set is no longer guaranteed to be all visible.
                allviews.setChecked(false);

            }
        });


        leftview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same visibility-driven toggle as the snowfall handler.
                if(tree1.getVisibility() == View.VISIBLE){
                    tree1.setVisibility(View.GONE);
                    leftview.setChecked(false);
                }else{
                    tree1.setVisibility(View.VISIBLE);
                    leftview.setChecked(true);
                }
                allviews.setChecked(false);
            }
        });


        rightview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same visibility-driven toggle, for the right-side tree.
                if(tree2.getVisibility() == View.VISIBLE){
                    tree2.setVisibility(View.GONE);
                    rightview.setChecked(false);
                }else{
                    tree2.setVisibility(View.VISIBLE);
                    rightview.setChecked(true);
                }
                allviews.setChecked(false);
            }
        });

        adview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same visibility-driven toggle, for the scrolling ad text.
                if(adtext.getVisibility() == View.VISIBLE){
                    adtext.setVisibility(View.GONE);
                    adview.setChecked(false);
                }else{
                    adtext.setVisibility(View.VISIBLE);
                    adview.setChecked(true);
                }
                allviews.setChecked(false);
            }
        });

        logoview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the form named by shownlogo is toggled; the other form is forced to GONE
                // on every click.
                if(shownlogo.equals("image")) {

                    logotext.setVisibility(View.GONE);

                    if(mylogo.getVisibility() == View.VISIBLE){
                        mylogo.setVisibility(View.GONE);
                        logoview.setChecked(false);
                    }else{
                        mylogo.setVisibility(View.VISIBLE);
                        logoview.setChecked(true);
                    }
                }else{

                    mylogo.setVisibility(View.GONE);

                    if(logotext.getVisibility() == View.VISIBLE){
                        logotext.setVisibility(View.GONE);
                        logoview.setChecked(false);
                    }else{
                        logotext.setVisibility(View.VISIBLE);
                        logoview.setChecked(true);
                    }

                }

                allviews.setChecked(false);

            }
        });

        // The image logo starts visible, matching the checked imagelogo radio button.
        mylogo.setVisibility(View.VISIBLE);

    }

    @Override
    public void onConnectionSuccessRtmp() {
        // Toasts and view changes must run on the main thread, so every connection callback posts
        // its work through runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(OpenGlRtmpActivity.this, "Connection success", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onConnectionFailedRtmp(final String reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(OpenGlRtmpActivity.this, "Connection failed. " + reason, Toast.LENGTH_SHORT)
                        .show();
                // Stopping the stream makes isStreaming false, so the next press of the button
                // goes back through the prepare-and-start path.
                rtmpCamera1.stopStream();
                b_start_stop.setImageResource(R.drawable.ic_play);
            }
        });
    }

    @Override
    public void onDisconnectRtmp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(OpenGlRtmpActivity.this, "Disconnected", Toast.LENGTH_SHORT).show();
                // A disconnect also ends any local recording and reports where the file was saved.
                if (rtmpCamera1.isRecording()) {
                    rtmpCamera1.stopRecord();
                    Toast.makeText(OpenGlRtmpActivity.this,
                            "file " + currentDateAndTime + ".mp4 saved in " + folder.getAbsolutePath(),
                            Toast.LENGTH_SHORT).show();
                    currentDateAndTime = "";
                }
                b_start_stop.setImageResource(R.drawable.ic_play);

            }
        });
    }

    @Override
    public void onAuthErrorRtmp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(OpenGlRtmpActivity.this, "Auth error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onAuthSuccessRtmp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(OpenGlRtmpActivity.this, "Auth success", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the volume keys, so they zoom the camera in fixed steps instead
        // of changing the system volume.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            rtmpCamera1.setZoom(500);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            rtmpCamera1.setZoomout(500);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Bitrate updates are ignored.
     */
    @Override
    public void onNewBitrateRtmp(final long bitrate) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.switch_camera:
                try {
                    // A failed camera switch is reported as a toast, and streaming state is left
                    // unchanged.
                    rtmpCamera1.switchCamera();
                } catch (CameraOpenException e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.b_start_stop:
                if (!rtmpCamera1.isStreaming()) {

                    // && binds tighter than ||, so preparation is skipped while recording.
                    // Otherwise audio must prepare before video is tried, and both must succeed
                    // before the stream starts.
                    if (rtmpCamera1.isRecording() || rtmpCamera1.prepareAudio() && rtmpCamera1.prepareVideo()) {
                        b_start_stop.setImageResource(R.drawable.ic_pause);
                        rtmpCamera1.startStream(rtmpurl);
                    } else {
                        Toast.makeText(OpenGlRtmpActivity.this, "Error preparing stream, This device can't do it",
                                Toast.LENGTH_SHORT).show();
                    }

                    // Render the overlay layout on top of the camera stream
                    AndroidViewFilterRender androidViewFilterRender = new AndroidViewFilterRender();
                    // A new filter is created on every start press and replaces the previous one
                    // through setFilter. It is installed even when preparation failed.
                    androidViewFilterRender.setView(findViewById(R.id.mainlay));
                    rtmpCamera1.getGlInterface().setFilter(androidViewFilterRender);

                } else {

                    // Any recording is stopped and reported before the stream itself is stopped.
                    if (rtmpCamera1.isRecording()) {
                        rtmpCamera1.stopRecord();
                        Toast.makeText(this, "file " + currentDateAndTime + ".mp4 saved in " + folder.getAbsolutePath(),
                                Toast.LENGTH_SHORT).show();
                        currentDateAndTime = "";
                    }
                    b_start_stop.setImageResource(R.drawable.ic_play);
                    rtmpCamera1.stopStream();
                }
                break;
            case R.id.publishscorecard:

                // Slides the settings drawer in with the left-to-right animation.
                showView(drawer);

                break;
            default:
                break;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    private void showView(View view){

        // The drawer is made visible when the animation starts so that the slide-in can be seen.
        // The listener always targets drawer, not the view argument.
        Animation animation = AnimationUtils.loadAnimation(this,R.anim.ltr);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                drawer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);

    }

    private void hideView(View view){

        // GONE is set only when the animation ends; setting it earlier would hide the drawer
        // before it slides out.
        Animation animation = AnimationUtils.loadAnimation(this,R.anim.rtl);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                drawer.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        // Runs on every size or format change of the surface, not only the first.
        rtmpCamera1.startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The stream draws from this surface, so it is stopped and the button reset before the
        // preview is torn down.
        if (rtmpCamera1.isStreaming()) {
                rtmpCamera1.stopStream();
                b_start_stop.setImageResource(R.drawable.ic_play);

        }
        rtmpCamera1.stopPreview();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Every touch event is passed on for zoom handling, whether or not it hits the sprite.
        rtmpCamera1.setZoom(event);
        Log.d("motionevents",""+event);

        boolean result = true;

        // The sprite moves and scales only when the touch lands on it; returning false otherwise
        // lets the view handle the event itself.
        if (spriteGestureController.spriteTouched(v, event)) {
            spriteGestureController.moveSprite(v, event);
            spriteGestureController.scaleSprite(event);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Starts MyIntentService through an intent while holding a wake lock during the launch.
     */
    public class MyWakefulReceiver extends WakefulBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Start the service, keeping the device awake while it is launching.
            startWakefulService(context, new Intent(context, MyIntentService.class));
        }
    }
}
