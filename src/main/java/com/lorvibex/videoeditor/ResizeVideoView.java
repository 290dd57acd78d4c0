/*
 * Draws a bitmap fitted inside the view, then draws a stack of Image objects over it that the user
 * can drag, scale and rotate with touch. Touch events go to a CustomTouch controller, which calls
 * back the CommonListener methods to find the object under a finger, select it, read its current
 * transform and apply a new one. List order is the stacking order: later entries are drawn last
 * and hit-tested first. Selection moves an image to the end of the list. Each applied transform
 * reports the X scale to mListener.
 */
package com.lorvibex.videoeditor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class ResizeVideoView extends View implements CustomTouch.CommonListener {

	private ArrayList<Image> mImages = new ArrayList<Image>();

	public ResizeVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	private CustomTouch multiTouchController = new CustomTouch(this);
	private CustomTouch.PointInfo currTouchPoint = new CustomTouch.PointInfo();
	private boolean mShowDebugInfo = true;
	private int mUIMode = UI_MODE_ROTATE;
	private Paint mPaint = new Paint();
	/**
	 * Empty margins around the fitted bitmap, filled by onDraw; top equals bottom and left equals
	 * right, and only one pair is non-zero at a time.
	 */
	public RectF gapRect = new RectF();
	public interface onScaleChangeListener{
		void onScaleChange(float scale);
	}

	public onScaleChangeListener mListener;
public void setScaleChangeListener(onScaleChangeListener listener){
	mListener = listener;
}
	public ResizeVideoView(Context context) {
		this(context, null);
		// Only this constructor sets the black background; inflation from XML uses the other two.
		setBackgroundColor(Color.BLACK);

	}

	public ResizeVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void init(Image image) {
		mImages.add(image);
	}

	private static final int UI_MODE_ROTATE = 1, UI_MODE_ANISOTROPIC_SCALE = 2;

	/** Loads the most recently added image, optionally within the given bounds */
	public void loadImages(Context context, Rect bounds) {
		Resources res = context.getResources();
		int n = mImages.size();
		if (bounds == null)
			mImages.get(n - 1).load(res);
		else
			mImages.get(n - 1).load(res, bounds);
	}

	/** Frees the memory held by all images */
	public void unloadImages() {
		int n = mImages.size();
		for (int i = 0; i < n; i++)
			mImages.get(i).unload();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(mbitmap!=null){
			// Fits by width first, e.g. a 1920x1080 bitmap in a 1080x1920 view gets height 607.5
			// and top and bottom gaps of 656.25.
			float bitmapratio = mbitmap.getWidth()*1.0f/mbitmap.getHeight();
			float targetheight  = getWidth()/bitmapratio;
			float targetwidth = getWidth();
			gapRect.top = (getHeight()-targetheight)/2;
			gapRect.bottom = (getHeight()-targetheight)/2;
			gapRect.left = 0;
			gapRect.right = 0;
			// When the width fit is too tall, it fits by height instead, e.g. the same bitmap in a
			// 1080x500 view becomes 888.9 wide with 95.6 side gaps.
			if(targetheight>getHeight()){
				targetheight =getHeight();
				targetwidth = getHeight()*bitmapratio;
				gapRect.left = (getWidth()-targetwidth)/2;
				gapRect.right = (getWidth()-targetwidth)/2;
				gapRect.top=0;
				gapRect.bottom =0;
				Log.e("View",getHeight()+" height : newHeight"+targetheight);
			}
			Rect rect = new Rect((int)gapRect.left,(int)gapRect.top,(int)(gapRect.left+targetwidth),(int)(gapRect.top+targetheight));
			canvas.drawBitmap(mbitmap, null, rect, null);
		}
		// The images go over the background bitmap.
		int n = mImages.size();
		for (int i = 0; i < n; i++)
			mImages.get(i).draw(canvas);
		// mShowDebugInfo starts true, and nothing shown here changes it, so touch markers are
		// drawn on every frame while a finger is down.
		if (mShowDebugInfo) {
			printOnScreen(canvas);
		}
	
	}

	/** Cycles the UI/control mode. */
	public void trackballClicked() {
		// Cycles 1 to 2 to 0 to 1. getPositionAndScale reads the bits as rotate with uniform
		// scale, then separate X/Y scale without rotation, then uniform scale only.
		mUIMode = (mUIMode + 1) % (UI_MODE_ANISOTROPIC_SCALE + 1);
		invalidate();
	}

	private void printOnScreen(Canvas canvas) {
		if (currTouchPoint.isDown()) {
			mPaint.setColor(Color.GREEN);
			mPaint.setStrokeWidth(1.0f);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setAntiAlias(true);
			final float pressure[] = currTouchPoint.getPressures();
			final float x[] = currTouchPoint.getXs();
			final float y[] = currTouchPoint.getYs();
			// Marks at most two fingers, with a circle radius of 40 times the pressure, and joins
			// them with a line when there are two.
			final int n = Math.min(currTouchPoint.getNumTouchPoints(), 2);
			for (int i = 0; i < n; ++i) {
				canvas.drawCircle(x[i], y[i],
						20.0f * pressure[i] * 2.0f, mPaint);
			}
			if (n == 2) {
				mPaint.setStrokeWidth(2.0f);
				canvas.drawLine(x[0], y[0], x[1], y[1], mPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return multiTouchController.onTouchEvent(event);
	}

	// ---- interface CustomTouch.CommonListener ----

	@Override
	public Image getDraggableObjectAtPoint(CustomTouch.PointInfo touchPoint) {
		float x = touchPoint.getX();
		float y = touchPoint.getY();
		int n = mImages.size();
		// Searches from the top of the stack down. The first image that contains the point wins,
		// and if it is fixed, null is returned, so it also blocks the images beneath it.
		for (int i = n - 1; i >= 0; --i) {
			Image im = mImages.get(i);
			if (im.containsPoint(x, y)) {
				if (im.isFixed()) {
					im = null;
				}
				return im;
			}
		}
		return null;
	}

	@Override
	public void selectObject(Image img, CustomTouch.PointInfo touchPoint) {
		currTouchPoint.set(touchPoint);
		if (img != null) {
			// Move image to the top of the stack when selected
			mImages.remove(img);
			mImages.add(img);
		}
		invalidate();
	}

	@Override
	public void getPositionAndScale(Image img,
			Image.PositionAndScale objPosAndScaleOut) {
		objPosAndScaleOut.set(img.getCenterX(), img.getCenterY(),
				(mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, (img.getScaleX() + img.getScaleY()) / 2, (mUIMode
						& UI_MODE_ANISOTROPIC_SCALE) != 0, img.getScaleX(),
				img.getScaleY(), (mUIMode & UI_MODE_ROTATE) != 0,
				img.getAngle());
	}

	@Override
	public boolean setPositionAndScale(Image img,
			Image.PositionAndScale newImgPosAndScale,
			CustomTouch.PointInfo touchPoint) {
		currTouchPoint.set(touchPoint);
		boolean ok = img.setPos(newImgPosAndScale);
		// mListener is called without a null check, so setScaleChangeListener has to be called
		// before any transform is applied.
		mListener.onScaleChange(img.getScaleX());
		if (ok)
			invalidate();
		return ok;
	}
    private Bitmap mbitmap;

    public Bitmap getBitmap() {
        return mbitmap;
    }

    public void setBitmap(Bitmap bitmap) {
    	mbitmap = bitmap;
    }
    public ArrayList<Image> getImages(){
    	return mImages;
    }
}
