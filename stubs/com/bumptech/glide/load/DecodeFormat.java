package com.bumptech.glide.load;

/** Stand-in for Glide's bitmap decode format (Glide isn't in this build). */
public enum DecodeFormat {
    PREFER_ARGB_8888,
    PREFER_RGB_565
}
