package com.lorvibex.videoeditor;

import android.view.MotionEvent;

/**
 * Multitouch controller for ResizeVideoView. One finger drags the Image under it; two fingers move
 * it by their midpoint, scale it by their spread and turn it by the angle between them, as far as
 * the Image's PositionAndScale allows.
 */
public class CustomTouch {

	public interface CommonListener {
		/** The Image under the point, or null. */
		Image getDraggableObjectAtPoint(PointInfo touchPoint);

		/** Called on touch down with the picked Image, and on touch up with null. */
		void selectObject(Image img, PointInfo touchPoint);

		void getPositionAndScale(Image img, Image.PositionAndScale objPosAndScaleOut);

		boolean setPositionAndScale(Image img, Image.PositionAndScale newImgPosAndScale, PointInfo touchPoint);
	}

	/** The pointers of one touch event. */
	public static class PointInfo {
		private static final int MAX_POINTS = 10;
		private float[] xs = new float[MAX_POINTS];
		private float[] ys = new float[MAX_POINTS];
		private float[] pressures = new float[MAX_POINTS];
		private int numPoints;
		private boolean down;

		/** Reads the pointers that stay down after the event. */
		void set(MotionEvent event) {
			int action = event.getActionMasked();
			down = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
			int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
			numPoints = 0;
			for (int i = 0; i < event.getPointerCount() && numPoints < MAX_POINTS; i++) {
				if (i != lifted) {
					xs[numPoints] = event.getX(i);
					ys[numPoints] = event.getY(i);
					pressures[numPoints] = event.getPressure(i);
					numPoints++;
				}
			}
		}

		public void set(PointInfo other) {
			numPoints = other.numPoints;
			down = other.down;
			System.arraycopy(other.xs, 0, xs, 0, MAX_POINTS);
			System.arraycopy(other.ys, 0, ys, 0, MAX_POINTS);
			System.arraycopy(other.pressures, 0, pressures, 0, MAX_POINTS);
		}

		public boolean isDown() {
			return down;
		}

		public int getNumTouchPoints() {
			return numPoints;
		}

		/** The first pointer, or the midpoint of the first two. */
		public float getX() {
			return numPoints > 1 ? (xs[0] + xs[1]) / 2 : xs[0];
		}

		public float getY() {
			return numPoints > 1 ? (ys[0] + ys[1]) / 2 : ys[0];
		}

		public float[] getXs() {
			return xs;
		}

		public float[] getYs() {
			return ys;
		}

		public float[] getPressures() {
			return pressures;
		}

		float getSpanX() {
			return Math.abs(xs[1] - xs[0]);
		}

		float getSpanY() {
			return Math.abs(ys[1] - ys[0]);
		}

		float getSpan() {
			return (float) Math.hypot(xs[1] - xs[0], ys[1] - ys[0]);
		}

		float getAngle() {
			return (float) Math.atan2(ys[1] - ys[0], xs[1] - xs[0]);
		}
	}

	private CommonListener listener;
	private PointInfo currPt = new PointInfo();
	private Image selected;
	private Image.PositionAndScale startPos = new Image.PositionAndScale();
	private Image.PositionAndScale newPos = new Image.PositionAndScale();
	private float startX, startY, startSpan, startSpanX, startSpanY, startAngle;

	public CustomTouch(CommonListener listener) {
		this.listener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		currPt.set(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			selected = listener.getDraggableObjectAtPoint(currPt);
			listener.selectObject(selected, currPt);
			anchor();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			// The gesture starts again from here with the fingers now down.
			anchor();
			break;
		case MotionEvent.ACTION_MOVE:
			move();
			break;
		default:
			selected = null;
			listener.selectObject(null, currPt);
			break;
		}
		return true;
	}

	private void anchor() {
		if (selected == null) {
			return;
		}
		listener.getPositionAndScale(selected, startPos);
		startX = currPt.getX();
		startY = currPt.getY();
		if (currPt.getNumTouchPoints() > 1) {
			startSpan = currPt.getSpan();
			startSpanX = currPt.getSpanX();
			startSpanY = currPt.getSpanY();
			startAngle = currPt.getAngle();
		}
	}

	private void move() {
		if (selected == null) {
			return;
		}
		float scale = startPos.getScale();
		float scaleX = startPos.getScaleX();
		float scaleY = startPos.getScaleY();
		float angle = startPos.getAngle();
		if (currPt.getNumTouchPoints() > 1) {
			if (startSpan > 0) {
				scale *= currPt.getSpan() / startSpan;
			}
			if (startSpanX > 0) {
				scaleX *= currPt.getSpanX() / startSpanX;
			}
			if (startSpanY > 0) {
				scaleY *= currPt.getSpanY() / startSpanY;
			}
			angle += currPt.getAngle() - startAngle;
		}
		newPos.set(startPos.getXOff() + currPt.getX() - startX, startPos.getYOff() + currPt.getY() - startY,
				startPos.isUpdateScale(), scale, startPos.isUpdateScaleXY(), scaleX, scaleY,
				startPos.isUpdateAngle(), angle);
		listener.setPositionAndScale(selected, newPos, currPt);
	}
}
