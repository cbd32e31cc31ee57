package com.mivorio.dev459376.app768917;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/** Text view that always reports being focused, so that it keeps scrolling. */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Always reporting focus lets the text keep scrolling without holding real focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    /**
     * Losing focus never reaches TextView. Only gaining it is passed on.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // don't let anyone change focus
        if (focused) 
            super.onFocusChanged (focused, direction, previouslyFocusedRect);
    }

    /**
     * Losing window focus is ignored in the same way, so scrolling continues behind dialogs.
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        // don't let anyone change window focus
    	if (focused)
    		super.onWindowFocusChanged(focused);
    }
}
