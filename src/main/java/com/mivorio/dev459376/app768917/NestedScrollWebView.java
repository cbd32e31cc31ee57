package com.mivorio.dev459376.app768917;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that reports vertical touch drags to a nested-scrolling parent, so the parent can take
 * part of each drag before and after the page scrolls.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    private NestedScrollingChildHelper childHelper;

    /**
     * Total distance the parent has shifted this view in the current gesture. It is reset on
     * ACTION_DOWN and added to each event so WebView sees a steady finger position.
     */
    private int nestedOffsetY;

    /**
     * Y of the previous event, reduced by what the parent consumed, so the same movement is not
     * counted twice.
     */
    private int lastY;

    /**
     * Reused on every move to avoid allocation; index 1 holds the vertical value.
     */
    private final int[] scrollConsumed = new int[2];

    private final int[] scrollOffset = new int[2];

    public NestedScrollWebView(Context context) {
        super(context);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor calls this. The helper must exist before setNestedScrollingEnabled,
     * because that override forwards to it.
     */
    private void init() {
        childHelper = new NestedScrollingChildHelper(this);

        setNestedScrollingEnabled(true);
    }

    // This method proxies the call to the helper
    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    // This method proxies the call to the helper
    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    // This method proxies the call to the helper
    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    // This method proxies the call to the helper
    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    // This method proxies the call to the helper
    @Override
    public boolean hasNestedScrollingParent() {
        // The touch type, matching startNestedScroll and stopNestedScroll below.
        return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    // This method proxies the call to the helper
    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean returnValue = false;

        // Both ev and this copy carry the gesture's offset. Only the MOVE branch adds this move's
        // offsets to the copy, passes it to WebView and recycles it. The other branches pass ev.
        MotionEvent event = MotionEvent.obtain(ev);
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        // Read before ev is offset, so deltas use the raw coordinate.
        int eventY = (int) ev.getY();
        ev.offsetLocation(0, nestedOffsetY);
        event.offsetLocation(0, nestedOffsetY);
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. Example: lastY 500, eventY 480 gives deltaY
                // 20.
                int deltaY = lastY - eventY;
                // NestedPreScroll
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    event.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                int oldY = getScrollY();
                lastY = eventY - scrollOffset[1];
                // Clamps at the top of the page. Example: oldY 10, deltaY -30 gives newScrollY 0,
                // dyConsumed -10 and dyUnconsumed -20, which is offered to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                // NestedScroll
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastY -= scrollOffset[1];
                    event.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                returnValue = super.onTouchEvent(event);
                event.recycle();
                break;
            case MotionEvent.ACTION_DOWN:
                lastY = eventY;
                // start NestedScroll
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL); // start a touch scroll
                returnValue = super.onTouchEvent(ev);
                break;
            // A second finger going down or up also ends the nested scroll until the next
            // ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // end NestedScroll
                stopNestedScroll(); // end the NestedScroll
                returnValue = super.onTouchEvent(ev);
                break;
        }

        // Actions not listed return false without reaching WebView.
        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    // This method proxies the call to the helper
    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    // This method proxies the call to the helper
    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }

}
