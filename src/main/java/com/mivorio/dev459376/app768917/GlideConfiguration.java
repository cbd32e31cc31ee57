package com.mivorio.dev459376.app768917;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // PREFER_ARGB_8888 favors 4 bytes per pixel, trading memory for color quality.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
