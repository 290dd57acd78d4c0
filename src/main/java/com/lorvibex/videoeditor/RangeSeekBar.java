/*
 * Keeps both thumbs as fractions from 0 to 1 of the track. It maps them to pixels, inset by one
 * thumb radius at each end, and to values between the absolute bounds. A touch down sets
 * draggingMinThumb, and that thumb follows the finger until up or cancel. Each move reports the
 * current pair of values to the listener, and onDraw highlights the thumb being held.
 */
package com.lorvibex.videoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar with two thumbs that pick a range between an absolute minimum and maximum. Dragging
 * moves the thumb nearest the finger, which can't pass the other one, and every change is
 * reported to the listener.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    /**
     * Kept only so toValue can tell whether to hand back Integers or Doubles.
     */
    private final T absoluteMinValue;
    private final double absoluteMin, absoluteMax;
    /**
     * Fractions of the track; normalizedMin never exceeds normalizedMax, because moveThumb clamps
     * each one against the other.
     */
    private double normalizedMin = 0d, normalizedMax = 1d;
    /**
     * Null when no thumb is held, TRUE for the min thumb and FALSE for the max thumb; onDraw and
     * moveThumb read all three states.
     */
    private Boolean draggingMinThumb;
    private final float thumbRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        absoluteMin = absoluteMinValue.doubleValue();
        absoluteMax = absoluteMaxValue.doubleValue();
        // 12 dp in pixels; at density 2 the radius is 24 px and the view is 96 px tall.
        thumbRadius = 12 * context.getResources().getDisplayMetrics().density;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (4 * thumbRadius));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        float minX = toScreen(normalizedMin), maxX = toScreen(normalizedMax);
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.GRAY);
        canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
        paint.setColor(0xFFFF4081);
        canvas.drawLine(minX, y, maxX, y, paint);
        // The held thumb is drawn orange and the other blue; with no thumb held, both are blue.
        paint.setColor(Boolean.TRUE.equals(draggingMinThumb) ? 0xFFFF9800 : 0xFF3F51B5);
        canvas.drawCircle(minX, y, thumbRadius, paint);
        paint.setColor(Boolean.FALSE.equals(draggingMinThumb) ? 0xFFFF9800 : 0xFF3F51B5);
        canvas.drawCircle(maxX, y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        double value = toNormalized(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; where both stand on one spot, the side of the touch decides.
                double toMin = Math.abs(value - normalizedMin), toMax = Math.abs(value - normalizedMax);
                // With both thumbs at 0.5, a touch at 0.3 takes the min thumb and a touch at 0.7
                // takes the max thumb, so the range can still open either way.
                draggingMinThumb = toMin < toMax || (toMin == toMax && value < normalizedMin);
                // Keeps the parent from intercepting the rest of this gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                // The chosen thumb jumps to the touch at once, and the listener hears of it.
                moveThumb(value);
                break;
            case MotionEvent.ACTION_MOVE:
                moveThumb(value);
                break;
            case MotionEvent.ACTION_UP:
                moveThumb(value);
                // UP still places the thumb at the lift point before the hold ends, whereas CANCEL
                // drops the hold without moving anything.
                draggingMinThumb = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                draggingMinThumb = null;
                break;
        }
        // Redrawn after every event so the thumb colours follow draggingMinThumb.
        invalidate();
        return true;
    }

    private void moveThumb(double value) {
        // A MOVE or UP without a DOWN first, such as after a CANCEL, changes nothing.
        if (draggingMinThumb == null) {
            return;
        }
        if (draggingMinThumb) {
            // Clamped so the thumbs can meet but never cross.
            normalizedMin = Math.min(value, normalizedMax);
        } else {
            normalizedMax = Math.max(value, normalizedMin);
        }
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, toValue(normalizedMin), toValue(normalizedMax));
        }
    }

    private float toScreen(double normalized) {
        // With a width of 400 and a radius of 20, the fraction 0.5 maps to 20 + 0.5 * 360 = 200.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double toNormalized(float x) {
        double width = getWidth() - 2 * thumbRadius;
        // Inverse of toScreen, clamped to 0..1. A view whose width is at most two radii gives 0
        // rather than dividing by zero or a negative width. For example, x = 110 with radius 20
        // and width 400 gives (110 - 20) / 360 = 0.25.
        return width <= 0 ? 0 : Math.min(1, Math.max(0, (x - thumbRadius) / width));
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        // Bounds 0 and 60 with the fraction 0.25 give 15.0; Integer bounds round that to 15, and
        // any other Number type gets a Double.
        double value = absoluteMin + normalized * (absoluteMax - absoluteMin);
        if (absoluteMinValue instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(value));
        }
        return (T) Double.valueOf(value);
    }
}
