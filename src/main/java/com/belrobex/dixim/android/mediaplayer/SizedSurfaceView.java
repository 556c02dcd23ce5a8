/*
 * SurfaceView that fits itself to a given aspect ratio. setSurfaceSize fixes the surface buffer
 * size, stores the ratio and requests layout. onMeasure then shrinks one measured side so the view
 * keeps that ratio inside the space SurfaceView measured. Until a positive ratio is set,
 * measurement is left entirely to SurfaceView.
 */
package com.belrobex.dixim.android.mediaplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SizedSurfaceView extends SurfaceView {

    public SizedSurfaceView(Context context) {
        super(context);
    }

    public SizedSurfaceView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public SizedSurfaceView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    private int aspectRatioHeight;
    private int aspectRatioWidth;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if ((width > 0) && (height > 0) && (aspectRatioWidth > 0) && (aspectRatioHeight > 0)) {
            // Checks whether the height implied by the full width would exceed the measured
            // height. If so, the width is cut to fit the height; otherwise the height is cut to
            // fit the width. For example, 1920x1200 at 16:9 gives 1920/16*9 = 1080, which is at
            // most 1200, so the height becomes 1080. Adding 0.5 before the int cast rounds to the
            // nearest pixel.
            if ((float) width / aspectRatioWidth * aspectRatioHeight > height) {
                width = (int) (((float) height / aspectRatioHeight * aspectRatioWidth) + 0.5);
            } else {
                height = (int) (((float) width / aspectRatioWidth * aspectRatioHeight) + 0.5);
            }
            setMeasuredDimension(width, height);
        }
    }

    public void setSurfaceSize(int width, int height, int aspectRatioWidth, int aspectRatioHeight) {
        // A zero width or height leaves the surface and stored ratio unchanged. The ratio
        // arguments are not checked here; a nonpositive ratio only disables the adjustment in
        // onMeasure.
        if ((width == 0) || (height == 0)) {
            return;
        }
        this.getHolder().setFixedSize(width, height);
        this.aspectRatioWidth = aspectRatioWidth;
        this.aspectRatioHeight = aspectRatioHeight;
        this.requestLayout();
    }

}
