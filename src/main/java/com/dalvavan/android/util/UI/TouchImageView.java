package com.dalvavan.android.util.UI;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Full screen image that zooms with a pinch or a double tap and pans while zoomed; a single tap
 * still reaches the click listener. Each new image starts fitted to the view, centered.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4F;
    /**
     * Double tap only zooms from fitted (zoom 1), so it always lands on 2.5, below MAX_ZOOM.
     */
    private static final float DOUBLE_TAP_ZOOM = 2.5F;

    private Matrix matrix;
    // Zoom relative to the fitted image: 1 is fitted, never less.
    private float zoom = 1F;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        matrix = new Matrix();
        // MATRIX is the only scale type under which the image matrix is applied.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Only a confirmed single tap clicks, so the first tap of a double tap never
                // reaches the click listener.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggle: any zoom above fitted goes back to fitted; at fitted it zooms around the
                // tapped point.
                if (zoom > 1F) {
                    fitImage();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // While a pinch runs, finger movement belongs to the scale, whose focus already
                // moves the image.
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                // distanceX/Y are the old position minus the new one, hence the minus: the image
                // follows the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                keepInView();
                return true;
            }
        });
        // A drawable set by the ImageView constructor was not fitted then, since matrix was still
        // null.
        fitImage();
    }

    /**
     * Any scale type given (the gallery asks for FIT_CENTER) becomes the fitted start position;
     * the view itself stays in MATRIX mode so zoom and pan can move the image.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(ScaleType.MATRIX);
    }

    /** setImageBitmap ends here too. */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image resets zoom and pan; the old matrix belongs to other dimensions.
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The size is only known after layout; before it viewWidth() is 0 and the matrix stays
        // identity.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A second finger makes it a pinch: the pager must not take it as a page swipe.
        if (event.getPointerCount() > 1 && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Always consumes, so every later event of the gesture keeps arriving here.
        return true;
    }

    /**
     * Whether the zoomed image still has a hidden part on that side: direction < 0 for its left
     * side, > 0 for its right side. ExtendedViewPager asks this before it takes a swipe.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF rect = imageRect();
        // At fitted zoom the image is no wider than the view, so the pager always gets the swipe.
        if (rect == null || zoom <= 1F) {
            return false;
        }
        // The half pixel absorbs float error after keepInView snaps an edge to 0 or the view
        // width.
        return direction < 0 ? rect.left < -0.5F : rect.right > viewWidth() + 0.5F;
    }

    private void fitImage() {
        // Also reached from the ImageView constructor (android:src), before init has run.
        if (matrix == null) {
            return;
        }
        zoom = 1F;
        matrix.reset();
        Drawable d = getDrawable();
        // Positive sizes keep the division below from giving Infinity or NaN.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && viewWidth() > 0) {
            // Float division, fitting both axes: a 2000x1000 image in a 1000x1000 view gets
            // min(0.5, 1) = 0.5, so 1000x500, centered vertically by keepInView.
            float scale = Math.min(viewWidth() / d.getIntrinsicWidth(), viewHeight() / d.getIntrinsicHeight());
            matrix.setScale(scale, scale);
            keepInView();
        }
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Total zoom is clamped to 1..MAX_ZOOM and the matrix gets only the ratio: zoom 3 with
        // factor 2 gives 4, so the matrix scales by 4/3.
        float newZoom = Math.max(1F, Math.min(MAX_ZOOM, zoom * factor));
        // Scaling around the focus keeps the point under the fingers in place.
        matrix.postScale(newZoom / zoom, newZoom / zoom, focusX, focusY);
        zoom = newZoom;
        keepInView();
    }

    /**
     * Centers the image on an axis where it is smaller than the view, otherwise shifts it so no
     * gap opens between its edge and the view's edge.
     */
    private void keepInView() {
        RectF rect = imageRect();
        if (rect == null) {
            return;
        }
        matrix.postTranslate(shift(rect.left, rect.right, viewWidth()), shift(rect.top, rect.bottom, viewHeight()));
        setImageMatrix(matrix);
    }

    /**
     * Offset to add on one axis. A 600 image in a 1000 view with start 100 gets 200 - 100 = 100. A
     * 1500 image starting at 50 gets -50; one ending at 900 gets 100.
     */
    private static float shift(float start, float end, float size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2F - start;
        }
        if (start > 0F) {
            return -start;
        }
        return end < size ? size - end : 0F;
    }

    private RectF imageRect() {
        Drawable d = getDrawable();
        // Null when there is no image or it has no intrinsic size, so callers leave the matrix
        // alone.
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return null;
        }
        RectF rect = new RectF(0F, 0F, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // The mapped bounds are the image's position inside the padded content area.
        matrix.mapRect(rect);
        return rect;
    }

    private float viewWidth() {
        // The content area inside the padding, which the image matrix maps into.
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private float viewHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }
}
