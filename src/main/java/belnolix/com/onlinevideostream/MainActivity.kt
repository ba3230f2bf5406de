/*
 * Lets the user pick an RTMP destination, type a stream key and optional overlay text, choose a
 * logo image, and then start OpenGlRtmpActivity with the combined URL. Preset buttons fill the
 * server field with fixed endpoints. The logo bitmap and overlay text are stored in fields of
 * MyIntentService, while only the URL goes in the intent extra. Permissions are requested when the
 * screen is created and checked again before streaming starts or the photo picker opens.
 */
package belnolix.com.onlinevideostream

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import kotlinx.android.synthetic.main.activity_main.*
import java.io.File

class MainActivity : AppCompatActivity() {
    var path: File? = null
    /**
     * Set needed to go live: checked and requested in onCreate, checked again on each go-live tap,
     * and requested with code 1 in both places.
     */
    private val PERMISSIONS = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    /**
     * Set requested with code 1112 when the logo button is tapped without storage or camera
     * access.
     */
    private val permissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.INTERNET,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA,
        Manifest.permission.CAMERA
    )
    /**
     * Read only by the request-code-112 branch of onActivityResult.
     */
    var initialURI: Uri? = null
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Only requests; nothing in this class reacts to the answer, so access is checked again
        // when go-live is tapped.
        if (!hasPermissions(this, *PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1)
        }
        // Each preset replaces the whole server field, so the key typed in serverkey is what
        // completes the address.
        facebook.setOnClickListener { serverurl.setText("rtmps://live-api-s.facebook.com:443/rtmp/") }
        youtube.setOnClickListener { serverurl.setText("rtmp://a.rtmp.youtube.com/live2/") }
        vimeo.setOnClickListener { serverurl.setText("rtmp://rtmp-global.cloud.vimeo.com/live/") }
        twich.setOnClickListener { serverurl.setText("rtmp://live-sin.twitch.tv/app/") }
        golive.setOnClickListener {
            if (hasPermissions(this, *PERMISSIONS)) {
                // An empty text box leaves any earlier MyIntentService.logotext in place instead
                // of clearing it.
                if (logotext.text.toString() != "") {
                    MyIntentService.logotext = logotext.text.toString()
                }

                val intent = Intent(this@MainActivity, OpenGlRtmpActivity::class.java)
                intent.putExtra("myurl", serverurl.text.toString() + serverkey.text.toString())
                startActivity(intent)
            } else {
                showPermissionsErrorAndRequest()
            }
        }
        // The picker opens right away only when both storage and camera access are granted, or on
        // devices below Android M; otherwise a permission request is made and the picker stays
        // closed until the next tap.
        selectlogo.setOnClickListener {
            if (checkWriteExternalPermission()) {
                if (checkCameraPermission()) {
                    openPhotoPicker()
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(permissions.toString()) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(
                                permissions,
                                1112
                            )
                        }
                    } else {
                        openPhotoPicker()
                    }

                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(permissions.toString()) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(permissions, 1112)
                    }
                } else {
                    openPhotoPicker()
                }

            }
        }

    }

    private fun openPhotoPicker() {
        val photoPickerIntent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        // Code 121 routes the chosen image to the matching branch in onActivityResult.
        startActivityForResult(photoPickerIntent, 121)
    }

    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 112 && resultCode == Activity.RESULT_OK) {
            try {
                MyIntentService.bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), initialURI)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            MyIntentService.bitmap = scalebitmap(MyIntentService.bitmap)
            val selectlogo = findViewById<ImageView>(R.id.selectlogo)
            if (selectlogo != null) {
                selectlogo.setImageBitmap(MyIntentService.bitmap)
            }
        } else if (requestCode == 121 && resultCode == Activity.RESULT_OK) {
            // With RESULT_OK the picked image URI comes from the returned intent; a null intent
            // here throws.
            val selectedImage = data!!.data
            try {
                MyIntentService.bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage)
                MyIntentService.bitmap = scalebitmap(MyIntentService.bitmap)
            } catch (e: Exception) {
                // If decoding fails, the bitmap keeps its earlier value, so the ImageView below
                // shows the previous logo, or nothing if none was set.
                e.printStackTrace()
                Toast.makeText(this, "Error in file\n Please choose another one", Toast.LENGTH_LONG).show()
            }

            val selectlogo = findViewById<ImageView>(R.id.selectlogo)
            if (selectlogo != null) {
                selectlogo.setImageBitmap(MyIntentService.bitmap)
            }
        } else {
            // Reached for any other request code and for every cancelled or failed pick, so
            // backing out of the picker shows this message.
            Toast.makeText(this, "You haven't picked Image", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Throws on a null bitmap because of the !! below.
     */
    private fun scalebitmap(yourinbitmap: Bitmap?): Bitmap {
        var yourinbitmap1 = yourinbitmap
        val height = yourinbitmap1!!.height
        val width = yourinbitmap1.width
        // Integer division gives a whole-number factor: width 2000 gives 2 and a 1000-wide result,
        // while width 1799 gives 1 and any width under 900 gives 0, leaving both unchanged.
        val ratio = width / 900
        if (ratio > 1) {
            yourinbitmap1 = Bitmap.createScaledBitmap(yourinbitmap1, width / ratio, height / ratio, false)
        }
        return yourinbitmap1
    }


    private fun checkWriteExternalPermission(): Boolean {
        return checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }
    private fun checkCameraPermission(): Boolean {
        return checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Uses code 1, the same request code as onCreate.
     */
    private fun showPermissionsErrorAndRequest() {
        /*we do not have the needed permissions, re-request here*/
        Toast.makeText(this, "You need permissions before", Toast.LENGTH_SHORT).show()
        ActivityCompat.requestPermissions(this, PERMISSIONS, 1)
    }

    /**
     * Reports true without checking on devices below Android M, for a null context, or for an
     * empty list; otherwise it returns false at the first permission not granted.
     */
    private fun hasPermissions(context: Context?, vararg permissions: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null) {
            for (permission in permissions) {
                if (ActivityCompat.checkSelfPermission(
                        context,
                        permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            }
        }
        return true
    }


}
