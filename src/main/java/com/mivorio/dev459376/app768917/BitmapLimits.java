package com.mivorio.dev459376.app768917;

/** The largest bitmap size a hardware canvas accepts, recorded by MaxTextureSizeLinearLayout (0 = unknown). */
public final class BitmapLimits {
    public static int maxWidth;
    public static int maxHeight;

    private BitmapLimits() {}
}
