// Stand-in for the streaming library's OpenGL camera view. It renders nothing: it is a plain
// SurfaceView that keeps the filter handed to setFilter.
package com.pedro.rtplibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.pedro.encoder.input.gl.render.filters.AndroidViewFilterRender;

public class OpenGlView extends SurfaceView {

    private AndroidViewFilterRender filter;

    public OpenGlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFilter(AndroidViewFilterRender filter) {
        this.filter = filter;
    }

    public AndroidViewFilterRender getFilter() {
        return filter;
    }
}
