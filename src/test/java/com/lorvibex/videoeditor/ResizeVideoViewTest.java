/*
 * Exercises ResizeVideoView's touch handling and drawing. Each test adds Image objects to the view
 * and sends it MotionEvents built by touch or by the drag helper. The checks cover moves with one
 * finger, and scale, turn and centre with two fingers, with each new scale reported to the
 * listener. They also cover drawing the background before the image, picking the topmost image and
 * raising a picked one, and that a fixed image stays where it is.
 */
package com.lorvibex.videoeditor;

import static com.lorvibex.videoeditor.EditorTestSupport.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResizeVideoViewTest {
    private ResizeVideoView view;
    /**
     * Every scale the view reports to its listener, newest last.
     */
    private final List<Float> scales = new ArrayList<>();
    private long downTime;

    @Before
    public void setUp() {
        view = new ResizeVideoView(RuntimeEnvironment.getApplication());
        view.setScaleChangeListener(scales::add);
    }

    private Image add(boolean fixed, Rect bounds) {
        Image image = new Image(R.drawable.ic_move, fixed);
        // Each call adds one more image. In these tests a later image lies above an earlier one.
        view.init(image);
        view.loadImages(RuntimeEnvironment.getApplication(), bounds);
        return image;
    }

    /** A touch event with a finger at each (x, y) pair. */
    private void touch(int action, float... xy) {
        // Pairs of floats become pointers with ids 0, 1 and so on, and a trailing odd value is
        // dropped by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        // After the coords come meta state 0, button state 0, x and y precision 1, and device id,
        // edge flags, source and flags all 0.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void oneFingerDragsAndTwoFingersPinchAndTurn() {
        Image image = add(false, new Rect(0, 0, 64, 64));
        // Loading into 64x64 bounds must give a starting scale of 2.
        assertEquals(2f, image.getScaleX(), 0.001f);

        touch(MotionEvent.ACTION_DOWN, 32, 32);
        // The finger starts on the centre and moves by (+50, +20), so the image's centre must
        // follow it to (82, 52).
        touch(MotionEvent.ACTION_MOVE, 82, 52);
        assertEquals(82f, image.getCenterX(), 0.001f);
        assertEquals(52f, image.getCenterY(), 0.001f);

        // Second finger 20 px right of the first, then both spread to 40 px apart on a vertical line.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 82, 52, 102, 52);
        // The fingers go from 20 px apart across to 40 px apart on a vertical line, so the scale
        // doubles from 2 to 4 and the angle becomes pi/2. Their midpoint moves from (92, 52) to
        // (92, 62), so the centre shifts from (82, 52) to (82, 62).
        touch(MotionEvent.ACTION_MOVE, 92, 42, 92, 82);
        assertEquals(4f, image.getScaleX(), 0.001f);
        assertEquals(Math.PI / 2, image.getAngle(), 0.001);
        assertEquals(82f, image.getCenterX(), 0.001f);
        assertEquals(62f, image.getCenterY(), 0.001f);
        // The newest value the listener received must match the new scale.
        assertEquals(4f, scales.get(scales.size() - 1), 0.001f);
        touch(MotionEvent.ACTION_UP, 92, 82);
    }

    @Test
    public void imagesAreDrawnOverTheBackground() {
        add(false, new Rect(0, 0, 64, 64));
        // A 20x10 background drawn into a 200x200 layout.
        Bitmap background = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        view.setBitmap(background);
        view.layout(0, 0, 200, 200);
        List<Bitmap> drawn = new ArrayList<>();
        // This Canvas only records the bitmap passed to any of its four drawBitmap overloads, so
        // the test sees what is drawn and in what order.
        view.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                drawn.add(bitmap);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                drawn.add(bitmap);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.add(bitmap);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                drawn.add(bitmap);
            }
        });
        // The background and the single image must give two bitmaps, with the background first.
        assertEquals(2, drawn.size());
        assertSame(background, drawn.get(0));
    }

    @Test
    public void topmostImageIsPickedAndFixedOnesStay() {
        Image below = add(false, new Rect(0, 0, 64, 64));
        Image above = add(false, new Rect(32, 0, 96, 64));
        // Point (48, 32) lies in both images. The later one must take the drag and move 10 px
        // right, from 64 to 74, while the lower one stays at 32.
        drag(view, 48, 32, 58, 32);
        assertEquals(74f, above.getCenterX(), 0.001f);
        assertEquals(32f, below.getCenterX(), 0.001f);

        // Picking the lower image moves it to the top of the stack.
        drag(view, 10, 32, 10, 32);
        // Index 1 is the last of the two images in the list.
        assertSame(below, view.getImages().get(1));

        Image fixed = add(true, new Rect(0, 100, 64, 164));
        // A drag that starts on the fixed image must leave its centre at (32, 132).
        drag(view, 32, 132, 60, 150);
        assertEquals(32f, fixed.getCenterX(), 0.001f);
        assertEquals(132f, fixed.getCenterY(), 0.001f);
    }
}
