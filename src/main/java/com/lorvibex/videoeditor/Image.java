package com.lorvibex.videoeditor;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A drawable resource that ResizeVideoView draws at a centre, scale and angle (in radians) and
 * that CustomTouch moves. A fixed Image is drawn but never picked.
 */
public class Image {

	/** A position, scale and angle, with which of them a gesture may change. */
	public static class PositionAndScale {
		private float xOff, yOff, scale, scaleX, scaleY, angle;
		private boolean updateScale, updateScaleXY, updateAngle;

		public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY,
				float scaleX, float scaleY, boolean updateAngle, float angle) {
			this.xOff = xOff;
			this.yOff = yOff;
			this.updateScale = updateScale;
			this.scale = scale;
			this.updateScaleXY = updateScaleXY;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			this.updateAngle = updateAngle;
			this.angle = angle;
		}

		public float getXOff() {
			return xOff;
		}

		public float getYOff() {
			return yOff;
		}

		public float getScale() {
			return scale;
		}

		public float getScaleX() {
			return scaleX;
		}

		public float getScaleY() {
			return scaleY;
		}

		public float getAngle() {
			return angle;
		}

		public boolean isUpdateScale() {
			return updateScale;
		}

		public boolean isUpdateScaleXY() {
			return updateScaleXY;
		}

		public boolean isUpdateAngle() {
			return updateAngle;
		}
	}

	private int resId;
	private boolean fixed;
	private Drawable drawable;
	private int width, height, displayWidth, displayHeight;
	private float centerX, centerY, scaleX = 1, scaleY = 1, angle;

	public Image(int resId, boolean fixed) {
		this.resId = resId;
		this.fixed = fixed;
	}

	/** Loads the drawable at its own size, centred on the screen. */
	public void load(Resources res) {
		readDrawable(res);
		centerX = displayWidth / 2f;
		centerY = displayHeight / 2f;
	}

	/** Loads the drawable scaled to fit inside bounds, centred in them. */
	public void load(Resources res, Rect bounds) {
		readDrawable(res);
		centerX = bounds.exactCenterX();
		centerY = bounds.exactCenterY();
		scaleX = scaleY = Math.min((float) bounds.width() / width, (float) bounds.height() / height);
	}

	private void readDrawable(Resources res) {
		drawable = res.getDrawable(resId);
		width = drawable.getIntrinsicWidth();
		height = drawable.getIntrinsicHeight();
		displayWidth = res.getDisplayMetrics().widthPixels;
		displayHeight = res.getDisplayMetrics().heightPixels;
	}

	public void unload() {
		drawable = null;
	}

	public void draw(Canvas canvas) {
		if (drawable == null) {
			return;
		}
		canvas.save();
		canvas.translate(centerX, centerY);
		canvas.rotate((float) Math.toDegrees(angle));
		canvas.scale(scaleX, scaleY);
		drawable.setBounds(-width / 2, -height / 2, width / 2, height / 2);
		drawable.draw(canvas);
		canvas.restore();
	}

	/** Whether the point lies on the image as it is drawn, turned and scaled. */
	public boolean containsPoint(float x, float y) {
		double cos = Math.cos(-angle), sin = Math.sin(-angle);
		double dx = x - centerX, dy = y - centerY;
		double localX = dx * cos - dy * sin;
		double localY = dx * sin + dy * cos;
		return Math.abs(localX) <= width * scaleX / 2 && Math.abs(localY) <= height * scaleY / 2;
	}

	/**
	 * Takes the new position and whatever the gesture may change. A centre off the screen is
	 * refused and nothing changes.
	 */
	public boolean setPos(PositionAndScale pos) {
		if (pos.getXOff() < 0 || pos.getXOff() > displayWidth || pos.getYOff() < 0 || pos.getYOff() > displayHeight) {
			return false;
		}
		centerX = pos.getXOff();
		centerY = pos.getYOff();
		if (pos.isUpdateScale()) {
			scaleX = scaleY = pos.getScale();
		}
		if (pos.isUpdateScaleXY()) {
			scaleX = pos.getScaleX();
			scaleY = pos.getScaleY();
		}
		if (pos.isUpdateAngle()) {
			angle = pos.getAngle();
		}
		return true;
	}

	public boolean isFixed() {
		return fixed;
	}

	public float getCenterX() {
		return centerX;
	}

	public float getCenterY() {
		return centerY;
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public float getAngle() {
		return angle;
	}
}
