/*
 * Shows a movable, resizable crop rectangle over a video frame that is fitted inside the view, and
 * reports the rectangle to callers. setCutMode must run first: it stores the screen size, works
 * out the letterbox gaps, sets the image area the video fills and starts the crop box as the
 * largest centred square. Touch events go through getHit to pick an edge or a move, then through
 * handleMotion to moveBy or growBy. Both keep the box inside the image area before onDraw paints
 * its outline and drag handles.
 */
package com.lorvibex.videoeditor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class CropVideoView extends View {
    private Context context;

    /**
     * Holds a ModifyMode value or null. It is null until the first touch that lands on an edge or
     * inside the box, and onDraw and onTouchEvent compare it by identity.
     */
    private Object mode;
    private CropVideoActivity.CUTMODE current_cut_mode;
    private int videoWidth;
    private int videoHeight;


    @SuppressWarnings("unused")
    public RectF mDeviceRect;

    /**
     * Single-bit hit flags that getHit ORs together, so a corner gives two edge bits, for example
     * GROW_LEFT_EDGE | GROW_TOP_EDGE. MOVE is used only on its own.
     */
    public static final int GROW_NONE = (1 << 0);
    public static final int GROW_LEFT_EDGE = (1 << 1);
    public static final int GROW_RIGHT_EDGE = (1 << 2);
    public static final int GROW_TOP_EDGE = (1 << 3);
    public static final int GROW_BOTTOM_EDGE = (1 << 4);
    public static final int MOVE = 1 << 5;


    public interface ActionListener {
        void onCutActionListener(RectF cropRect, Path path, ArrayList<PointF> freePointFArrayList);

        void onAddPhotoClickListener(int x, int y, int w);
    }

    private ActionListener mListener;

    private Paint mPaint = new Paint();
    public RectF gapRect = new RectF();

    /**
     * The hit flags found on ACTION_DOWN, reused for every ACTION_MOVE of the same gesture.
     */
    private int mMotionEdge;

    /**
     * Last touch position, so each ACTION_MOVE passes only the change since the previous event.
     */
    private float mLastX;
    private float mLastY;

    PointF last = new PointF();
    PointF start = new PointF();

    private Point screen;


    private Bitmap mbitmap;

    public Bitmap getBitmap() {
        return mbitmap;
    }

    public void setBitmap(Bitmap mbitmap) {
        this.mbitmap = mbitmap;
    }

    private final static int UI_MODE_ROTATE = 1;
    private final static int UI_MODE_ANISOTROPIC_SCALE = 2;

    /**
     * The part of the view the fitted video covers. moveBy and growBy keep bounds inside it.
     */
    private RectF mImageRect;
    private boolean mMaintainAspectRatio;
    private float mInitialAspectRatio;
    private Drawable mResizeDrawableWidth;
    private Drawable mResizeDrawableHeight;
    private Drawable mMoveDrawableCenter;

    public enum ModifyMode {
        None, Move, Grow;
    }

    /**
     * The crop rectangle in view coordinates. getCropRect returns this same object, and growBy
     * replaces its values in place.
     */
    private RectF bounds = new RectF();

    private boolean noCropping = false;
    private Path mPath;

    public CropVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    public CropVideoView(Context context) {
        this(context, null);
        this.context = context;
        init();
    }

    public CropVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
        init();
    }

    /**
     * Loads the outline paint and handle drawables. It sets a 1:1 aspect lock that setCutMode
     * later turns off.
     */
    void init() {
        mOutlinePaint.setStrokeWidth(4F);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setAntiAlias(true);
        Resources resources = context.getResources();
        mOutlinePaint.setColor(resources.getColor(R.color.outline_color));
        mResizeDrawableWidth = resources.getDrawable(R.drawable.crop_horizontal);
        mResizeDrawableHeight = resources.getDrawable(R.drawable.crop_vertical);
        mMoveDrawableCenter = resources.getDrawable(R.drawable.ic_move);
        mInitialAspectRatio = 1f;
        mMaintainAspectRatio = true;
        current_cut_mode = CropVideoActivity.CUTMODE.SQUARE;
        mPath = new Path();
    }

    public void setOnActionListener(ActionListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        // With no frame set but a known video size, a blank bitmap of that size is made so the gap
        // calculation has an aspect ratio to use.
        if (mbitmap == null) {
            if (videoWidth > 0 && videoHeight > 0) {
                mbitmap = Bitmap.createBitmap(videoWidth, videoHeight,
                        Bitmap.Config.ARGB_8888);
            }
        }
        if (mbitmap != null) {
            // The gaps are computed lazily only while both left and top are still zero. This uses
            // screen, which only setCutMode assigns.
            if ((gapRect.left == 0f) && (gapRect.top == 0f)) {
                calculateGap();
            }

            new Rect((int) gapRect.left, (int) gapRect.top,
                    (int) (screen.x - gapRect.left),
                    (int) (screen.y - gapRect.top));
            mPaint.setColor(Color.BLUE);

        }

        drawShapes(canvas, bounds);

        // Handles appear only during a drag. The four resize icons sit centred on the edge
        // midpoints, and the move icon sits at the box centre only while moving.
        if (mode == ModifyMode.Grow || mode == ModifyMode.Move) {


            int left = (int) (bounds.left + 1);
            int right = (int) (bounds.right + 1);
            int top = (int) (bounds.top + 4);
            int bottom = (int) (bounds.bottom + 3);
            int wid = mResizeDrawableWidth.getIntrinsicWidth() / 2;
            int hgt = mResizeDrawableWidth.getIntrinsicHeight() / 2;
            int hgt2 = mResizeDrawableHeight.getIntrinsicHeight() / 2;
            int wid2 = mResizeDrawableHeight.getIntrinsicWidth() / 2;
            float bWid = bounds.right - bounds.left;
            float bHgt = bounds.bottom - bounds.top;
            int xMiddle = (int) (bounds.left + bWid / 2F);
            int yMiddle = (int) (bounds.top + bHgt / 2F);

            if (mode == ModifyMode.Move) {

                mMoveDrawableCenter.setBounds(xMiddle - wid, yMiddle - hgt, xMiddle + wid, yMiddle + hgt);
                mMoveDrawableCenter.draw(canvas);
            }

            mResizeDrawableWidth.setBounds(left - wid, yMiddle - hgt, left + wid , yMiddle + hgt);
            mResizeDrawableWidth.draw(canvas);

            mResizeDrawableWidth.setBounds(right - wid, yMiddle - hgt, right + wid, yMiddle + hgt);
            mResizeDrawableWidth.draw(canvas);

            mResizeDrawableHeight.setBounds(xMiddle - wid2, top - hgt2, xMiddle + wid2, top + hgt2);
            mResizeDrawableHeight.draw(canvas);

            mResizeDrawableHeight.setBounds(xMiddle - wid2, bottom - hgt2, xMiddle + wid2, bottom + hgt2);
            mResizeDrawableHeight.draw(canvas);
        }
        // Asks for another draw at the end of every draw.
        invalidate();
    }

    /**
     * Fits the video to the screen width first and splits the leftover height into equal top and
     * bottom gaps. If that height would overflow the screen, it fits to height instead and splits
     * the leftover width. Example: screen 1080x1920 and a 1920x1080 frame give aspect about 1.78
     * and newHeight 607.5, so the top and bottom gaps are each 656.25.
     */
    private void calculateGap() {
        if (mbitmap != null) {
            float aspectratio = (float) mbitmap.getWidth() / mbitmap.getHeight();
            float newHeight = screen.x / aspectratio;

            gapRect.top = (screen.y - newHeight) / 2f;
            gapRect.bottom = (screen.y - newHeight) / 2f;
            gapRect.left = 0;
            gapRect.right = 0;
            if (newHeight > screen.y) {
                newHeight = screen.y;
                float newWidth = screen.y * aspectratio;
                gapRect.left = (screen.x - newWidth) / 2f;
                gapRect.right = (screen.x - newWidth) / 2f;
                gapRect.top = 0;
                gapRect.bottom = 0;
                Log.e("View", "" + getHeight() + " height : newHeight"
                        + newHeight);
            }


        }
    }


    private final Paint mOutlinePaint = new Paint();

    private void drawShapes(Canvas canvas, RectF aRect) {
        canvas.drawRect(aRect, mOutlinePaint);
    }

    private static final int UI_MODES = 3;

    /**
     * Cycles mUIMode through 0, 1 and 2 (1 to 2 to 0 to 1), with UI_MODES as the modulus.
     */
    public void trackballClicked() {
        mUIMode = (mUIMode + 1) % UI_MODES;
        invalidate();
    }


    @SuppressWarnings("unused")
    private boolean mShowDebugInfo = true;
    private boolean isImageRectTouched;

    private int mUIMode = UI_MODE_ROTATE;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {

            // A press away from the box leaves mode unchanged. A press on an edge starts a grow,
            // and a press inside it starts a move.
            case MotionEvent.ACTION_DOWN: {
                int edge = getHit(event.getX(), event.getY());
                if (edge != GROW_NONE) {
                    mMotionEdge = edge;
                    mLastX = event.getX();
                    mLastY = event.getY();
                    mode = ((edge == MOVE) ? ModifyMode.Move
                            : ModifyMode.Grow);
                }
            }
            break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                mode = ModifyMode.None;
            }
            break;
            case MotionEvent.ACTION_MOVE:
                // Passes the movement since the last event, then moves the reference point so the
                // deltas do not add up.
                if (mode != ModifyMode.None) {
                    handleMotion(mMotionEdge, event.getX() - mLastX,
                            event.getY() - mLastY);
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
                break;
        }

        invalidate();
        return true;
    }

    private boolean isButtonSet = false;

    /**
     * Decodes a resource as RGB_565. When resize is true, density scaling is applied. Any decode
     * exception is logged and null is returned.
     */
    private Bitmap getBitmap(int resID, boolean resize) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inDither = true;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            if (resize) {
                opts.inScaled = true;
            } else {
                opts.inScaled = false;
            }
            bitmap = BitmapFactory.decodeResource(getResources(),
                    resID, opts);
        } catch (Exception e) {
            Log.v("ERROR", e.toString());
        }
        return bitmap;
    }

    /**
     * Resets the layout for a new screen size. It computes the image area from the gaps and
     * centres a square crop whose side is the shorter image dimension. In the 1080x1920 example
     * the image area is (0, 656.25, 1080, 1263.75) and the square side is 607.5.
     */
    public void setCutMode(CropVideoActivity.CUTMODE aCutMode, Point screen, Point aVideoSre) {


        this.screen = screen;
        current_cut_mode = aCutMode;
        mPath.reset();
        calculateGap();
        mImageRect = new RectF(gapRect.left, gapRect.top, screen.x - gapRect.left, screen.y - gapRect.bottom);
        mDeviceRect = new RectF(0, 0, screen.x, screen.y);
        // Turns off the square lock from init, so later resizing changes width and height
        // independently.
        mMaintainAspectRatio = false;
        float diameter = Math.min(mImageRect.width(), mImageRect.height());
        bounds = new RectF((mImageRect.centerX()) - diameter / 2F, mImageRect.centerY() - diameter / 2F, mImageRect.centerX() + diameter / 2F, mImageRect.centerY() + diameter / 2F);
        invalidate();
    }

    public RectF getFrameRect() {
        return mImageRect;
    }

    public void setFrameRect(RectF frameRect) {
        mImageRect = frameRect;
    }

    static final float CORNER_OUTSIDE_TOLERANCE = 20F;

    /**
     * A touch within 20 px of a side, and within the side's span widened by 20 px, sets that
     * side's bit. Example: with bounds left at 100, x of 110 sets GROW_LEFT_EDGE. MOVE is returned
     * only when no edge matched and the point is inside the box.
     */
    public int getHit(float x, float y) {
        RectF r = bounds;
        int retval = GROW_NONE;
        boolean verticalCheck = (y >= r.top - CORNER_OUTSIDE_TOLERANCE)
                && (y < r.bottom + CORNER_OUTSIDE_TOLERANCE);
        boolean horizCheck = (x >= r.left - CORNER_OUTSIDE_TOLERANCE)
                && (x < r.right + CORNER_OUTSIDE_TOLERANCE);

        // Check horizontal motion only if not at exact crop size
        if ((Math.abs(r.left - x) < CORNER_OUTSIDE_TOLERANCE) && verticalCheck) {
            retval = retval | GROW_LEFT_EDGE;
        }
        if ((Math.abs(r.right - x) < CORNER_OUTSIDE_TOLERANCE)
                && verticalCheck) {
            retval = retval | GROW_RIGHT_EDGE;
        }

        // Check vertical motion only if not at exact crop size
        if ((Math.abs(r.top - y) < CORNER_OUTSIDE_TOLERANCE) && horizCheck) {
            retval = retval | GROW_TOP_EDGE;
        }
        if ((Math.abs(r.bottom - y) < CORNER_OUTSIDE_TOLERANCE)
                && horizCheck) {
            retval = retval | GROW_BOTTOM_EDGE;
        }

        // Not near an edge so let's move
        if ((retval == GROW_NONE) && r.contains((int) x, (int) y)) {
            retval = MOVE;
        }

        return retval;
    }

    /**
     * Drops the axis that no hit edge controls. The delta is negated for the left or top edge, so
     * dragging those outward (a negative dx or dy) still grows the box.
     */
    public void handleMotion(int edge, float dx, float dy) {
        RectF aRect = bounds;
        if (edge == GROW_NONE) {
            return;
        }

        if (edge == MOVE) {
            moveBy(dx, dy);
        } else {
            if (((GROW_LEFT_EDGE | GROW_RIGHT_EDGE) & edge) == 0) {
                dx = 0;
            }

            if (((GROW_TOP_EDGE | GROW_BOTTOM_EDGE) & edge) == 0) {
                dy = 0;
            }

            float xDelta = dx;
            float yDelta = dy;
            growBy((((edge & GROW_LEFT_EDGE) != 0) ? -1 : 1) * xDelta, (((edge & GROW_TOP_EDGE) != 0) ? -1 : 1) * yDelta);
        }
    }

    /**
     * Applies the offset, then pushes the box back by any overshoot past the image's left or top
     * edge and then its right or bottom edge. A box larger than the image area would end aligned
     * to the right and bottom.
     */
    void moveBy(float dx, float dy) {
        bounds.offset(dx, dy);

        // Put the cropping rectangle inside image rectangle
        bounds.offset(
                Math.max(0, mImageRect.left - bounds.left),
                Math.max(0, mImageRect.top - bounds.top));

        bounds.offset(
                Math.min(0, mImageRect.right - bounds.right),
                Math.min(0, mImageRect.bottom - bounds.bottom));

        invalidate();
    }

    @SuppressWarnings("SuspiciousNameCombination")
    void growBy(float dx, float dy) {


        float widthCap = 25F;
        // The minimum height follows the aspect ratio only while the ratio is locked. Otherwise it
        // is also 25.
        float heightCap = mMaintainAspectRatio ? widthCap / mInitialAspectRatio : widthCap;

        // keep the drawable square when maitaining aspect ratio.
        if (mMaintainAspectRatio) {
            if (dx != 0) {
                dy = dx / mInitialAspectRatio;
            } else if (dy != 0) {
                dx = dy * mInitialAspectRatio;
            }
        }

        // To make constraints checks easy, we'll make r as defining four
        // position corners
        RectF r = new RectF(bounds);

        if (dx > 0F && r.width() + 2 * dx > mImageRect.width()) {
            dx = (mImageRect.width() - r.width()) / 2F;
            if (mMaintainAspectRatio) {
                dy = dx / mInitialAspectRatio;
            }

        }

        if (dy > 0F && r.height() + 2 * dy > mImageRect.height()) {
            dy = (mImageRect.height() - r.height()) / 2F;

            if (mMaintainAspectRatio) {
                dx = dy * mInitialAspectRatio;
            }

        }

        // A negative inset enlarges the box, and a positive one shrinks it around its centre.
        r.inset(-dx, -dy);

        if (r.width() < widthCap) {
            r.inset(-(widthCap - r.width()) / 2F, 0F);
        }


        if (r.height() < heightCap) {
            r.inset(0F, -(heightCap - r.height()) / 2F);
        }

        // Put the cropping rectangle inside the image rect
        if (r.left < mImageRect.left) {
            r.offset(mImageRect.left - r.left, 0F);
        } else if (r.right > mImageRect.right) {
            r.offset(-(r.right - mImageRect.right), 0F);
        }

        if (r.top < mImageRect.top) {
            r.offset(0F, mImageRect.top - r.top);
        } else if (r.bottom > mImageRect.bottom) {
            r.offset(0F, -(r.bottom - mImageRect.bottom));
        }

        bounds.set(r);

        invalidate();
    }

    public RectF getCropRect() {
        return bounds;
    }

    /**
     * Only the video size is stored. onDraw uses it to build a blank frame when none was set.
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }
}
