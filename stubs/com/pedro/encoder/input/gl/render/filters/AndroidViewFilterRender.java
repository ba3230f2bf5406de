// Stand-in for the streaming library's filter that draws a view over the stream: it keeps the view.
package com.pedro.encoder.input.gl.render.filters;

import android.view.View;

public class AndroidViewFilterRender {

    private View view;

    public void setView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
