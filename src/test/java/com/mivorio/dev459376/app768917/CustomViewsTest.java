/*
 * Robolectric checks of the app's custom views: the three scrim-insets layouts,
 * MaxTextureSizeLinearLayout, ScrollingTextView and NestedScrollWebView. Each test builds its view
 * directly. It then asserts on drawn pixels, the willNotDraw flag, focus, or the touch events that
 * reach the WebView's provider. The only state shared between tests is the static BitmapLimits,
 * which the texture test resets before it uses it.
 */
package com.mivorio.dev459376.app768917;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimInsetsLayoutsDrawTheirScrimOnlyOnceInsetsArrive() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "@color/scrim").build();
        View[] layouts = {new ScrimInsetsFrameLayout(context, attrs), new ScrimInsetsLinearLayout(context, attrs),
                new ScrimInsetsRelativeLayout(context, attrs)};
        int scrim = context.getResources().getColor(R.color.scrim);
        for (View layout : layouts) {
            // A 100 x 200 layout: without insets nothing is drawn and willNotDraw stays set.
            layout.layout(0, 0, 100, 200);
            assertTrue(layout.willNotDraw());
            assertEquals(0, pixelAt(layout, 50, 5));

            // Insets of 10 px at the top and 20 px at the bottom: row 5 falls in the top band, row
            // 190 in the bottom band (180 to 200), and row 100 in neither.
            Rect insets = new Rect(0, 10, 0, 20);
            if (layout instanceof ScrimInsetsFrameLayout) ((ScrimInsetsFrameLayout) layout).fitSystemWindows(insets);
            if (layout instanceof ScrimInsetsLinearLayout) ((ScrimInsetsLinearLayout) layout).fitSystemWindows(insets);
            if (layout instanceof ScrimInsetsRelativeLayout) ((ScrimInsetsRelativeLayout) layout).fitSystemWindows(insets);
            assertFalse(layout.willNotDraw());
            assertEquals(scrim, pixelAt(layout, 50, 5));     // status bar inset
            assertEquals(scrim, pixelAt(layout, 50, 190));   // navigation bar inset
            assertEquals(0, pixelAt(layout, 50, 100));       // content stays clear
        }
    }

    /**
     * Draws the whole view into a new ARGB bitmap of its own size and reads one pixel; 0 means
     * fully transparent.
     */
    private static int pixelAt(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void maxTextureSizeLayoutRecordsLimitsOnlyFromAHardwareCanvasThenStopsDrawing() {
        // Reset first because the limits are static and could still hold another test's values.
        BitmapLimits.maxWidth = 0;
        MaxTextureSizeLinearLayout software = new MaxTextureSizeLinearLayout(context, null);
        assertFalse(software.willNotDraw());
        // A plain bitmap canvas is not hardware accelerated: no limits are recorded, yet the view
        // still stops drawing.
        software.onDraw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(0, BitmapLimits.maxWidth);
        assertTrue(software.willNotDraw());

        MaxTextureSizeLinearLayout hardware = new MaxTextureSizeLinearLayout(context, null);
        // A canvas that claims hardware acceleration and reports limits of 4096 x 2048, which the
        // layout copies into BitmapLimits.
        hardware.onDraw(new Canvas() {
            @Override public boolean isHardwareAccelerated() { return true; }
            @Override public int getMaximumBitmapWidth() { return 4096; }
            @Override public int getMaximumBitmapHeight() { return 2048; }
        });
        assertEquals(4096, BitmapLimits.maxWidth);
        assertEquals(2048, BitmapLimits.maxHeight);
        assertTrue(hardware.willNotDraw());
    }

    @Test
    public void scrollingTextViewStaysFocusedWhenAnotherViewTakesFocus() {
        FrameLayout root = new FrameLayout(context);
        ScrollingTextView scrolling = new ScrollingTextView(context);
        TextView other = new TextView(context);
        other.setFocusable(true);
        root.addView(scrolling);
        root.addView(other);
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(root);
        // Both views report focus at once: the scrolling text keeps its focus after another view
        // takes it.
        other.requestFocus();
        assertTrue(other.isFocused());
        assertTrue(scrolling.isFocused());
    }

    @Test
    public void nestedScrollWebViewKeepsTheFingerSteadyForThePageWhileItsParentTakesPartOfTheDrag() throws Exception {
        // The parent takes the first 30 px of an upward drag, moving the page up by as much
        FrameLayout parent = new FrameLayout(context) {
            int taken;

            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                // Takes at most 30 px of upward dy in total, e.g. moves of 20, 20 and 20 give 20,
                // then min(20, 10) = 10, then 0, and shifts the page up by what was taken.
                consumed[1] = Math.max(0, Math.min(dy, 30 - taken));
                taken += consumed[1];
                target.offsetTopAndBottom(-consumed[1]);
            }
        };
        NestedScrollWebView page = new NestedScrollWebView(context);
        parent.addView(page);
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(parent);
        parent.layout(0, 0, 480, 800);

        // The events the WebView itself is handed
        final List<Float> seen = new ArrayList<Float>();
        // The WebView passes touch events on to its provider's view delegate. A delegate proxy
        // records the y of each onTouchEvent, and a provider proxy put in mProvider hands out that
        // delegate, answering every other method with a zero value.
        final Class<?> delegateType = Class.forName("android.webkit.WebViewProvider$ViewDelegate");
        Class<?> providerType = Class.forName("android.webkit.WebViewProvider");
        final Object delegate = Proxy.newProxyInstance(delegateType.getClassLoader(), new Class<?>[] {delegateType}, (proxy, method, args) -> {
            if (method.getName().equals("onTouchEvent")) seen.add(((MotionEvent) args[0]).getY());
            return zero(method.getReturnType());
        });
        InvocationHandler provider = (proxy, method, args) -> method.getName().equals("getViewDelegate") ? delegate : zero(method.getReturnType());
        ReflectionHelpers.setField(page, "mProvider", Proxy.newProxyInstance(providerType.getClassLoader(), new Class<?>[] {providerType}, provider));

        // The finger goes up from 500 to 440 in the window, in steps of 20
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
        for (int i = 0; i < actions.length; i++) {
            // The window y (500, 480, 460, 440) is made local by subtracting the page's current
            // top, which the parent has shifted by what it took.
            MotionEvent event = MotionEvent.obtain(0, i, actions[i], 100, 500 - 20 * i - page.getTop(), 0);
            page.onTouchEvent(event);
            event.recycle();
        }
        assertEquals(4, seen.size());
        // Every y the WebView receives must be lower than the one before it.
        for (int i = 1; i < seen.size(); i++)
            assertTrue(seen.toString(), seen.get(i) < seen.get(i - 1));
    }

    /** What a method of the given return type answers when it does nothing. */
    private static Object zero(Class<?> type) {
        // null for void and object types; for a primitive, the default element of a new
        // one-element array, such as false or 0.
        return type == void.class || !type.isPrimitive() ? null : Array.get(Array.newInstance(type, 1), 0);
    }
}
