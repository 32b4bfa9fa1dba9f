/*
 * An ImageView that draws its drawable through the image matrix so the image covers the padded
 * view area, centred horizontally and aligned to the top, with the overflow cropped. Every
 * constructor switches the view to matrix mode. The matrix is rebuilt on each layout pass and on
 * each frame change. The stored int scale type is kept, but every value currently leads to the
 * same scaling routine.
 */
package com.dalvavan.android.util.UI;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Get scaling to work better for images
 */
public class BarzImageView extends ImageView {
    public static final int SCALE_STRETCH_WIDTH_CROP_HEIGHT = 0;
    /**
     * setScaleType(int) stores this value, but the switch in recomputeImgMatrix sends every value,
     * this one included, to the same routine.
     */
    private int scaleType = SCALE_STRETCH_WIDTH_CROP_HEIGHT;

    public BarzImageView(Context context) {
        super(context);
        init();
    }

    public BarzImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarzImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BarzImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setScaleType(int st) {
        scaleType = st;
    }
    private void init() {
        // Matrix mode is forced because the view applies the image matrix only in that mode;
        // otherwise the matrix built below would have no effect.
        super.setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        recomputeImgMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        recomputeImgMatrix();
        return super.setFrame(l, t, r, b);
    }

    private void recomputeImgMatrix() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        // Skips the work until the view has a width, since a zero width would give a zero scale.
        if (getWidth() == 0) {
            return;
        }
        switch (scaleType) {
            default:
                scaleStretchWidthCropHeight(d);

        }
    }


    /**
     * Scale the image so it covers the whole view, center it horizontally and align it to the top
     */
    private void scaleStretchWidthCropHeight(Drawable d) {
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float imgWidth = d.getIntrinsicWidth();
        float imgHeight = d.getIntrinsicHeight();
        float scaleBasedOnWidth = viewWidth / imgWidth;
        float scaleBasedOnHeight = viewHeight / imgHeight;
        // The larger scale lets the image cover both axes. For a 400x800 content area and a
        // 400x400 image, the scales are 1 and 2, so 2 wins and the image becomes 800x800.
        float requiredScale = Math.max(scaleBasedOnWidth, scaleBasedOnHeight);
        Matrix mat = getImageMatrix();
        mat.setScale(requiredScale, requiredScale);
        int newImgWidth = (int) (requiredScale * imgWidth);
        int widthDiff = (newImgWidth - (int)viewWidth);
        int halfWidthDiff = (int) (widthDiff / 2F);
        // Negating half the overflow shifts the image left so equal widths are cut from each side:
        // 800 minus 400 is 400, giving a shift of -200. With no vertical shift, the top edge stays
        // aligned.
        float colOffset = halfWidthDiff * -1F;
        mat.postTranslate(colOffset, 0F);
        setImageMatrix(mat);
    }



}
