package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/** Stand-in for Glide's builder (Glide isn't in this build): holds the decode format a module chooses. */
public class f_2 {
    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
