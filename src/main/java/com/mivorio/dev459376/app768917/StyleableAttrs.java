package com.mivorio.dev459376.app768917;

/** Styleable attribute sets read by the custom views. */
public final class StyleableAttrs {
    public static final class Styleable {
        /** Index 0 is the scrim drawable (insetForeground). */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
