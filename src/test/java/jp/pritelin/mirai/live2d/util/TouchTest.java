/*
 * Checks TouchManager's view transform and TouchHandler's finger list without drawing anything:
 * changeView zooms or pans, and invertTransformPt maps a screen point back to model space so it
 * can be compared with the rectangle edges that view sets up.
 */
package jp.pritelin.mirai.live2d.util;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.live2d.type.LDPointF;
import jp.live2d.type.LDRect;
import jp.live2d.type.LDRectF;
import jp.pritelin.mirai.live2d.LAppDefine;

import static jp.pritelin.mirai.MainScreen.fingers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class TouchTest {

    /** The rectangles that LAppRenderer sets for a 1080x1920 surface. */
    static TouchManager view() {
        LDRect visible = new LDRect();
        visible.x = 190;
        visible.width = 900;
        visible.height = 1600;
        TouchManager view = new TouchManager();
        view.setVisibleRect(visible);
        // The bounds are x -110, y 0, width 1500, height 1700, so they end at 1390 and 1700, the
        // values the pan test expects.
        view.setBoundsRect(new LDRectF(-110, 0, 1500, 1700));
        return view;
    }

    static LDPointF back(TouchManager view, float x, float y) {
        LDPointF point = new LDPointF(x, y);
        view.invertTransformPt(point, point);
        return point;
    }

    @Test
    public void zoomStaysBetweenItsLimitsAndKeepsTheCentreInPlace() {
        TouchManager view = view();
        // A factor of 1.5 around the centre (640, 800) leaves that screen point mapping back to
        // itself.
        view.changeView(0, 0, 640, 800, 1.5f);
        assertEquals(1.5f, view.getScale(), 1e-6);
        assertEquals(640, back(view, 640, 800).x, 1e-3);
        assertEquals(800, back(view, 640, 800).y, 1e-3);

        view.changeView(0, 0, 640, 800, 10);
        assertEquals(LAppDefine.VIEW_MAX_SCALE, view.getScale(), 0);
        view.changeView(0, 0, 640, 800, 0.01f);
        assertEquals(LAppDefine.VIEW_MIN_SCALE, view.getScale(), 0);
    }

    @Test
    public void panStopsWhereTheBoundsMeetTheVisibleEdges() {
        TouchManager view = view();
        // The -5000 shift is clamped once the bounds' corner (1390, 1700) meets the visible corner
        // (190 + 900, 1600), an offset of -300 and -100.
        view.changeView(-5000, -5000, 0, 0, 1);
        assertEquals(1390, back(view, 1090, 1600).x, 1e-3);
        assertEquals(1700, back(view, 1090, 1600).y, 1e-3);
        view.changeView(5000, 5000, 0, 0, 1);
        assertEquals(-110, back(view, 190, 0).x, 1e-3);
        assertEquals(0, back(view, 190, 0).y, 1e-3);
    }

    @Test
    public void fingersAreTrackedInOrderUpToThreeAndSmallMovesAreIgnored() {
        TouchHandler touches = new TouchHandler(3, 8);
        touches.touchesBegan(fingers(MotionEvent.ACTION_DOWN, 5, 10, 10));
        // Each finger is an id, x, y group: finger 5's 4-pixel move is ignored, fingers 2 and 7
        // join in the order given, and finger 9 is a fourth, so it is dropped.
        touches.touchesMoved(fingers(MotionEvent.ACTION_MOVE, 2, 50, 50, 5, 14, 14, 7, 90, 90, 9, 1, 1));
        assertEquals(10, touches.getPoint(0).x, 0);
        assertEquals(50, touches.getPoint(1).x, 0);
        assertEquals(90, touches.getPoint(2).x, 0);
        assertNull(touches.getPoint(3));

        // The first finger lifts: the others move up in order.
        touches.touchesMoved(fingers(MotionEvent.ACTION_MOVE, 2, 60, 50, 7, 90, 90));
        // Finger 2's 10-pixel move to x 60 is kept.
        assertEquals(60, touches.getPoint(0).x, 0);
        assertEquals(90, touches.getPoint(1).x, 0);
        assertNull(touches.getPoint(2));

        touches.touchesEnded(fingers(MotionEvent.ACTION_UP, 2, 60, 50));
        assertNull(touches.getPoint(0));
    }
}
