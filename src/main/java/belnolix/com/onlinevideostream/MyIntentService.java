/*
 * Holds process-wide static values that other classes read: an encoded string, the default logo
 * caption and an optional logo bitmap. It also tracks pinch-zoom gestures. onScaleBegin records
 * the gesture's focus point, each onScale multiplies the size coefficient by that step's factor,
 * and onScaleEnd zeroes the focus again.
 */
package belnolix.com.onlinevideostream;

import android.graphics.Bitmap;
import android.view.ScaleGestureDetector;

public class MyIntentService implements ScaleGestureDetector.OnScaleGestureListener{

    public static String encoded = "",logotext = "Church Live";

    public static Bitmap bitmap;

    float scaleFocusX = 0,scaleFocusY = 0;

    /**
     * Running product of every scale factor, never reset here: steps of 1.2 then 0.5 leave it at
     * 0.6.
     */
    private float sizeCoef = 1.0f;

    public MyIntentService() {

    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        sizeCoef *= detector.getScaleFactor();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        scaleFocusX = detector.getFocusX();
        scaleFocusY = detector.getFocusY();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        scaleFocusX = 0;
        scaleFocusY = 0;
    }
}
