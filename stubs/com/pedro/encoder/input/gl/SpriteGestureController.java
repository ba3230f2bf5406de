// Stand-in for the streaming library's sprite gestures. The app never hands it a sprite, so no
// touch lands on one and moving or scaling leaves it be.
package com.pedro.encoder.input.gl;

import android.view.MotionEvent;
import android.view.View;

public class SpriteGestureController {

    public boolean spriteTouched(View view, MotionEvent event) {
        return false;
    }

    public void moveSprite(View view, MotionEvent event) {
    }

    public void scaleSprite(MotionEvent event) {
    }
}
